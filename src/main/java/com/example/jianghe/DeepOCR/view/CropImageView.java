/*
 * Keeps a crop rectangle in view coordinates. It is created lazily from the picture's on-screen
 * rectangle and dropped whenever a new bitmap is set. ACTION_DOWN picks the edges within
 * TOUCH_SLOP of the touch. ACTION_MOVE moves those edges while keeping them inside the picture and
 * at least MIN_SIZE apart. getCroppedImage converts the rectangle to bitmap pixels through the
 * inverse of the drawing transform.
 */
package com.example.jianghe.DeepOCR.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap with a crop frame over it. The frame starts on the whole picture; a touch near
 * an edge or corner drags that edge or both, inside the picture. getCroppedImage returns the
 * bitmap pixels under the frame.
 */
public class CropImageView extends ImageView {
    private static final float TOUCH_SLOP = 40;// 边缘触摸范围
    private static final float MIN_SIZE = 60;// 剪裁框最小边长
    private final Paint paint = new Paint();
    private RectF frame;// 剪裁框，视图坐标
    /**
     * Set on each ACTION_DOWN and read by the moves that follow. At most one of left and right,
     * and at most one of top and bottom, is true.
     */
    private boolean left, top, right, bottom;// 正在拖动的边

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.YELLOW);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Cleared so the next frame() call rebuilds it around the new picture.
        frame = null;
    }

    /**
     * The picture's rectangle in view coordinates.
     */
    private RectF imageRect() {
        RectF r = new RectF(getDrawable().getBounds());
        getImageMatrix().mapRect(r);
        // The image matrix maps into the content area, which lies inside the padding, so this
        // offset puts the rectangle where the picture appears.
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    private RectF frame() {
        if (frame == null) {
            frame = imageRect();
        }
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            canvas.drawRect(frame(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        RectF f = frame();
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                left = Math.abs(x - f.left) < TOUCH_SLOP;
                // Left wins over right when both are in reach, as on a frame narrower than twice
                // TOUCH_SLOP; top wins over bottom the same way.
                right = !left && Math.abs(x - f.right) < TOUCH_SLOP;
                top = Math.abs(y - f.top) < TOUCH_SLOP;
                bottom = !top && Math.abs(y - f.bottom) < TOUCH_SLOP;
                // Returning false when no edge is near means the view gets no further events from
                // that gesture.
                return left || right || top || bottom;
            case MotionEvent.ACTION_MOVE:
                RectF img = imageRect();
                // With f.right at 500, a finger at 480 moves the left edge only to 440, keeping
                // MIN_SIZE. A finger left of the picture stops the edge at img.left.
                if (left) f.left = Math.max(img.left, Math.min(x, f.right - MIN_SIZE));
                if (right) f.right = Math.min(img.right, Math.max(x, f.left + MIN_SIZE));
                if (top) f.top = Math.max(img.top, Math.min(y, f.bottom - MIN_SIZE));
                if (bottom) f.bottom = Math.min(img.bottom, Math.max(y, f.top + MIN_SIZE));
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Maps the frame back through the image matrix to bitmap pixels and copies that part.
     */
    public Bitmap getCroppedImage() {
        Bitmap bm = ((BitmapDrawable) getDrawable()).getBitmap();
        Rect bounds = getDrawable().getBounds();
        Matrix toView = new Matrix(getImageMatrix());
        // The drawable bounds can differ from the bitmap's pixel size, so this prescale makes the
        // combined matrix map bitmap pixels to view points.
        toView.preScale(bounds.width() / (float) bm.getWidth(), bounds.height() / (float) bm.getHeight());
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        Matrix toBitmap = new Matrix();
        toView.invert(toBitmap);
        RectF r = new RectF(frame());
        toBitmap.mapRect(r);
        Rect px = new Rect();
        r.round(px);
        // Rounding can step past the bitmap's edge, so the intersection clips the rectangle back
        // to valid pixels before copying.
        px.intersect(0, 0, bm.getWidth(), bm.getHeight());
        return Bitmap.createBitmap(bm, px.left, px.top, px.width(), px.height());
    }
}
