/*
 * Dims the whole view except a rectangular capture window and outlines that window with a thin
 * opaque border. Callers set the window's edges in view pixels through the setMask* methods, and
 * every onDraw reads them. Setting an edge does not redraw the view, so new bounds appear on the
 * next draw. onDestroy releases the paints and drawing buffers, so the view must not be drawn
 * after it.
 */
package com.teltario.davinci.locationpicker.google.capturewindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.util.AttributeSet;
import android.view.View;

public class CaptureWindowFrame extends View {
    /**
     * Reused on every draw: it is reset to the full view bounds and then has the bordered window
     * cut out of it.
     */
    private Region mRegion = new Region();
    private RegionIterator mIterator;
    private Rect mBorderRect = new Rect();
    private Rect mTempRect = new Rect();

    /**
     * Window edges in view pixel coordinates; all are 0 until set, which gives an empty window at
     * the top-left corner.
     */
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    private Paint mPaint;
    private Paint mBorderPaint;

    public CaptureWindowFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
        // Alpha 0x66 is 102 of 255, about 40 percent, so the area outside the window is shaded but
        // still visible.
        mPaint.setARGB(0x66, 0x00, 0x00, 0x00);

        mBorderPaint = new Paint();
        mBorderPaint.setARGB(0xFF, 0x00, 0x8A, 0xFF);
        // The stroke width matches the 2-pixel outset applied to the window in onDraw.
        mBorderPaint.setStrokeWidth(2);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public CaptureWindowFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureWindowFrame(Context context) {
        this(context, null);
    }

    /**
     * Clears every drawing field. Any later onDraw would throw a NullPointerException on mRegion,
     * so call this only once the view is no longer shown.
     */
    public void onDestroy() {
        mPaint = null;
        mBorderPaint = null;
        mIterator = null;
        mRegion = null;
        mBorderRect = null;
        mTempRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reset on each draw because op() below changes the region in place.
        mRegion.set(0, 0, getWidth(), getHeight());
        // Grows the window by 2 pixels on each side. The stroke is centred on this outer edge, so
        // it sits outside the window. For example, edges 100..200 become 98..202, and the window
        // itself stays unshaded.
        mBorderRect.set(mLeft - 2, mTop - 2, mRight + 2, mBottom + 2);
        // Leaves the area around the window. For a window in the middle of the view, this is a
        // band above, a left and a right piece beside it, and a band below.
        mRegion.op(mBorderRect, Region.Op.DIFFERENCE);

        // Walks the region as non-overlapping rectangles, so each shaded pixel is drawn once and
        // overlapping areas do not get darker.
        mIterator = new RegionIterator(mRegion);
        while (mIterator.next(mTempRect)) {
            canvas.drawRect(mTempRect, mPaint);
        }

        // Drawn after the shading so the border stays on top of it.
        canvas.drawRect(mBorderRect, mBorderPaint);

    }

    public void setMaskLeft(int left) {
        mLeft = left;
    }

    public void setMaskTop(int top) {
        mTop = top;
    }

    public void setMaskRight(int right) {
        mRight = right;
    }

    public void setMaskBottom(int bottom) {
        mBottom = bottom;
    }

    public int getMaskLeft() {
        return mLeft;
    }

    public int getMaskTop() {
        return mTop;
    }

    public int getMaskRight() {
        return mRight;
    }

    public int getMaskBottom() {
        return mBottom;
    }
}
