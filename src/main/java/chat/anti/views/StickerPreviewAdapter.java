/*
 * Binds a list of sticker id strings to RecyclerView cells, each holding one ImageView that the
 * shared asset repository fills by sticker id. The list is read on every count and bind, so it
 * must hold Strings.
 */
package chat.anti.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import chat.anti.MainApplication;
import chat.anti.helpers.assets.StickerImageItem;

import com.antiland.R;

import java.util.List;

public class StickerPreviewAdapter extends RecyclerView.Adapter<StickerPreviewAdapter.StickerVH> {

    private final List stickers;

    public StickerPreviewAdapter(List stickers) {
        this.stickers = stickers;
    }

    @Override
    public void onBindViewHolder(StickerVH holder, int position) {
        holder.bindSticker((String) stickers.get(position));
    }

    @Override
    public StickerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating without a parent drops the layout_ attributes declared on the item's root.
        View v = inflater.inflate(R.layout.sticker_item, null, false);
        return new StickerVH(v);
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    static class StickerVH extends RecyclerView.ViewHolder {

        private final ImageView preview;

        public StickerVH(View itemView) {
            super(itemView);
            // The inflated view has no parent yet, so getRootView returns the view itself; the
            // sticker_item root must therefore be an ImageView or this cast fails.
            this.preview = (ImageView) this.itemView.getRootView();
        }

        public void bindSticker(String stickerId) {
            StickerImageItem stickerItem = new StickerImageItem(stickerId);
            MainApplication.assetRepository.loadInto(stickerItem, preview);
        }
    }

}
