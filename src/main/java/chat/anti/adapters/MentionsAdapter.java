/*
 * Feeds a filtered list of Message items to a mention picker, one row per sender with name, avatar
 * and blessing badge. getCount and getView read from the MentionsFilter's filtered list rather
 * than from the ArrayAdapter's own storage, so getFilter must have created the filter before the
 * list is drawn. Avatars load asynchronously and are applied only if the row still shows the same
 * message.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.objects.Message;
import chat.anti.views.RoundedImageView;

import com.antiland.R;

import java.util.List;

import kotlin.Unit;

public class MentionsAdapter extends ArrayAdapter<Message> implements Filterable {

    protected Context context;
    /**
     * Source list handed to the filter when it is first created; the filter keeps that reference
     * and does not re-read this field.
     */
    protected List messages;
    protected List filteredMessages;

    private MentionsFilter filter;

    /**
     * Registers no list with the superclass; the row count and items come from the filter.
     */
    protected MentionsAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    public static class ViewHolder {
        TextView nameView;
        ProgressBar spinner;
        ImageView avatarView;
        RoundedImageView blessingView;
    }


    /**
     * Shows the loaded bitmap and returns null, which stands in for Kotlin's Unit as the
     * callback's return value.
     */
    private static Unit showAvatar(ViewHolder finalHolder, final Bitmap bitmap) {
        finalHolder.avatarView.setImageBitmap(bitmap);
        finalHolder.avatarView.setVisibility(View.VISIBLE);

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mention_item_view, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);

            viewHolder.blessingView = (RoundedImageView) convertView.findViewById(R.id.blessing);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Badge, avatar and spinner are hidden first so a recycled row never shows the previous
        // message's extras; the branches below turn on only what this message needs.
        viewHolder.blessingView.setVisibility(View.INVISIBLE);
        viewHolder.avatarView.setVisibility(View.INVISIBLE);

        viewHolder.spinner.setVisibility(View.GONE);

        // object item based on the position
        Message message = (Message) filter.getFilteredMessages().get(position);
        // Tagging the avatar with the message lets the async callback check, by identity, that the
        // row has not since been rebound to another message.
        viewHolder.avatarView.setTag(message);

        String name = message.getCleanName();
        String text = message.getMessageId();

        final int score = message.getAvatar();

        // a "spinner" item shows the progress bar instead of a name
        if (text != null && text.equals("spinner")) {
            viewHolder.spinner.setVisibility(View.VISIBLE);
            viewHolder.nameView.setVisibility(View.GONE);
        } else {
            viewHolder.spinner.setVisibility(View.GONE);
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setText(name);

            // Only a positive avatar number triggers a load; 0 or a negative value leaves the
            // avatar and badge hidden.
            if (score > 0) {
                final ViewHolder finalHolder = viewHolder;

                AccessoryUtilsKt.getAvatarAsync(score, message.getAccessories(), context, 0.2f, 1, null, bitmap -> finalHolder.avatarView.getTag() == message ? showAvatar(finalHolder, bitmap) : null);

                int views = message.getBlessed();

                // The badge shows only when getBlessed returns exactly 1.
                if (views == 1) {
                    viewHolder.blessingView.setVisibility(View.VISIBLE);
                }

            } else {
                viewHolder.blessingView.setVisibility(View.INVISIBLE);
                viewHolder.avatarView.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return filter.getFilteredMessages().size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new MentionsFilter(messages, filteredMessages, this, context);

        return filter;
    }

}
