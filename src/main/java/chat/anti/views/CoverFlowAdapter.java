package chat.anti.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A convenience abstract class which automatically creates {@link CoverFlowItemWrapper}s
 * to wrap each view item created by the sub-class. The reflection attributes are taken
 * from the parent {@link CoverFlow}: {@link CoverFlow#getReflectionGap()},
 * {@link CoverFlow#getReflectionRatio()}.
 *
 */
public abstract class CoverFlowAdapter extends BaseAdapter {

    /**
     * reuseableView is the inner view taken from a recycled wrapper, or null. The method must not
     * return null.
     */
    public abstract View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup);

    @Override
    public final View getView(int i, View reuseableView, ViewGroup viewGroup) {

        CoverFlowItemWrapper reflectedView;
        // This cast holds only when the adapter is attached to a CoverFlow.
        CoverFlow coverFlow = (CoverFlow)viewGroup;
        View childView = null;

        // Reuse
        if(reuseableView != null) {
            reflectedView = (CoverFlowItemWrapper)reuseableView;
            childView = reflectedView.getChildAt(0);
            // The old child is detached here so it can be reused and added again below without
            // already having a parent.
            reflectedView.removeAllViews();
        }
        else {
            reflectedView = new CoverFlowItemWrapper(viewGroup.getContext());
        }

        childView = getCoverFlowItem(i, childView, viewGroup);

        if(childView == null) {
            throw new NullPointerException(
                    "getCoverFlowItem() was expected to return a view, but null was returned.");
        }

        boolean reflect = coverFlow.isReflecting();

        reflectedView.setReflected(reflect);

        if(reflect) {
            reflectedView.setReflectionGap(coverFlow.getReflectionGap());
            reflectedView.setReflectionRatio(coverFlow.getReflectionRatio());
        }

        reflectedView.addView(childView);
        // The wrapper takes the child's layout params, so the gallery sizes each item by the
        // subclass's view.
        reflectedView.setLayoutParams(childView.getLayoutParams());

        return reflectedView;
    }
}
