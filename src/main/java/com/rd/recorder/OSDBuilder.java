/*
 * Places a subclass-supplied overlay view in a parent FrameLayout and renders it into a reusable
 * ARGB bitmap that is laid over captured frames. addOsd wraps the view in a RotateRelativeLayout
 * and sizes it in one of two ways: wrap-content with a gravity, or a fractional rectangle set by
 * setOSDRect. handleOrientation and updateOsd later recompute the same layout for a rotation or
 * for an orientation flag. They share one geometry snapshot: the ratio fields, parent offsets,
 * parent size and margin ratios, which captureBitmap reads afterwards, so addOsd must run first.
 * Delayed work runs on the main looper, and the message handler runs on the thread that built the
 * instance.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.rd.lib.ui.RotateRelativeLayout;

/**
 * Base class for an OSD (on-screen display) layer shown over the preview and captured as a bitmap.
 */
public abstract class OSDBuilder {
    /**
     * Used to create the overlay view and to read the display density when scaling captures.
     */
    private Context context;
    /**
     * BOTTOM and LEFT have no bits in common, so this sum equals their bitwise OR. It is read only
     * while isCustomSize is false.
     */
    private int gravity = Gravity.BOTTOM + Gravity.LEFT;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread whatever
     * thread calls the posting methods.
     */
    private Handler handler;

    Context getContext() {
        return context;
    }

    public OSDBuilder(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Set the position of the OSD layer
     *
     * @param gravity Gravity.TOP Gravity.BOTTOM Gravity.LEFT
     *                Gravity.TOP+Gravity.LEFT Gravity.TOP+Gravity.RIGHT
     *                Gravity.BOTTOM+Gravity.LEFT Gravity.BOTTOM+Gravity.RIGHT
     *                default is Gravity.BOTTOM+Gravity.LEFT
     */
    @Deprecated
    public void setOSDGravity(int gravity) {
        // Switches to wrap-content gravity layout. The stored rectangles are kept but are ignored
        // until setOSDRect is called again.
        this.gravity = gravity;
        isCustomSize = false;
    }

    /**
     * Fractions of the parent's width and height for the current orientation. setRatiosFrom
     * reloads them before every layout pass, and in gravity mode updateRatiosFromView overwrites
     * them with measured values.
     */
    private float ratioLeft = 0.1f;
    private float ratioTop = 0.9f;
    private float ratioRight = 1.0f;
    private float ratioBottom = 1.0f;

    private boolean isCustomSize = false;

    /**
     * Default rectangles centred on the parent: half the width and a fifth of the height in
     * landscape, and the transpose of that in portrait.
     */
    private RectF landscapeRect = new RectF(0.25f, 0.4f, 0.75f, 0.6f);
    private RectF portraitRect = new RectF(0.4f, 0.25f, 0.6f, 0.75f);

    /**
     * set the OSD rectangle
     *
     * @param landRect   The landscape Rectangle showing draw area, clamped to [0.0f,0.0f,1.0f,1.0f]
     * @param portraitRect The portrait Rectangle showing draw area, clamped to [0.0f,0.0f,1.0f,1.0f]
     */
    public void setOSDRect(RectF landRect, RectF portraitRect) {
        // Only references are stored, so later edits to the passed RectF objects take effect at
        // the next setRatiosFrom. A null landRect throws at the next line.
        this.landscapeRect = landRect;
        this.portraitRect = portraitRect;
        setRatiosFrom(true);
        isCustomSize = true;
    }

    /**
     * Clamps each edge to [0,1] on its own and does not reorder the edges; for example (1.2, -0.1,
     * 0.5, 0.8) becomes (1.0, 0.0, 0.5, 0.8).
     */
    private void setRatiosFrom(boolean isLand) {
        RectF rect = isLand ? landscapeRect : portraitRect;
        ratioLeft = Math.max(0.0f, Math.min(1.0f, rect.left));
        ratioTop = Math.max(0.0f, Math.min(1.0f, rect.top));
        ratioRight = Math.max(0.0f, Math.min(1.0f, rect.right));
        ratioBottom = Math.max(0.0f, Math.min(1.0f, rect.bottom));
    }

    /**
     * get OSD view, implemented by user
     *
     * @return OSD Layout
     */
    protected abstract View getOSDView(Context context);

    /**
     * refresh the OSD view's content, implemented by user
     *
     * @param osdView the OSD view
     */
    protected abstract void onRefreshOSDView(View osdView);

    /***
     * release OSD source, implemented by user
     */
    protected abstract void cleanUp();

    void postDelayedOsd(Runnable run) {
        // Removing first leaves a single pending copy of run. A pending OSD show is kept.
        handler.removeCallbacks(run);
        // The delay is 200 ms on the main looper.
        handler.postDelayed(run, 200);
    }

    /**
     * This also cancels showOsdRunnable, so a layout that handleOrientation has just set to GONE
     * stays hidden until it is laid out again.
     */
    void removeOsdCallbacks(Runnable run) {
        handler.removeCallbacks(run);
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
        }
    }

