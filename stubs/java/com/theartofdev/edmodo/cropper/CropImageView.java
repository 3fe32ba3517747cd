// Stand-in for the Android Image Cropper's CropImageView.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

/** Shows an image with the crop area outlined in its shape, and divided in thirds with guidelines ON. */
public class CropImageView extends ImageView {

    public enum Guidelines { OFF, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect cropRect;
    private CropShape shape = CropShape.RECTANGLE;
    private Guidelines guidelines = Guidelines.OFF;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    void show(Bitmap image, Rect cropRect, CropShape shape, Guidelines guidelines) {
        this.cropRect = cropRect;
        this.shape = shape;
        this.guidelines = guidelines;
        setImageBitmap(image);
    }

    /**
     * The library's view is a FrameLayout whose crop window the user drags and resizes; this one
     * only draws the outline over an ImageView and does not handle touches.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect == null) {
            return;
        }
        RectF area = new RectF(cropRect);
        getImageMatrix().mapRect(area);
        area.offset(getPaddingLeft(), getPaddingTop());
        if (shape == CropShape.OVAL) {
            canvas.drawOval(area, paint);
        } else {
            canvas.drawRect(area, paint);
        }
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = area.left + area.width() * i / 3;
                float y = area.top + area.height() * i / 3;
                canvas.drawLine(x, area.top, x, area.bottom, paint);
                canvas.drawLine(area.left, y, area.right, y, paint);
            }
        }
    }
}
