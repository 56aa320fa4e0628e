package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Stands in for the camera recorder, which is not part of this project, and for the app's OSDBuilder
 * subclass. Under Robolectric, which stands in for the device, it makes the recorder's calls in
 * their order and prints what each one gives back. It is read, not a test:
 * mvn -B -q test -Dtest=OSDExample
 */
@RunWith(RobolectricTestRunner.class)
public class OSDExample {
    private static final String[] VISIBILITY = {"VISIBLE", "INVISIBLE", "GONE"};

    /** The app's part: a TextView that counts its refreshes. */
    static class CounterOSD extends OSDBuilder {
        private TextView text;
        private int refreshes;

        CounterOSD(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            text = new TextView(context);
            text.setText("REC 0");
            return text;
        }

        @Override
        protected void onRefreshOSDView(View osdView) {
            ((TextView) osdView).setText("REC " + ++refreshes);
        }

        @Override
        protected void cleanUp() {
            text = null;
        }
    }

    @Test
    public void run() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 1. the preview, laid out landscape
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout preview = new FrameLayout(activity);
        activity.setContentView(preview, new ViewGroup.LayoutParams(1920, 1080));
        looper.idle();
        System.out.println("1. preview " + preview.getWidth() + "x" + preview.getHeight());

        // 2. the OSD in a custom rect, from the landscape one
        CounterOSD osd = new CounterOSD(activity);
        osd.setOSDRect(new RectF(0.05f, 0.8f, 0.35f, 0.95f), new RectF(0.05f, 0.85f, 0.65f, 0.95f));
        View view = osd.addOsd(preview, true, 0);
        looper.idle();
        View layer = (View) view.getParent();
        System.out.println("2. addOsd: layer " + layer.getWidth() + "x" + layer.getHeight()
                + " at " + layer.getLeft() + "," + layer.getTop());

        // 3. the refresh loop, for three seconds
        final int[] runs = {0};
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
                osd.refreshOsd(view);
                osd.postIfViewPresent(view, this, 1000);
            }
        };
        osd.postIfViewPresent(view, refresh, 0);
        looper.idleFor(Duration.ofSeconds(3));
        System.out.println("3. refresh loop: " + runs[0] + " runs, text \"" + ((TextView) view).getText() + "\"");

        // 4. one 1920x1080 output frame, whose dst is in the rotated frame
        Rect dst = new Rect(0, 0, 1080, 1920);
        Bitmap bitmap = osd.captureBitmap(view, dst, 1920, 1080, 0, true);
        System.out.println("4. captureBitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", dst " + dst);

        // 5. a sensor rotation to 90 degrees
        osd.handleOrientation(90, view);
        looper.idle();
        System.out.println("5. handleOrientation(90): layer " + layer.getWidth() + "x" + layer.getHeight()
                + " at " + layer.getLeft() + "," + layer.getTop() + ", " + VISIBILITY[layer.getVisibility() / 4]);
        looper.idleFor(Duration.ofMillis(400));
        System.out.println("   400 ms later: layer " + layer.getWidth() + "x" + layer.getHeight() + " at "
                + layer.getLeft() + "," + layer.getTop() + ", " + VISIBILITY[layer.getVisibility() / 4]
                + ", its child turned " + view.getWidth() + "x" + view.getHeight());

        // 6. a screen rotation to portrait: the preview turns, and the OSD follows 200 ms later
        osd.onOriChange(view);
        preview.setLayoutParams(new FrameLayout.LayoutParams(1080, 1920));
        looper.idle();
        osd.postDelayedOsd(() -> osd.updateOsd(view, false));
        System.out.println("6. onOriChange: view " + VISIBILITY[view.getVisibility() / 4]);
        looper.idleFor(Duration.ofMillis(200));
        System.out.println("   200 ms later: view " + VISIBILITY[view.getVisibility() / 4] + ", layer "
                + layer.getWidth() + "x" + layer.getHeight() + " at " + layer.getLeft() + "," + layer.getTop());

        // 7. take the OSD down
        osd.hideOsd(view, preview, refresh);
        osd.cleanUp();
        int runsBefore = runs[0];
        looper.idleFor(Duration.ofSeconds(3));
        System.out.println("7. hideOsd: preview holds " + preview.getChildCount() + " views, refresh loop ran "
                + (runs[0] - runsBefore) + " more times");
    }
}