    /**
     * Returns false without posting when the view is null. Otherwise it replaces any pending copy
     * of run and returns the result of Handler.postDelayed.
     */
    boolean postIfViewPresent(View osdView, Runnable run, long delay) {
        if (osdView != null) {
            handler.removeCallbacks(run);
            return handler.postDelayed(run, delay);
        }
        return false;
    }

    /**
     * The steps run in order: cancel pending work, detach the layout, then recycle the cached
     * bitmap. Any bitmap returned earlier by captureBitmap is recycled here, and the next capture
     * allocates a new one.
     */
    void hideOsd(View osdView, FrameLayout parent, Runnable run) {
        handler.removeCallbacks(run);
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
        }
        removeOsdView(osdView, parent);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    /**
     * Snapshot of the parent geometry: absolute offsets of its left and top edges, its size, and
     * the scaled size, which every shown path sets equal to the size. The starting value of 1
     * keeps the integer divisions in captureBitmap away from zero before the first layout.
     */
    private int offsetX = 1, offsetY = 1, scaledWidth = 1, scaledHeight = 1, viewWidth = 1, viewHeight = 1;
    /**
     * Created by addOsd; while it is null, handleOrientation and removeOsdView do nothing.
     */
    private RotateRelativeLayout osdLayout;
    /**
     * In captureBitmap this picks density-based sizing (true, gravity mode) or frame-proportional
     * sizing; both handleOrientation branches produce the same layout.
     */
    private boolean isDynamic = true;

    void setDynamic(boolean dynamic) {
        this.isDynamic = dynamic;
    }

