/*
 * Checks under Robolectric that RotateRelativeLayout gives its children a swapped box when turned
 * sideways while keeping its own measured size. One layout with a match-parent child is measured
 * exactly at 200x100 and then laid out at orientation 0 and at 90.
 */
package com.rd.lib.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotateRelativeLayoutTest {

    @Test
    public void sidewaysOrientationSwapsTheChildsBox() {
        RotateRelativeLayout layout = new RotateRelativeLayout(RuntimeEnvironment.getApplication());
        View child = new View(layout.getContext());
        layout.addView(child, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int ori : new int[] {0, 90}) {
            layout.setOrientation(ori);
            layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            // The sizes are read after layout, because getWidth and getHeight come from the last
            // layout pass, not from measure.
            layout.layout(0, 0, 200, 100);
            assertEquals(200, layout.getWidth());
            assertEquals(ori == 0 ? 200 : 100, child.getWidth());
            assertEquals(ori == 0 ? 100 : 200, child.getHeight());
        }
    }
}
