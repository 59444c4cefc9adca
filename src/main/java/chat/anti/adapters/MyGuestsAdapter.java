/*
 * Shows a list of SProfile guests, reusing ProfilesAdapter.ViewHolder for the name, info line,
 * avatar and blessing badge. Each bind hides the info, avatar and badge, then fills them only when
 * getRanking returns 0. In that case the name comes from getDisplayName, the info line combines
 * level, a gender icon and karma colored by level, and the avatar loads asynchronously. Rows with
 * any other ranking get no content set.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.objects.SProfile;
import chat.anti.views.RoundedImageView;

import com.antiland.R;

import java.util.List;

import kotlin.Unit;

public class MyGuestsAdapter extends ArrayAdapter<SProfile> {

    protected Context context;
    protected List guests;

    public MyGuestsAdapter(Context context, List guests) {
        super(context, R.layout.myguests, guests);
        this.context = context;
        this.guests = guests;
    }


    /**
     * Applies the bitmap and returns null in place of Kotlin's Unit; it does not change avatar
     * visibility, which getView has already made visible.
     */
    private static Unit showAvatar(ProfilesAdapter.ViewHolder finalHolder, final Bitmap bitmap) {
        finalHolder.avatarView.setImageBitmap(bitmap);

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProfilesAdapter.ViewHolder viewHolder;

        View rowView = convertView;

        if (convertView == null) {

            viewHolder = new ProfilesAdapter.ViewHolder();

            LayoutInflater inflator = LayoutInflater.from(context);

            rowView = inflator.inflate(R.layout.myguests, null);

            viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
            viewHolder.infoView = (TextView) rowView.findViewById(R.id.info);

            viewHolder.avatarView = (ImageView) rowView.findViewById(R.id.avatar);

            viewHolder.blessingView = (RoundedImageView) rowView.findViewById(R.id.blessing);

            viewHolder.rootView = (RelativeLayout) rowView.findViewById(R.id.root);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ProfilesAdapter.ViewHolder) rowView.getTag();
        }

        // Reset on every bind so a recycled row starts with info, avatar and badge hidden.
        viewHolder.nameView.setVisibility(View.VISIBLE);
        viewHolder.infoView.setVisibility(View.INVISIBLE);

        viewHolder.avatarView.setVisibility(View.INVISIBLE);
        viewHolder.blessingView.setVisibility(View.INVISIBLE);

        SProfile profile = (SProfile) guests.get(position);

        int textColor = 0;
        int mentions = profile.getRanking();
        int maintains = profile.getLevel();
        boolean verified = profile.isFemale();

        int karma = profile.getKarma();
        String topic = profile.getDisplayName();

        int pic = profile.getAvatar();
        int rating = profile.getRating();

        if (mentions == 0) {

            String karmaString = karma + "";

            // Karma is capped for display: 54 shows as "54", while 55 or 70 show as "55+".
            if (karma >= 55) {
                karmaString = "55+";
            }

            String genderIcon;
            if (verified) {
                genderIcon = "\uD83D\uDC69";
            } else {
                genderIcon = "\uD83D\uDEB9";
            }

            // These checks run in order and later ones overwrite earlier ones, giving bands of
            // 10000 and up purple, 1000 to 9999 light green, 100 to 999 golden and below 100 red;
            // e.g. a level of 2500 passes only the first below-10000 check and stays light green.
            if (maintains >= 10000) { // rich
                textColor = context.getResources().getColor(R.color.purple);
            }

            if (maintains < 10000) {
                textColor = context.getResources().getColor(R.color.light_green);
            }

            if (maintains < 1000) {
                textColor = context.getResources().getColor(R.color.golden);
            }

            if (maintains < 100) {
                textColor = context.getResources().getColor(R.color.red);
            }

            // Parsed with Html.fromHtml below; the color applied afterwards with setTextColor
            // covers the whole line.
            String extraInfo = "\u20AD" + maintains + " /" + genderIcon + "/ " + karmaString + "</font>";

            viewHolder.infoView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setText(topic);
            viewHolder.infoView.setText(Html.fromHtml(extraInfo));
            viewHolder.infoView.setTextColor(textColor);

            viewHolder.avatarView.setVisibility(View.VISIBLE);
            // The old bitmap is cleared before the load so the row does not briefly show a
            // previous guest's avatar.
            viewHolder.avatarView.setImageDrawable(null);
            // The avatar number is stored as the tag, and the callback compares it with
            // Integer.valueOf(pic), so a bitmap is applied only if the row still expects that
            // avatar number. A row rebound to a guest with the same number still takes the bitmap.
            viewHolder.avatarView.setTag(pic);

            final ProfilesAdapter.ViewHolder finalHolder = viewHolder;

            AccessoryUtilsKt.getAvatarAsync(pic, null, context, 0.3f, 1, null, bitmap -> {
                if (Integer.valueOf(pic).equals(finalHolder.avatarView.getTag())) {
                    return showAvatar(finalHolder, bitmap);
                }
                return null;
            });

            viewHolder.blessingView.setVisibility(View.INVISIBLE);

            // The badge shows only for a rating of exactly 1.
            if (rating == 1) {
                viewHolder.blessingView.setVisibility(View.VISIBLE);
            }
        }

        return rowView;
    }
}
