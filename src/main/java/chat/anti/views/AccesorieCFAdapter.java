/*
 * Supplies square accessory images to a CoverFlow gallery, one per entry of a list of
 * AccesorieObject. For each position it reuses or builds a layout holding a single ImageView and
 * tags that layout with the entry. It then either shows a bundled placeholder bitmap or asks the
 * shared asset repository to load the accessory's image by slot and id. When an image comes back
 * null, the callback removes that entry from the list and refreshes the gallery, so the list
 * passed to the constructor is mutated and its current size drives getCount.
 */
package chat.anti.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import chat.anti.MainApplication;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.assets.AccessoryImageItem;
import chat.anti.helpers.assets.AssetImageRepositoryCallback;
import chat.anti.helpers.assets.AssetRepository;
import chat.anti.objects.AccesorieObject;

import java.util.List;

public class AccesorieCFAdapter extends CoverFlowAdapter {
    private final AssetRepository assetRepository;
    /**
     * Shared with the caller and shrunk by the load callback on failure; getCount and getItem read
     * it directly.
     */
    private final List items;
    private final CoverFlow.LayoutParams layoutParams;
    private final int itemSize;
    private Context context;

    public AccesorieCFAdapter(List items, int itemSize, Context context) {
        this.items = items;
        this.itemSize = itemSize;
        this.context = context;
        assetRepository = MainApplication.assetRepository;
        // Built once and handed to every newly created layout, so all new items are itemSize by
        // itemSize pixels.
        layoutParams = new CoverFlow.LayoutParams(itemSize, itemSize);
    }

    /**
     * Forces the inner ImageView's layout width and height to itemSize each time a bitmap is set,
     * whether the bitmap came from the placeholder or the repository.
     */
    private void applyBitmap(Bitmap bitmap, CustomViewGroup layout) {
        imageOf(layout).setImageBitmap(bitmap);
        imageOf(layout).getLayoutParams().height = itemSize;
        imageOf(layout).getLayoutParams().width = itemSize;
    }

    @Override
    public View getCoverFlowItem(final int position, View reuseableView, ViewGroup viewGroup) {
        CustomViewGroup layout;

        if (reuseableView != null) {
            layout = (CustomViewGroup) reuseableView;
        } else {
            layout = new CustomViewGroup(viewGroup.getContext());
            layout.setLayoutParams(layoutParams);
        }

        final AccesorieObject accesorieObject = (AccesorieObject) getItem(position);
        // The tag records which entry this layout currently shows; the load callback compares
        // against it later.
        layout.setTag(accesorieObject);
        final CustomViewGroup imageGroup = layout;

        String assetId = accesorieObject.getId();
        String slot = accesorieObject.getSlot();

        // A null id or the literal "none" means no accessory, so the placeholder resource is shown
        // without going through the repository.
        if (assetId == null || assetId.equals("none")) {
            Bitmap rawBitmap = BitmapUtilsKt.loadRawBitmap("acc_nothing", context, 1.0F);
            applyBitmap(rawBitmap, layout);
        } else {
            AccessoryImageItem assetItem = new AccessoryImageItem(slot, assetId);
            assetRepository.loadOrDownload(assetItem, new AssetImageRepositoryCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {

                    //Remove from list if the image could not be loaded
                    if (bitmap == null) {
                        // This removes the entry this view was requested for and refreshes the
                        // gallery. The null bitmap is still applied below if the layout shows it.
                        items.remove(accesorieObject);
                        notifyDataSetChanged();
                    }

                    // A reused layout may have been rebound to another entry before this callback
                    // runs; comparing the tag by identity keeps a result for the old entry from
                    // overwriting the new one.
                    if (imageGroup.getTag() == accesorieObject) {
                        applyBitmap(bitmap, imageGroup);
                    }
                }
            });
        }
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
        // Every item reports id 0.
        return 0;
    }

    /**
     * CustomViewGroup that holds a single ImageView.
     */
    private static class CustomViewGroup extends LinearLayout {

        private ImageView imageView;

        private CustomViewGroup(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setWeightSum(5f);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new CoverFlow.LayoutParams(CoverFlow.LayoutParams.MATCH_PARENT, CoverFlow.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            addView(imageView);
        }

        private ImageView getImageView() {
            return imageView;
        }
    }
}
