/*
 * Hosts one child view for the CoverFlow gallery and draws it through an offscreen ARGB bitmap, so
 * a saturation colour filter can be applied and an optional mirrored reflection painted below it.
 * Measuring shrinks the child by heightScale when reflection is on. Layout centres the child
 * horizontally and sizes the bitmap to the wrapper. Drawing re-renders the child into the bitmap
 * only when the child is dirty, then draws the bitmap with the filtered paint. The reflection
 * setters remeasure the child only when their value actually changes.
 */
package chat.anti.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps the child view provided by the adapter, placing a reflection below it.
 */
class CoverFlowItemWrapper extends ViewGroup {

    /**
     * Starts at 0, so the setSaturation(1.0f) call in init passes the change check and installs an
     * identity filter.
     */
    private float saturation;

    private ColorMatrix colorMatrix;
    private Paint paint;

    private float reflectionRatio;

    private int reflectionGap;

    /**
     * Fraction of the wrapper size given to the child; 1 when not reflected.
     */
    private float heightScale;

    private Canvas canvas;
    private Bitmap bitmap;
    private boolean reflected = false;

    public CoverFlowItemWrapper(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(changed) {
            final int w = getMeasuredWidth();
            final int h = getMeasuredHeight();

            // The backing bitmap is reallocated only when the measured size differs, and the
            // canvas is rebuilt with it because the canvas draws into that bitmap.
            if(bitmap == null || bitmap.getWidth()!=w || bitmap.getHeight()!=h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }

            // Layout the one child we expect...
            View child = getChildAt(0);

            int childW = child.getMeasuredWidth();
            int childH = child.getMeasuredHeight();
            // Example: w 200 and childW 100 give cl 50, so the child spans x 50 to 150 with its
            // top at 0.
            int cl = (w - childW) / 2;

            child.layout(cl, 0, w - cl, childH);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChild();

        // This value is used in the static transformation method
        if(reflected) {
            setMeasuredDimension((int) ((float) getMeasuredWidth() * heightScale), getMeasuredHeight());
        }
    }

    /**
     * Computes the space left for the child above the reflection and measures the child into it.
     */
    private void measureChild() {
        final View child = getChildAt(0);
        
        if(child!=null) {
            final int hallo = getMeasuredHeight();
            float scale = 1.0f;

            if(reflected) {
                // Example: height 200, ratio 0.4 and gap 20 give (120 - 20) / 200 = 0.5, so the
                // child is measured at most half the width and 100 pixels tall.
                scale = ( ( (float) hallo * (1.0f - reflectionRatio) ) - (float)reflectionGap) / (float) hallo;
            }
            heightScale = scale;

            int width = (int)((float)getMeasuredWidth () * scale );
            int height = (int) ((float) hallo * scale);

            // AT_MOST lets the child be smaller than the computed box but never larger.
            int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);

            child.measure(wSpec , hSpec);
        }
    }

    private void init() {
        paint = new Paint();
        colorMatrix = new ColorMatrix();
        setSaturation(1.0f);
    }

 
    void setReflected(boolean reflected) {
        if(reflected != this.reflected) {
            this.reflected = reflected;
            setLayerType(reflected?View.LAYER_TYPE_SOFTWARE:View.LAYER_TYPE_HARDWARE, null);
            measureChild();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final View child = getChildAt(0);

        if(child!=null) {

            // When the child is not dirty, the previous bitmap is drawn again unchanged; otherwise
            // eraseColor(0) clears it to transparent so no old pixels remain under the new frame.
            if(child.isDirty()) {
                bitmap.eraseColor(0);
                child.draw(this.canvas);

                if(reflected) {
                    drawReflection();
                }
            }
        }
        // child.draw paints at the bitmap origin, so the bitmap is shifted right by half the free
        // width to appear centred; paint carries the saturation filter.
        try {
            // Apply the saturation
            canvas.drawBitmap(bitmap, (float) (getWidth() - child.getWidth()) / 2, 0, paint);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    void setReflectionGap(int reflectionGap) {
        if(reflectionGap != this.reflectionGap) {
            this.reflectionGap = reflectionGap;
            measureChild();
        }
    }

    void setReflectionRatio(float reflectionRatio) {
        if(reflectionRatio != this.reflectionRatio) {
            this.reflectionRatio = reflectionRatio;
            measureChild();
        }
    }

    public void setSaturation(float saturation) {
        if(saturation != this.saturation) {
            this.saturation = saturation;
            // A saturation of 0 renders grayscale and 1 leaves colours unchanged; the gallery
            // passes values in between, based on distance from centre.
            colorMatrix.setSaturation(this.saturation);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
    }


    /**
     * Draws a reflection of the child onto the backing canvas.
     */
    private void drawReflection() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix flip = new Matrix();
        flip.postScale(1, -1);

        // Continuing the 200 pixel example with heightScale 0.5: scaledHeight is 100 and
        // flippedHeight is 200 - 100 - 20 = 80.
        int scaledHeight = (int) ((float) height*heightScale);

        int flippedHeight = height-scaledHeight-reflectionGap;

        // Draw the reflection
        Bitmap ref = Bitmap.createBitmap(bitmap, 0, scaledHeight-flippedHeight, width, flippedHeight, flip, true);
        // In the example, source rows 20 to 100 (the bottom 80 rows of the child area) are flipped
        // vertically and drawn from y 120, just below the gap.
        canvas.drawBitmap(ref, 0, scaledHeight+reflectionGap, null);

        // Draw the gradient
        Paint gP = new Paint();
        float gradientTop = (float)height*reflectionRatio + reflectionGap;
        gP.setShader(new LinearGradient(0,gradientTop,0, height, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        gP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps existing pixels only where the gradient has alpha, fading the reflection
        // from its partly opaque start colour to transparent; in the example the rectangle spans y
        // 120 to 200 while the gradient starts at 100.
        canvas.drawRect(0,(float)height*(1.0f-reflectionRatio),width,height,gP);
    }
}
