package com.rd.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows its children turned to an orientation of 0, 90, 180 or 270 degrees.
 * At 90 and 270 the children are measured and laid out with width and height swapped. They are
 * drawn turned by -orientation degrees: at 90 their x axis points up the screen, at 270 down the
 * screen, and at 180 both axes are flipped.
 */
public class RotateRelativeLayout extends RelativeLayout {
    private int orientation;

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    public void setOrientation(int ori) {
        orientation = ori;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation % 180 != 0) {
            // RelativeLayout places its children while measuring, so the swapped box is laid out
            // here and only the layout's own size is turned back.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-orientation, getWidth() / 2f, getHeight() / 2f);
        if (orientation % 180 != 0) {
            // centres the swapped box on the layout before it is turned
            canvas.translate((getWidth() - getHeight()) / 2f, (getHeight() - getWidth()) / 2f);
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
