package chat.anti.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.antiland.R;

/**
 * An implementation of the Gallery-based CoverFlow view.
 */
public class CoverFlow extends Gallery {

    /**
     * An offset from the bottom of this view to render the reflection.
     */
    private int reflectionGap=20;

    /**
     * These values come from the view's attributes. A value of 1.0 turns off that effect in
     * getChildStaticTransformation.
     */
    private float unselectedAlpha;
    private float unselectedSaturation;
    private float unselectedZoom;

    private int maxRotation = 75;

    /**
     * Integer.MAX_VALUE means no falloff was set, so it is derived from the gallery and child
     * widths.
     */
    private int falloffDistance;

    private Camera camera;

    /**
     * This is the vertical zoom pivot as a fraction of child height. The attribute default of 1.0
     * puts it at the bottom edge.
     */
    private float pivotY=0.5f;

    /**
     * An CoverFlow-specific LayoutParams.  (Currently empty)
     */
    public static class LayoutParams extends Gallery.LayoutParams {

        /**
         * @see android.view.ViewGroup.LayoutParams#LayoutParams(int, int)
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

    }

    public CoverFlow(Context context, AttributeSet attr) {
        super(context, attr);

        // init() must run first so that the camera exists before any child is transformed.
        init();
        readAttributes(attr);
    }

    private void readAttributes(AttributeSet attr) {
        TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.O);

        // Defaults when an attribute is absent: no fixed falloff, pivot 1.0, rotation 45, alpha
        // 0.3, saturation 0, zoom 0.75.
        falloffDistance = a.getInteger(0, Integer.MAX_VALUE);
        pivotY = a.getFloat(2, 1.0f);
        maxRotation = a.getInteger(1, 45);
        unselectedAlpha = a.getFloat(3, 0.3f);
        unselectedSaturation = a.getFloat(4, 0.0f);
        unselectedZoom = a.getFloat(5, 0.75f);
    }

    private void init() {
        camera = new Camera();
        setSpacing(0);
    }

    /**
     * Reflections are disabled.
     */
    public boolean isReflecting() {
        // This always returns false, so the adapter never passes a gap or ratio to the wrappers.
        return false;
    }

    /**
     * Fades, desaturates, rotates and zooms each child according to its distance
     * from the center of the gallery. The distance is clamped to [-1, 1], measured in
     * units of falloffDistance (or half of the gallery width plus the child width when
     * no falloff distance was set).
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transformation) {

        //Every child is wrapped by the adapter in a CoverFlowItemWrapper
        final CoverFlowItemWrapper childWrap = (CoverFlowItemWrapper)child;

        // Invalidating the wrapper makes it redraw with the saturation set below.
        childWrap.invalidate();

        //width of our desired Gallery View
        final int galleryVWidthMeasured = getWidth();
        final int childWidthMeasured=childWrap.getWidth();
        final int childHeightMeasured = childWrap.getHeight();
        final int centerX =  galleryVWidthMeasured /2;
        final int childLeft = childWrap.getLeft();

        // Example: with a gallery 1000 wide and a child 200 wide, falloff is 600. A child centred
        // at 800 gets offset (800-500)/600 ≈ 0.5.
        int falloff = falloffDistance == Integer.MAX_VALUE ? (int) ((galleryVWidthMeasured + childWidthMeasured) / 2.0f) : falloffDistance;

        //Clamp value between top and bot number if not already in range.
        float offset = Math.min(1.0f, Math.max(-1.0f, (1 / (float) falloff) * ((childLeft + (childWidthMeasured /2)) - centerX)));

        // The Transformation is reused for each child, so it is cleared first. TYPE_BOTH makes
        // both the alpha and the matrix apply.
        transformation.clear();
        transformation.setTransformationType(Transformation.TYPE_BOTH);

        // Alpha moves linearly from 1.0 at the centre to unselectedAlpha at |offset| 1. Example:
        // 0.3 with offset 0.5 gives 0.65.
        if (unselectedAlpha != 1.0f)
            transformation.setAlpha((unselectedAlpha - 1.0f) * Math.abs(offset) + 1.0f);

        if (unselectedSaturation != 1.0f)
            childWrap.setSaturation((unselectedSaturation - 1.0f) * Math.abs(offset) + 1.0f);

        if (maxRotation != 0) {
            Matrix imgMatrix = transformation.getMatrix();
            camera.save(); //"Store the current model matrix in a new stack frame"
            // Children right of centre turn by a negative angle. The int cast truncates: offset
            // 0.5 with 45 gives -22 degrees.
            camera.rotateY((int) (-offset * maxRotation));
            camera.getMatrix(imgMatrix); //"Copy the camera's matrix to the specified destination"
            camera.restore(); //Go back to the saved model matrix
        }

        // The translations wrap both the camera rotation and the scale, so both pivot on (half
        // width, pivotY × height). This happens only while zoom is not 1.0. Example: zoom 0.75
        // with offset 0.5 gives scale 0.875.
        if (unselectedZoom != 1.0f) {
            final Matrix transform = transformation.getMatrix();
            float scale = (unselectedZoom - 1.0f) * Math.abs(offset) + 1.0f;
            final float transformW = childWidthMeasured /2.0f;
            final float transformH = childHeightMeasured*pivotY;

            transform.preTranslate(-transformW,-transformH);
            transform.postScale(scale,scale);
            transform.postTranslate(transformW,transformH);
        }
        return true;
    }

    public int getReflectionGap() {
        return reflectionGap;
    }

    public float getReflectionRatio() {
        return 0.4f;
    }

    public void setReflectionGap(int reflectionGap) {
        this.reflectionGap = reflectionGap;

        if(getAdapter()!=null) {
            ((CoverFlowAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Overridden to save a local copy of the alpha value.
     */
    @Override
    public void setUnselectedAlpha(float alpha) {
        // getChildStaticTransformation reads the local field, not the Gallery's copy.
        super.setUnselectedAlpha(alpha);
        unselectedAlpha = alpha;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {

        // getView casts the parent to CoverFlow and every child to CoverFlowItemWrapper, which
        // only a CoverFlowAdapter provides.
        if(!(adapter instanceof CoverFlowAdapter)) {
            throw new ClassCastException(CoverFlow.class.getSimpleName()
                    + " only works in conjunction with a " + CoverFlowAdapter.class.getSimpleName());
        }

        super.setAdapter(adapter);
    }
}
