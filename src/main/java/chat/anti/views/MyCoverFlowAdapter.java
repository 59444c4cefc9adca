/*
 * Supplies square avatar images to a CoverFlow gallery from a list of AvatarObject. Each bind
 * reuses or creates a layout holding one ImageView. It then starts a new AvatarFetcher with that
 * ImageView, the avatar's value, the ratio and the activity, leaving image loading to the fetcher.
 * The list is read directly, so its size at each call is what the gallery sees.
 */
package chat.anti.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import chat.anti.asynctasks.AvatarFetcher;
import chat.anti.objects.AvatarObject;

import java.util.List;

public class MyCoverFlowAdapter extends CoverFlowAdapter {
    private List items;
    private float ratio;
    private int itemSize;
    private Activity activity;

    public MyCoverFlowAdapter(List items, float ratio, int itemSize, Activity activity) {
        this.items = items;
        this.ratio = ratio;
        this.itemSize = itemSize;
        this.activity = activity;
    }

    @Override
    public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
        CustomViewGroup layout;

        if (reuseableView != null) {
            layout = (CustomViewGroup) reuseableView;
        }
        else {
            layout = new CustomViewGroup(viewGroup.getContext());
            // Only new layouts get the square params; a reused layout keeps the ones it was
            // created with.
            layout.setLayoutParams(new CoverFlow.LayoutParams(itemSize,itemSize));
        }

        AvatarObject avatarObject = (AvatarObject) getItem(position);
        ImageView img = imageOf(layout);

        // A fresh fetcher is created and started on every bind, with the possibly reused ImageView
        // as its target.
        AvatarFetcher avatarFetcher = new AvatarFetcher(img, avatarObject.getValue(), null, activity, ratio,1, null);
        avatarFetcher.execute();

        // The ImageView's own params are set to itemSize after the fetch starts, replacing the
        // MATCH_PARENT values set when it was created.
        img.getLayoutParams().height = itemSize;
        img.getLayoutParams().width = itemSize;

        return layout;
    }

    private static ImageView imageOf(CustomViewGroup group) {
        return group.getImageView();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * CustomViewGroup that holds a single ImageView.
     */
    private static class CustomViewGroup extends LinearLayout {

        private final ImageView imageView;

        private CustomViewGroup(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setWeightSum(5f);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new CoverFlow.LayoutParams(CoverFlow.LayoutParams.MATCH_PARENT,CoverFlow.LayoutParams.MATCH_PARENT));
            // CENTER_INSIDE with adjustViewBounds scales the image down to fit the item without
            // cropping and never enlarges it.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            addView(imageView);
        }

        private ImageView getImageView(){
            return imageView;
        }
    }
}
