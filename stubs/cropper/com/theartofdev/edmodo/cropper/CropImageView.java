// Stand-in for the Android Image Cropper library (not served): shows an image with a crop frame that can be moved and resized at its corners, keeping an aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    public enum Guidelines { OFF, ON }

    public enum CropShape { RECTANGLE }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF crop = new RectF();
    private final float touchRadius;
    private final float minSize;
    private Bitmap bitmap;
    private int aspectX;
    private int aspectY;
    /**
     * Without a call to setGuidelines no grid is drawn, whereas the library's default shows the
     * grid while the frame is being touched.
     */
    private Guidelines guidelines = Guidelines.OFF;
    // Dragged corner as -1/+1 per axis (0,0 moves the whole frame); the opposite corner stays put.
    private int dragX;
    private int dragY;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 48 * density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        shadePaint.setColor(0xAA000000);
        setBackgroundColor(Color.BLACK);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
    }

    /** 0, 0 leaves the frame free. */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        layoutImage();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** The part of the image inside the frame, in the image's own pixels. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.isEmpty()) {
            return null;
        }
        float scale = bitmap.getWidth() / imageRect.width();
        int left = Math.max(0, Math.round((crop.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((crop.top - imageRect.top) * scale));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width() * scale)));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height() * scale)));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the image into the view and puts the largest frame of the ratio in its middle. */
    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            w = Math.min(w, h * ratio);
            h = w / ratio;
        }
        // The frame starts as large as the ratio allows inside the image, while the library by
        // default leaves a margin of a tenth of the image on each side.
        crop.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2, imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, crop.top, shadePaint);
        canvas.drawRect(imageRect.left, crop.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, imageRect.right, crop.bottom, shadePaint);
        canvas.drawRect(crop, framePaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = crop.left + crop.width() * i / 3;
                float y = crop.top + crop.height() * i / 3;
                canvas.drawLine(x, crop.top, x, crop.bottom, framePaint);
                canvas.drawLine(crop.left, y, crop.right, y, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragX = near(x, crop.left) ? -1 : near(x, crop.right) ? 1 : 0;
                dragY = near(y, crop.top) ? -1 : near(y, crop.bottom) ? 1 : 0;
                // A touch near only one edge moves the whole frame here, while the library resizes
                // the frame along that edge.
                if (dragX == 0 || dragY == 0) {
                    dragX = 0;
                    dragY = 0;
                }
                dragging = dragX != 0 || crop.contains(x, y);
                lastX = x;
                lastY = y;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                if (dragX == 0) {
                    moveFrame(x - lastX, y - lastY);
                } else {
                    resizeFrame(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    private boolean near(float a, float b) {
        return Math.abs(a - b) <= touchRadius;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(imageRect.left - crop.left, Math.min(imageRect.right - crop.right, dx));
        dy = Math.max(imageRect.top - crop.top, Math.min(imageRect.bottom - crop.bottom, dy));
        crop.offset(dx, dy);
    }

    /** Moves the dragged corner to (x, y) within the image, the opposite corner fixed. */
    private void resizeFrame(float x, float y) {
        float fixedX = dragX < 0 ? crop.right : crop.left;
        float fixedY = dragY < 0 ? crop.bottom : crop.top;
        float maxW = dragX < 0 ? fixedX - imageRect.left : imageRect.right - fixedX;
        float maxH = dragY < 0 ? fixedY - imageRect.top : imageRect.bottom - fixedY;
        float w = Math.min(maxW, Math.max(minSize, Math.abs(x - fixedX)));
        float h = Math.min(maxH, Math.max(minSize, Math.abs(y - fixedY)));
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            w = Math.min(Math.max(w, h * ratio), Math.min(maxW, maxH * ratio));
            h = w / ratio;
        }
        crop.set(dragX < 0 ? fixedX - w : fixedX, dragY < 0 ? fixedY - h : fixedY,
                dragX < 0 ? fixedX : fixedX + w, dragY < 0 ? fixedY : fixedY + h);
    }
}
