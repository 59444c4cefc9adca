/*
 * Backs a sticker grid or list whose rows are inflated from R.layout.sticker_item. getView
 * inflates a row only when there is none to recycle, and caches the row's ImageView in a
 * ViewHolder stored as the view's tag. It then fills the image by one of two paths. Stickers
 * without inline data go to the application's asset repository through loadSticker. Stickers with
 * data are decoded by StickerHelper at the adapter's scale and sized to the sticker_message_size
 * dimension.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import chat.anti.MainApplication;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.StickerHelper;
import chat.anti.helpers.assets.StickerImageItem;
import chat.anti.objects.Sticker;

import com.antiland.R;

import java.util.List;

public class StickerAdapter extends BaseAdapter {

    /**
     * Holds the row's ImageView so that recycled rows skip findViewById; it is attached to the row
     * with setTag and read back with getTag.
     */
    public class ViewHolder {
        ImageView image;
    }

    private Activity activity;
    /**
     * Raw list: getView casts each element to Sticker, so any other element type fails there with
     * a ClassCastException.
     */
    private final List stickers;
    private final float scale;

    public StickerAdapter(Activity activity, List stickers, float scale) {
        this.activity = activity;
        this.stickers = stickers;
        this.scale = scale;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Sticker sticker = (Sticker) stickers.get(i);
        ViewHolder viewHolder;
        // A null convertView means no row is available for reuse, so one is inflated; otherwise
        // the holder stored by an earlier inflation is read back from the tag.
        if (view == null) {
            KUtilsKt.logWithTag("sticker adapter - inflating, " + sticker.getId());
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.sticker_item, null);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) view.findViewById(R.id.stickerView);
            view.setTag(viewHolder);
        } else {
            KUtilsKt.logWithTag("sticker adapter - using old, " + sticker.getId());
            viewHolder = (ViewHolder) view.getTag();
        }
        if (i==1) {KUtilsKt.logWithTag("sticker adapter - GC"); System.gc();}
        if (sticker.getData() == null) {
            loadSticker(sticker.getId(), viewHolder.image);
        } else {
            viewHolder.image.setImageBitmap(StickerHelper.loadStickerBitmap(sticker.getId(), scale, activity));
            // Only this branch resets the image size; rows filled by loadSticker keep whatever
            // layout params the recycled or freshly inflated view already had.
            viewHolder.image.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.sticker_message_size);
            viewHolder.image.getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.sticker_message_size);
        }
        return view;
    }

    /**
     * Wraps the sticker id in an asset item and lets the shared asset repository put the image
     * into the given view.
     */
    private void loadSticker(String name, ImageView holder) {
        StickerImageItem item = new StickerImageItem(name);
        MainApplication.assetRepository.loadInto(item, holder);
    }
}
