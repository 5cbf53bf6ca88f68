package com.canhub.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for the image cropper's view (see CropImageOptions): the image fitted to the view with
 * a frame over the part to keep. A drag moves the frame's edge nearest to where it began.
 */
public class CropImageView extends ImageView {
    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    /** The frame in image pixels. */
    private final Rect frame = new Rect();
    /** The edge being dragged: 0 left, 1 top, 2 right, 3 bottom. */
    private int edge;

    public CropImageView(Context context) {
        super(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.RED);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // The frame starts as the whole image, where the real view's default window is inset by
        // 10% of the image on each side.
        frame.set(0, 0, bm.getWidth(), bm.getHeight());
    }

    public Bitmap getCroppedImage() {
        return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix toImage = new Matrix();
        getImageMatrix().invert(toImage);
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        toImage.mapPoints(point);
        int x = Math.max(0, Math.min(bitmap.getWidth(), Math.round(point[0])));
        int y = Math.max(0, Math.min(bitmap.getHeight(), Math.round(point[1])));
        // Only the single nearest edge is picked and then moved; the real view also drags corners
        // and moves the whole window.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int[] distance = {Math.abs(x - frame.left), Math.abs(y - frame.top),
                    Math.abs(x - frame.right), Math.abs(y - frame.bottom)};
            edge = 0;
            for (int i = 1; i < 4; i++) {
                if (distance[i] < distance[edge]) {
                    edge = i;
                }
            }
        }
        // The frame keeps at least one pixel each way.
        switch (edge) {
            case 0:
                frame.left = Math.min(x, frame.right - 1);
                break;
            case 1:
                frame.top = Math.min(y, frame.bottom - 1);
                break;
            case 2:
                frame.right = Math.max(x, frame.left + 1);
                break;
            default:
                frame.bottom = Math.max(y, frame.top + 1);
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF shown = new RectF(frame);
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, framePaint);
    }
}
