/*
 * Backs a grid with a list of Avatar items. A tile is inflated only when no recycled view is
 * given, and it keeps in its tag an AvatarHelper bound to its image, price and sticker views.
 * getView rebinds that helper on each call.
 */
package chat.anti.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.helpers.AvatarHelper;
import chat.anti.newiap.Avatar;
import chat.anti.newiap.IAPResponse;

import com.antiland.R;

import java.util.List;

/**
 * Avatar tiles for a grid: each tile shows the avatar on its class colour with its price and
 * sticker count (AvatarHelper), and tells its OnTileClick of a tap.
 */
public class TileAvatarAdapter extends BaseAdapter {

    public interface OnTileClick {
        void onTileClick(Avatar avatar);
    }

    private final Context context;
    private final List<Avatar> avatars;
    private final IAPResponse response;
    private final OnTileClick onTileClick;

    public TileAvatarAdapter(Context context, List<Avatar> avatars, IAPResponse response, OnTileClick onTileClick) {
        this.context = context;
        this.avatars = avatars;
        this.response = response;
        this.onTileClick = onTileClick;
    }

    @Override
    public int getCount() {
        return avatars.size();
    }

    @Override
    public Avatar getItem(int position) {
        return avatars.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the avatar's own index, not its position in the list.
        return avatars.get(position).getIdx();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = convertView;
        if (tile == null) {
            // The tile is not attached here because the AdapterView adds it itself; the parent
            // only supplies layout params.
            tile = LayoutInflater.from(context).inflate(R.layout.avatar_tile, parent, false);
            tile.setTag(new AvatarHelper(context,
                    (ImageView) tile.findViewById(R.id.avatar_tile_image),
                    (TextView) tile.findViewById(R.id.avatar_tile_price),
                    (TextView) tile.findViewById(R.id.avatar_tile_stickers)));
        }
        // The tile colour comes from the IAPResponse by the avatar's class index; the tap listener
        // is handed to the helper, and the adapter sets none of its own.
        Avatar avatar = getItem(position);
        ((AvatarHelper) tile.getTag()).setAvatar(avatar, response.getColorByIdx(avatar.getClassIdx()),
                avatar.getPriceKarma(), onTileClick);
        return tile;
    }
}