    /**
     * The orientation is in degrees. 0 and 180 use the landscape rectangle; every other value uses
     * the portrait rectangle, and any value other than 90 follows the 270 mapping. The layout is
     * hidden, rotated, given new params, and shown again after 400 ms.
     */
    void handleOrientation(int ori, View realOSDView) {
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
            osdLayout.setVisibility(View.GONE);
            osdLayout.setOrientation(ori);
            if (osdLayout != null) {

                int left;
                int top;
                int bottom;
                int right;
                if (ori == 0 || ori == 180) {
                    setRatiosFrom(true);
                } else {
                    setRatiosFrom(false);
                }
                if (ori != 0 && ori != 180) {
                    // The view's grandparent is the parent passed to addOsd (view, then osdLayout,
                    // then parent), so the view must still be attached there.
                    FrameLayout cameraParent = (FrameLayout) realOSDView.getParent().getParent();
                    final int pW = cameraParent.getWidth();
                    final int pH = cameraParent.getHeight();
                    // rotated by 90 or 270 degrees: width and height are swapped
                    viewHeight = pW;
                    viewWidth = pH;
                    // The absolute value is taken so that a parent shifted to a negative position
                    // still yields positive margins.
                    offsetX = Math.abs(cameraParent.getLeft());
                    offsetY = Math.abs(cameraParent.getTop());
                    // Adding 0d forces floating division; the result is then narrowed to float.
                    offsetXRatio = (float) ((0d + offsetX) / pW);
                    offsetYRatio = (float) ((0d + offsetY) / pH);
                    if (isDynamic) {
                        scaledWidth = viewWidth;
                        scaledHeight = viewHeight;

                        // At 90 degrees the rectangle edges are rotated. With the portrait default
                        // (0.4,0.25,0.6,0.75) and the sizes above: left = 1080*0.25 = 270, top =
                        // 1920*0.4 = 768, bottom = 1152, right = 810, which gives a 540x384
                        // layout.
                        if (ori == 90) {
                            left = (int) (scaledHeight * ratioTop);
                            top = (int) (scaledWidth * (1 - ratioRight));
                            bottom = (int) (scaledWidth * (1 - ratioLeft));
                            right = (int) (scaledHeight * ratioBottom);
                        } else {
                            // At 270 degrees the mapping is mirrored; the symmetric default
                            // rectangle gives the same 270, 768, 810, 1152.
                            left = (int) (scaledHeight * (1 - ratioBottom));
                            top = (int) (scaledWidth * ratioLeft);
                            bottom = (int) (scaledWidth * ratioRight);
                            right = (int) (scaledHeight * (1 - ratioTop));

                        }

                    } else {
                        scaledHeight = viewHeight;
                        scaledWidth = viewWidth;
                        if (ori == 90) {
                            left = (int) (scaledHeight * ratioTop);
                            top = (int) (scaledWidth * (1 - ratioRight));
                            right = (int) (scaledHeight * ratioBottom);
                            bottom = (int) (scaledWidth * (1 - ratioLeft));
                        } else {
                            left = (int) (scaledHeight * (1 - ratioBottom));
                            top = (int) (scaledWidth * ratioLeft);
                            right = (int) (scaledHeight * (1 - ratioTop));
                            bottom = (int) (scaledWidth * ratioRight);
                        }
                    }
                    FrameLayout.LayoutParams params;
                    // Gravity mode: the layout wraps its content and uses the parent offsets as
                    // margins on all four sides.
                    if (!isCustomSize) {
                        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = gravity;
                    } else {
                        params = new FrameLayout.LayoutParams(right - left, bottom - top);
                    }
                    params.leftMargin = (isCustomSize) ? left : offsetX;
                    params.rightMargin = offsetX;
                    params.topMargin = (isCustomSize) ? top : offsetY;
                    params.bottomMargin = offsetY;
                    // In the rotated case the margin ratios take the clamped rectangle ratios
                    // directly, not margin divided by size.
                    if (isCustomSize) {
                        marginLeftRatio = ratioLeft;
                        marginTopRatio = ratioTop;
                    }
                    osdLayout.setLayoutParams(params);
                } else {
                    FrameLayout cameraParent = (FrameLayout) realOSDView.getParent().getParent();
                    offsetX = Math.abs(cameraParent.getLeft());
                    offsetY = Math.abs(cameraParent.getTop());
                    viewWidth = cameraParent.getWidth();
                    viewHeight = cameraParent.getHeight();
                    offsetXRatio = (float) ((0d + offsetX) / viewWidth);
                    offsetYRatio = (float) ((0d + offsetY) / viewHeight);

                    scaledWidth = viewWidth;
                    scaledHeight = viewHeight;
                    // At 180 degrees each edge is mirrored through the centre. In a 1920-wide
                    // parent, ratioLeft 0.1 and ratioRight 0.3 give left = 1920*0.7 = 1344 and
                    // right = 1920*0.9 = 1728.
                    if (ori == 180) {
                        left = (int) (scaledWidth * (1 - ratioRight));
                        top = (int) (scaledHeight * (1 - ratioBottom));
                        right = (int) (scaledWidth * (1 - ratioLeft));
                        bottom = (int) (scaledHeight * (1 - ratioTop));
                    } else {
                        left = (int) (scaledWidth * ratioLeft);
                        top = (int) (scaledHeight * ratioTop);
                        right = (int) (scaledWidth * ratioRight);
                        bottom = (int) (scaledHeight * ratioBottom);
                    }
                    FrameLayout.LayoutParams params;
                    if (!isCustomSize) {
                        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = gravity;
                        // The view's measured position replaces the ratios 500 ms later, once the
                        // new params have been laid out.
                        updateRatiosFromView(realOSDView);
                    } else {
                        params = new FrameLayout.LayoutParams(right - left, bottom - top);
                    }
                    params.leftMargin = (isCustomSize) ? left : offsetX;
                    params.rightMargin = offsetX;
                    params.topMargin = (isCustomSize) ? top : offsetY;
                    params.bottomMargin = offsetY;

                    if (isCustomSize) {
                        // For example, a 480 px margin in a 1920 px parent gives 0.25.
                        marginLeftRatio = (params.leftMargin / (viewWidth + 0.0f));
                        marginTopRatio = (params.topMargin / (viewHeight + 0.0f));
                    }

                    osdLayout.setLayoutParams(params);

                    // Undoes the INVISIBLE set by onOriChange.
                    if (realOSDView.getVisibility() != View.VISIBLE) {
                        realOSDView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Each call removes the pending show first, so after rapid rotations only the latest
            // 400 ms delay takes effect.
            osdLayout.postDelayed(showOsdRunnable, 400);
        }
    }

    /**
     * A single shared instance, so removeCallbacks can find and cancel it.
     */
    private Runnable showOsdRunnable = new Runnable() {
        @Override
        public void run() {
            if (osdLayout != null) {
                osdLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * add OSD view to parent
     *
     * @param parent      parent FrameLayout
     * @param land        whether the landscape rectangle is used
     * @param orientation the current orientation, a non-zero value re-lays the OSD out for it
     * @return the OSD view, or null if there is none
     */
    View addOsd(FrameLayout parent, boolean land, int orientation) {
        if (osdLayout != null) {
            // Cancels a pending show left over from an earlier rotation.
            osdLayout.removeCallbacks(showOsdRunnable);
        }
        View osdView = getOSDView(getContext());
        // With no view nothing is added and osdLayout keeps its earlier value.
        if (osdView == null) {
            return null;
        }
        setRatiosFrom(land);
        // A fresh layout on every call; after this, osdLayout refers only to the newest one.
        osdLayout = new RotateRelativeLayout(parent.getContext());
        // offsets and size of the parent
        offsetX = Math.abs(parent.getLeft());
        offsetY = Math.abs(parent.getTop());
        viewWidth = parent.getWidth();
        viewHeight = parent.getHeight();
        offsetXRatio = (float) ((0d + offsetX) / viewWidth);
        offsetYRatio = (float) ((0d + offsetY) / viewHeight);
        scaledWidth = viewWidth;
        scaledHeight = viewHeight;

        // Example with a 1920x1080 parent and the landscape default: left 480, top 432, right
        // 1440, bottom 648, which is a 960x216 layout at (480,432).
        int left = (int) (scaledWidth * ratioLeft);
        int top = (int) (scaledHeight * ratioTop);
        int right = (int) (scaledWidth * ratioRight);
        int bottom = (int) (scaledHeight * ratioBottom);
        FrameLayout.LayoutParams params;
        if (!isCustomSize) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = gravity;
            updateRatiosFromView(osdView);
        } else {
            params = new FrameLayout.LayoutParams(right - left, bottom - top);
        }
        if (land) {
            params.leftMargin = (isCustomSize) ? left : offsetX;
            params.rightMargin = offsetX;
            params.topMargin = (isCustomSize) ? top : offsetY;
            params.bottomMargin = offsetY;
        } else {
            params.leftMargin = (isCustomSize) ? left : offsetX;
            params.rightMargin = offsetX;
            params.topMargin = (isCustomSize) ? top : offsetY;
            params.bottomMargin = offsetY;
        }
        // The second pair of assignments overwrites the first, so the margin ratios end up equal
        // to the clamped rectangle ratios.
        if (isCustomSize) {
            marginLeftRatio = (params.leftMargin / (viewWidth + 0.0f));
            marginTopRatio = (params.topMargin / (viewHeight + 0.0f));
            marginLeftRatio = ratioLeft;
            marginTopRatio = ratioTop;
        }

        // a custom-sized OSD fills its layout, otherwise it wraps its content
        if (isCustomSize) {
            // A custom-sized overlay fills its layout.
            osdLayout.addView(osdView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            osdLayout.addView(osdView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        parent.addView(osdLayout, params);

        // The message is handled on the messageHandler thread after the current message finishes,
        // so the new layout is already added before handleOrientation reads its parent chain.
        if (orientation != 0) {
            // arg1 carries the orientation and obj carries the view that handleOrientation needs.
            messageHandler.obtainMessage(MSG_SHOW_OSD, orientation, orientation, osdView).sendToTarget();
        }
        return osdView;
    }

    private final int MSG_SHOW_OSD = 100;

    /**
     * The no-argument Handler constructor binds to the constructing thread's looper, so this
     * object must be created on a thread that has one.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_OSD:
                    handleOrientation(msg.arg1, (View) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * INVISIBLE keeps the view's layout space. The view is shown again by updateOsd or by the
     * 0/180 branch of handleOrientation.
     */
    public void onOriChange(View osdView) {
        if (osdView != null) {
            osdView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fields are read when the runnable runs, not when it is posted. Example: a view at
     * (0,980,400,1080) in a 1920x1080 parent with zero offsets gives ratios 0, about 0.907, about
     * 0.208 and 1.0.
     */
    private void updateRatiosFromView(final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                ratioLeft = (float) ((0d + view.getLeft() - offsetX) / scaledWidth);
                ratioTop = (float) ((0d + view.getTop() - offsetY) / scaledHeight);
                ratioRight = (float) ((0d + view.getRight() - offsetX) / scaledWidth);
                ratioBottom = (float) ((0d + view.getBottom() - offsetY) / scaledHeight);
            }
        }, 500);
    }

    /**
     * The margin ratios place the output rectangle in captureBitmap.
     */
    private float offsetXRatio = 0.0f, offsetYRatio = 0.0f, marginLeftRatio = 0.0f, marginTopRatio = 0.0f;

    /**
     * Recomputes the layout for the landscape or portrait rectangle without rotating and shows it
     * at once, which is why the pending delayed show is cancelled. osdLayout must already exist
     * and the view must be attached inside it.
     */
    void updateOsd(View osdView, boolean land) {
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
        }
        if (osdView != null) {
            setRatiosFrom(land);
            FrameLayout cameraParent = (FrameLayout) osdView.getParent().getParent();
            offsetX = Math.abs(cameraParent.getLeft());
            offsetY = Math.abs(cameraParent.getTop());
            viewWidth = cameraParent.getWidth();
            viewHeight = cameraParent.getHeight();
            offsetXRatio = (float) ((0d + offsetX) / viewWidth);
            offsetYRatio = (float) ((0d + offsetY) / viewHeight);
            scaledWidth = viewWidth;
            scaledHeight = viewHeight;
            int left = (int) (scaledWidth * ratioLeft);
            int top = (int) (scaledHeight * ratioTop);
            int right = (int) (scaledWidth * ratioRight);
            int bottom = (int) (scaledHeight * ratioBottom);
            FrameLayout.LayoutParams params;
            if (!isCustomSize) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = gravity;
                updateRatiosFromView(osdView);
            } else {
                params = new FrameLayout.LayoutParams(right - left, bottom - top);
            }
            if (land) {
                params.leftMargin = (isCustomSize) ? left : offsetX;
                params.rightMargin = offsetX;
                params.topMargin = (isCustomSize) ? top : offsetY;
                params.bottomMargin = offsetY;
            } else {
                params.leftMargin = (isCustomSize) ? left : offsetX;
                params.rightMargin = offsetX;
                params.topMargin = (isCustomSize) ? top : offsetY;
                params.bottomMargin = offsetY;
            }

            if (isCustomSize) {
                marginLeftRatio = (params.leftMargin / (viewWidth + 0.0f));
                marginTopRatio = (params.topMargin / (viewHeight + 0.0f));
            }
            osdLayout.setLayoutParams(params);
            osdLayout.setVisibility(View.VISIBLE);

            if (osdView.getVisibility() != View.VISIBLE) {
                osdView.setVisibility(View.VISIBLE);
            }
        }
    }

    void removeOsdView(View osdView, FrameLayout parent) {
        try {
            // The layout is removed only while the parent is visible, also during the 400 ms it is
            // GONE after a rotation. Errors are printed and swallowed.
            if (osdView != null && parent.getVisibility() == View.VISIBLE && osdLayout != null) {
                // The parent identity check avoids removing the layout from a container that does
                // not hold it.
                if (osdLayout.getParent() == parent) {
                    parent.removeView(osdLayout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshOsd(View osd) {
        // Passes the view to the subclass hook to update its content.
        this.onRefreshOSDView(osd);
    }

    /**
     * Reused across captures while the size stays the same, so each capture overwrites the pixels
     * of the bitmap returned last time.
     */
    private Bitmap bitmap;

    /**
     * Retrieve a Bitmap which is the osd view image.
     *
     * @param view       the osd view
     * @param dst        receives the position of the output Bitmap
     * @param width      YUV original width
     * @param height     YUV original height
     * @param captureRotate not used
     * @param land       whether width and height are swapped for the landscape layout
     * @return the osd view's screen shot, or null if the view has no size.
     */
    Bitmap captureBitmap(View view, Rect dst, int width, int height, int captureRotate, boolean land) {
        int vWidth = view.getWidth();
        int vHeight = view.getHeight();
        if (vWidth <= 0 || vHeight <= 0) {
            return null;
        }
        int left, top, right, bottom;
        // Only the gravity-mode dynamic path reads this, and it replaces it first.
        int density = DisplayMetrics.DENSITY_XHIGH;
        int drawWidth;
        int drawHeight;

        // Width and height are swapped from dst. getTargetDpi matches both orderings, so the swap
        // does not change the density it picks.
        final int curWidth = dst.height();
        final int curHeight = dst.width();

        if (isDynamic) {
            if (isCustomSize) {
                if (land) {
                    // Sizes are proportional to the frame, with the frame axes swapped in
                    // landscape. Example: width 1920, height 1080, vWidth 960, viewWidth 1920
                    // gives 1080*960/1920 = 540, and vHeight 216, viewHeight 1080 gives
                    // 1920*216/1080 = 384. Integer division truncates.
                    drawWidth = height * vWidth / viewWidth;
                    drawHeight = width * vHeight / viewHeight;
                } else {
                    drawWidth = width * vWidth / viewWidth;
                    drawHeight = height * vHeight / viewHeight;
                }
            } else {
                // Example: dst 1280x720 gives density 320. On a 480 dpi display, a 300 px wide
                // view becomes (96000+240)/480 = 200, then 204 after rounding.
                density = getTargetDpi(curWidth, curHeight);

                drawWidth = scaleForDensity(vWidth, density);
                drawHeight = scaleForDensity(vHeight, density);
            }
        } else {
            if (land) {
                drawWidth = height * vWidth / viewWidth;
                drawHeight = width * vHeight / viewHeight;
            } else {
                drawWidth = width * vWidth / viewWidth;
                drawHeight = height * vHeight / viewHeight;
            }
        }

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        } else {
            // A size change recycles the previous bitmap, so an earlier returned bitmap becomes
            // unusable.
            if (drawWidth != bitmap.getWidth() || drawHeight != bitmap.getHeight()) {
                bitmap.recycle();
                bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
            }
        }


        Canvas canvas = new Canvas(bitmap);

        // Clearing no flags and setting these two turns on anti-aliasing and bitmap filtering for
        // every paint drawn on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(
                0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (isDynamic) {
            if (isCustomSize) {
                if (land) {
                    // Continuing the example above: left = 1080*0.25 = 270, top = 1920*0.4 = 768,
                    // right 810, bottom 1152, and the canvas scale is 540/960 = 0.5625.
                    left = (int) (height * marginLeftRatio);
                    top = (int) (width * marginTopRatio);
                    right = left + drawWidth;
                    bottom = top + drawHeight;
                } else {
                    left = (int) (width * marginLeftRatio);
                    top = (int) (height * marginTopRatio);
                    right = 100;
                    bottom = 100;
                }
                dst.set(left, top, right, bottom);
                canvas.scale(drawWidth / (vWidth + 0.0f), drawHeight / (vHeight + 0.0f));
            } else {
                positionRect(dst, drawWidth, drawHeight, view);
                // Bitmap.createBitmap gives the bitmap the display density, so in the example
                // above the scale is 320/480, about 0.667, and the 300 px view draws into 200 px.
                float scale = (float) density / bitmap.getDensity();
                canvas.scale(scale, scale);
            }
        } else {
            if (land) {
                left = (int) (height * marginLeftRatio);
                top = (int) (width * marginTopRatio);
            } else {
                left = (int) (width * marginLeftRatio);
                top = (int) (height * marginTopRatio);
            }
            // Only left and top carry the position here; right and bottom are set to 0.
            dst.set(left, top, 0, 0);
            canvas.scale((float) (drawWidth / (vWidth + 0.0)), (float) (drawHeight / (vHeight + 0.0)));
        }
        // Clears to transparent before drawing, because the reused bitmap still holds the last
        // capture.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        view.draw(canvas);

        canvas.save();
        return bitmap;
    }

    /**
     * Calculate the position of the drawn area inside the rectangle.
     *
     * @param dst     the rectangle in the canvas, moved or set to the drawn area
     * @param width   normally is canvas width
     * @param height  normally is canvas height
     * @param osdView the osd view
     */
    private void positionRect(Rect dst, int width, int height, View osdView) {
        // The axes are swapped as in captureBitmap: horizontal placement uses dst's height and
        // vertical placement uses dst's width.
        final int pHeight = dst.height();
        final int pWidth = dst.width();

        if (!isCustomSize) {
            final int fraction = 2;
            int left = 0, top = 0;
            //horizontal
            if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                int f = (pHeight - width) / 2;
                // The centre value is moved up to the next even number, for example 610 to 612 and
                // 611 to 612.
                left = f + (fraction - (f % fraction));
            }
            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                left = 0;
            }
            if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                // The edge value is 4 px inside and moved down to an even number below f. Example:
                // an extent of 1280 with a 60 px bitmap gives f = 1216 and a result of 1214.
                int f = pHeight - width - 4;
                left = f - (fraction - (f % fraction));
            }
            //vertical
            if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                int f = (pWidth - height) / 2;
                top = f + (fraction - (f % fraction));
            }
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                top = 0;
            }
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                int f = pWidth - height - 4;
                top = f - (fraction - (f % fraction));
            }
            // Moves dst and keeps its size.
            dst.offsetTo(left, top);
        } else {
            int l = (int) (pHeight * ratioLeft);
            int t = (int) (pWidth * ratioTop);
            int r = l + width;
            int b = t + height;
            dst.set(l, t, r, b);
        }
    }

    /**
     * Known frame sizes, in either orientation, map to fixed densities; for example 720x1280 gives
     * XHIGH. Any other size falls back to the display density.
     */
    private int getTargetDpi(int dstWidth, int dstHeight) {
        if (dstWidth == 1920 && dstHeight == 1080 || dstWidth == 1080 && dstHeight == 1920) {
            return DisplayMetrics.DENSITY_XXHIGH;
        } else if (dstWidth == 1280 && dstHeight == 720 || dstWidth == 720 && dstHeight == 1280) {
            return DisplayMetrics.DENSITY_XHIGH;
        } else if (dstWidth == 640 && dstHeight == 480 || dstWidth == 480 && dstHeight == 640) {
            return DisplayMetrics.DENSITY_HIGH;
        } else {
            return context.getResources().getDisplayMetrics().densityDpi;
        }
    }

    private int scaleForDensity(int value, int targetDensity) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // A zero density or equal densities leave the value unscaled.
        if (density == 0 || targetDensity == 0 || density == targetDensity) {
            return value;
        }
        // Adding half the display density rounds to nearest: 300 at target 320 on a 480 dpi
        // display gives 200.
        int scaled = (value * targetDensity + (density >> 1)) / density;
        int fraction = 4;
        // Always moves up to the next multiple of 4, even when the value already is one, so 200
        // becomes 204 and 201 becomes 204.
        scaled += fraction - (scaled % fraction);

        return scaled;
    }
}
