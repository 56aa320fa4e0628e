/*
 * Exercises OSDBuilder through TestOSD, a subclass that returns whatever view the test preset and
 * counts refresh callbacks. Each test builds an activity whose content is a 1080x1920 FrameLayout
 * and adds the OSD to it. It then drives the paused main looper by hand with idle and idleFor, so
 * layout passes and posted or delayed tasks run only when the test lets time pass. The resulting
 * boxes are checked against the gravity, the fractional rects, the orientation and the output
 * frame size.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OSDBuilderTest {

    /**
     * Returning the view field lets each test choose the view, or null to make addOsd return null,
     * and refreshes counts onRefreshOSDView calls.
     */
    static class TestOSD extends OSDBuilder {
        View view;
        int refreshes;

        TestOSD(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            return view;
        }

        @Override
        protected void onRefreshOSDView(View osdView) {
            refreshes++;
        }

        @Override
        protected void cleanUp() {
        }
    }

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private FrameLayout parent;
    private TestOSD osd;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1080, 1920);
        params.setMargins(10, 20, 0, 0);
        activity.setContentView(parent, params);
        looper.idle();
        osd = new TestOSD(activity);
        osd.view = newView();
    }

    /** A view that wraps to 300x100 and fills an exact box. */
    private View newView() {
        return new View(parent.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(resolveSize(300, widthMeasureSpec), resolveSize(100, heightMeasureSpec));
            }
        };
    }

    /**
     * Also requires VISIBLE, so a passing check means the layer is shown, and left and top are
     * relative to the layer's parent.
     */
    private static void assertBox(View view, int left, int top, int width, int height) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(new Rect(left, top, left + width, top + height),
                new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Test
    public void addOsdPlacesTheLayerAtItsGravity() {
        View layer = (View) osd.addOsd(parent, true, 0).getParent();
        looper.idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params.gravity);
        assertEquals(new Rect(10, 20, 10, 20), new Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
        // At BOTTOM|LEFT, left is the 10 margin and top is 1920 minus the 20 bottom margin minus
        // the wrapped height of 100, which is 1800.
        assertBox(layer, 10, 1920 - 20 - 100, 300, 100);

        osd.setOSDGravity(Gravity.TOP | Gravity.RIGHT);
        osd.view = newView();
        layer = (View) osd.addOsd(parent, true, 0).getParent();
        looper.idle();
        // At TOP|RIGHT, left is 1080 - 10 - 300 = 770 and top is the 20 margin.
        assertBox(layer, 1080 - 10 - 300, 20, 300, 100);

        osd.view = null;
        assertNull(osd.addOsd(parent, true, 0));
        assertEquals(2, parent.getChildCount());
    }

    @Test
    public void customRectSizesAndPlacesTheLayer() {
        // edges outside 0..1 are clamped: left -0.1 to 0, bottom 1.2 to 1
        osd.setOSDRect(new RectF(-0.1f, 0.25f, 0.5f, 0.5f), new RectF(0.25f, 0.5f, 0.75f, 1.2f));
        View view = osd.addOsd(parent, true, 0);
        looper.idle();
        // With true at orientation 0 the first rect applies: left 0, top 0.25 x 1920 = 480, width
        // 0.5 x 1080 = 540, height 0.25 x 1920 = 480.
        assertBox((View) view.getParent(), 0, 480, 540, 480);

        osd.updateOsd(view, false);
        looper.idle();
        // With false the second rect applies: left 0.25 x 1080 = 270, top 0.5 x 1920 = 960, width
        // 540 and height 0.5 x 1920 = 960.
        assertBox((View) view.getParent(), 270, 960, 540, 960);
    }

    @Test
    public void rotationHidesTurnsAndShowsTheLayer() {
        osd.setOSDRect(new RectF(0.125f, 0.25f, 0.5f, 0.375f), new RectF(0.25f, 0.125f, 0.5f, 0.625f));
        View view = osd.addOsd(parent, true, 270);
        View layer = (View) view.getParent();
        assertEquals(View.VISIBLE, layer.getVisibility());
        looper.idle();
        assertEquals(View.GONE, layer.getVisibility());
        // The second rect's top 0.125 and bottom 0.625 give left (1 - 0.625) x 1080 = 405 and
        // width 540, and its left 0.25 and right 0.5 give top 480 and height 480 over 1920.
        looper.idleFor(Duration.ofMillis(400));
        // turned to 270, the portrait rect's top and bottom give the left and right edges, mirrored
        assertBox(layer, 405, 480, 540, 480);
        assertEquals(480, view.getWidth());
        assertEquals(540, view.getHeight());

        // upside down the landscape rect (135, 480, 540, 720) is mirrored on both axes
        osd.handleOrientation(180, view);
        looper.idleFor(Duration.ofMillis(399));
        assertEquals(View.GONE, layer.getVisibility());
        looper.idleFor(Duration.ofMillis(1));
        // The box is left 1080 - 540 = 540, top 1920 - 720 = 1200, size 405x240.
        assertBox(layer, 540, 1200, 405, 240);
        assertEquals(405, view.getWidth());
    }

    @Test
    public void refreshRunsThroughThePostedLoop() {
        View view = osd.addOsd(parent, true, 0);
        int[] runs = {0};
        Runnable run = () -> {
            runs[0]++;
            osd.refreshOsd(view);
        };
        // Without a view nothing is posted and false is returned.
        assertFalse(osd.postIfViewPresent(null, run, 0));
        looper.idle();
        assertEquals(0, runs[0]);

        assertTrue(osd.postIfViewPresent(view, run, 1000));
        looper.idleFor(Duration.ofMillis(999));
        assertEquals(0, runs[0]);
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(1, runs[0]);
        assertEquals(1, osd.refreshes);

        osd.postDelayedOsd(run);
        // Posted twice, the run is still expected only once: nothing by 199 ms, and later the
        // count rises by one.
        osd.postDelayedOsd(run);
        looper.idleFor(Duration.ofMillis(199));
        assertEquals(1, runs[0]);
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(2, runs[0]);

        osd.postIfViewPresent(view, run, 0);
        osd.removeOsdCallbacks(run);
        looper.idle();
        assertEquals(2, runs[0]);

        // a refresh or an update posted while a rotation keeps the layer GONE leaves it to show
        View layer = (View) view.getParent();
        osd.handleOrientation(0, view);
        osd.postDelayedOsd(run);
        looper.idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, layer.getVisibility());
        osd.handleOrientation(0, view);
        osd.postDelayedOsd(() -> osd.updateOsd(view, true));
        looper.idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, layer.getVisibility());
    }

    @Test
    public void captureSizesAndPlacesTheBitmap() {
        View view = osd.addOsd(parent, true, 0);
        Rect dst = new Rect(0, 0, 1080, 1920);
        // Before the looper has laid the OSD out, the capture gives null.
        assertNull(osd.captureBitmap(view, dst, 1920, 1080, 0, true));
        looper.idle();

        // gravity: a 1920x1080 frame takes 480 dpi over the display's 160, 900x300 rounded up to 904x304
        Bitmap bitmap = osd.captureBitmap(view, dst, 1920, 1080, 0, true);
        assertEquals(904, bitmap.getWidth());
        assertEquals(304, bitmap.getHeight());
        // The dst keeps its 1080x1920 size and is only shifted 770 down.
        assertEquals(new Rect(0, 770, 1080, 2690), dst);
        osd.setOSDGravity(Gravity.TOP | Gravity.RIGHT);
        dst = new Rect(0, 0, 1080, 1920);
        // With the same frame size the same bitmap object comes back, and only dst moves, this
        // time 1010 to the right.
        assertSame(bitmap, osd.captureBitmap(view, dst, 1920, 1080, 0, true));
        assertEquals(new Rect(1010, 0, 2090, 1920), dst);
        // 1280x720 takes 320 dpi: 600x200 rounded up to 604x204
        Bitmap smaller = osd.captureBitmap(view, new Rect(0, 0, 720, 1280), 1280, 720, 0, true);
        assertNotSame(bitmap, smaller);
        assertTrue(bitmap.isRecycled());
        assertEquals(604, smaller.getWidth());
        assertEquals(204, smaller.getHeight());

        osd.setDynamic(false);
        bitmap = osd.captureBitmap(view, dst, 1920, 1080, 0, false);
        // Not dynamic, the 300x100 view is scaled by frame over parent with integer division: 1920
        // x 300 / 1080 = 533 and 1080 x 100 / 1920 = 56.
        assertEquals(1920 * 300 / 1080, bitmap.getWidth());
        assertEquals(1080 * 100 / 1920, bitmap.getHeight());

        TestOSD custom = new TestOSD(parent.getContext());
        custom.view = newView();
        custom.setOSDRect(new RectF(0.125f, 0.25f, 0.5f, 0.375f), new RectF(0.4f, 0.25f, 0.6f, 0.75f));
        view = custom.addOsd(parent, true, 0);
        looper.idle();
        bitmap = custom.captureBitmap(view, dst, 1280, 720, 0, true);
        // The first rect gives a 405x240 layer at (135, 480) on the 1080x1920 parent, which scales
        // into the 720-wide, 1280-tall frame as 270x160 at (90, 320).
        assertEquals(720 * 405 / 1080, bitmap.getWidth());
        assertEquals(1280 * 240 / 1920, bitmap.getHeight());
        assertEquals(new Rect(90, 320, 90 + 270, 320 + 160), dst);
    }

    @Test
    public void hideOsdTakesTheLayerDown() {
        View view = osd.addOsd(parent, true, 0);
        View layer = (View) view.getParent();
        looper.idle();
        Bitmap bitmap = osd.captureBitmap(view, new Rect(0, 0, 1080, 1920), 1920, 1080, 0, true);
        int[] runs = {0};
        Runnable run = () -> runs[0]++;
        osd.postIfViewPresent(view, run, 1000);

        // still GONE after a rotation, the layer is taken down, and its pending show is cancelled
        osd.handleOrientation(0, view);
        osd.hideOsd(view, parent, run);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(0, parent.getChildCount());
        assertEquals(View.GONE, layer.getVisibility());
        // The run posted for 1000 ms never fires, and the earlier bitmap is recycled, so the next
        // capture returns a new one.
        assertEquals(0, runs[0]);
        assertTrue(bitmap.isRecycled());
        assertNotSame(bitmap, osd.captureBitmap(view, new Rect(0, 0, 1080, 1920), 1920, 1080, 0, true));
    }
}
