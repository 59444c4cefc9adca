/*
 * Renders SProfile entries as user rows with name, role badge, online dot, info line, avatar and
 * blessing badge. getView starts each bind by making everything visible; each section then resets
 * and re-decides its own views, and a profile whose user id is "more" finally collapses to a
 * name-only load-more row. The info line combines level, a gender icon and capped karma, colored
 * by level, unless a level-0 profile has a signature, which replaces it. Avatars load
 * asynchronously and are applied only while the row is still bound to the same profile object.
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
import chat.anti.helpers.ExtensionsKt;
import chat.anti.objects.SProfile;
import chat.anti.views.RoundedImageView;

import com.antiland.R;

import java.util.List;

import kotlin.Unit;

public class ProfilesAdapter extends ArrayAdapter<SProfile> {

    protected Context context;
    protected List profiles;
    protected boolean selectable;

    public ProfilesAdapter(Context context, List profiles) {
        super(context, R.layout.users_profiles, profiles);
        this.context = context;
        this.profiles = profiles;
    }

    /**
     * Holder also used by MyGuestsAdapter, which fills only the name, info, avatar, blessing and
     * root views and leaves the rest null.
     */
    public static class ViewHolder {
        TextView nameView;
        TextView modStatusView;
        TextView infoView;
        ImageView avatarView;
        ImageView onlineView;
        RoundedImageView blessingView;
        RelativeLayout rootView;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Sets the bitmap and returns null in place of Kotlin's Unit for the callback.
     */
    private static Unit showAvatar(ViewHolder finalHolder, final Bitmap bitmap) {
        finalHolder.avatarView.setImageBitmap(bitmap);

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        View rowView = convertView;

        if (convertView == null) {

            LayoutInflater inflator = LayoutInflater.from(context);

            rowView = inflator.inflate(R.layout.users_profiles, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.name);
            viewHolder.modStatusView = (TextView) rowView.findViewById(R.id.modstatus);
            viewHolder.infoView = (TextView) rowView.findViewById(R.id.info);

            viewHolder.avatarView = (ImageView) rowView.findViewById(R.id.avatar);

            viewHolder.onlineView = (ImageView) rowView.findViewById(R.id.online);

            viewHolder.blessingView = (RoundedImageView) rowView.findViewById(R.id.blessing);

            viewHolder.rootView = (RelativeLayout) rowView.findViewById(R.id.root);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }


        // Everything is made visible first because a recycled row may have been a load-more row
        // with most views gone; later sections hide what this profile does not need.
        viewHolder.modStatusView.setVisibility(View.VISIBLE);
        viewHolder.nameView.setVisibility(View.VISIBLE);
        viewHolder.infoView.setVisibility(View.VISIBLE);

        viewHolder.avatarView.setVisibility(View.VISIBLE);

        viewHolder.onlineView.setVisibility(View.VISIBLE);

        viewHolder.blessingView.setVisibility(View.VISIBLE);

        SProfile profile = (SProfile) profiles.get(position);

        int textColor = 0;

        String chat = profile.getUserId();

        int mentions = profile.getLevel();
        boolean verified = profile.isFemale();

        int karma = profile.getKarma();
        String topic = profile.getDisplayName();

        int pic = profile.getAvatar();
        int rating = profile.getReports();

        String signature = profile.getSignature();

        // online status: 1 shows an orange dot, 2 a green one
        int online = profile.getAge();

        // Hidden by default; any online value other than 1 or 2, such as 0, leaves the dot
        // invisible.
        viewHolder.onlineView.setImageDrawable(ExtensionsKt.getDrawableCompat(context, R.drawable.button_green_5dp));
        viewHolder.onlineView.setVisibility(View.INVISIBLE);

        switch (online) {
            case 1:
                viewHolder.onlineView.setImageDrawable(ExtensionsKt.getDrawableCompat(context, R.drawable.rounded_5dp_orange));
                viewHolder.onlineView.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewHolder.onlineView.setImageDrawable(ExtensionsKt.getDrawableCompat(context, R.drawable.button_green_5dp));
                viewHolder.onlineView.setVisibility(View.VISIBLE);
                break;
        }

        // Cleared before the role check so a recycled row drops an earlier profile's badge when
        // this profile qualifies for none.
        viewHolder.modStatusView.setVisibility(View.INVISIBLE);
        viewHolder.modStatusView.setText("");

        String role = profile.getPosition();

        // Founder and moderator take priority over the admin badge. The admin flag is read
        // only for other non-null roles, and a null role shows no badge.
        if (role != null) {
            if (role.equals("founder")) {
                viewHolder.modStatusView.setVisibility(View.VISIBLE);
                viewHolder.modStatusView.setText(context.getString(R.string.FOUNDER));
                viewHolder.modStatusView.setTextColor(context.getResources().getColor(R.color.light_green));
            } else if (role.equals("moderator")) {
                viewHolder.modStatusView.setVisibility(View.VISIBLE);
                viewHolder.modStatusView.setText(context.getString(R.string.CHAT_MOD));
                viewHolder.modStatusView.setTextColor(context.getResources().getColor(R.color.orange));
            } else {
                int mod = profile.isAdmin();
                if (mod == 1) {
                    viewHolder.modStatusView.setVisibility(View.VISIBLE);
                    viewHolder.modStatusView.setText(context.getString(R.string.ANTI_MOD));
                    viewHolder.modStatusView.setTextColor(context.getResources().getColor(R.color.magenta));
                }
            }
        }

        String karmaString = karma + "";

        // Shown capped: karma 40 displays "40", while karma of 55 or more displays "55+".
        if (karma >= 55) {
            karmaString = "55+";
        }

        String genderIcon;
        if (verified) {
            genderIcon = "\uD83D\uDC69";
        } else {
            genderIcon = "\uD83D\uDEB9";
        }


        // Later checks overwrite earlier ones, giving level bands of 10000 and up purple, 1000 to
        // 9999 light green, 100 to 999 golden and below 100 red; e.g. level 150 is set light
        // green, then golden, and stops there.
        if (mentions >= 10000) { // rich
            textColor = context.getResources().getColor(R.color.purple);
        }

        if (mentions < 10000) {
            textColor = context.getResources().getColor(R.color.light_green);
        }

        if (mentions < 1000) {
            textColor = context.getResources().getColor(R.color.golden);
        }

        if (mentions < 100) {
            textColor = context.getResources().getColor(R.color.red);
        }

        // Parsed by Html.fromHtml; the whole line then takes the band color through setTextColor.
        String extraInfo = "\u20AD" + mentions + " /" + genderIcon + "/ " + karmaString + "</font>";

        viewHolder.nameView.setText(topic);
        viewHolder.infoView.setText(Html.fromHtml(extraInfo));
        viewHolder.infoView.setTextColor(textColor);

        // A level of exactly 0 with a non-null signature swaps the info line: the display name
        // gains a trailing colon, and the signature shows in light gray in place of the level
        // line.
        if (signature != null && mentions == 0) {
            topic += ":";
            viewHolder.nameView.setText(topic);
            viewHolder.infoView.setText(signature);
            viewHolder.infoView.setTextColor(context.getResources().getColor(R.color.light_gray));
        }

        viewHolder.avatarView.setVisibility(View.VISIBLE);

        // Cleared to transparent so the previous profile's avatar is not shown while the new one
        // loads.
        viewHolder.avatarView.setImageResource(android.R.color.transparent);

        final ViewHolder finalHolder = viewHolder;
        // The tag holds the profile object, and the callback compares by identity, so a bitmap
        // arriving after the row was rebound is dropped.
        finalHolder.avatarView.setTag(profile);

        final List pics = profile.getAccessories();

        AccessoryUtilsKt.getAvatarAsync(pic, pics, context, 0.3f, 1, null, bitmap -> {
            if (finalHolder.avatarView.getTag() != profile) {
                return null;
            }
            return showAvatar(finalHolder, bitmap);
        });

        // The badge shows only when getReports returns exactly 1.
        viewHolder.blessingView.setVisibility(View.INVISIBLE);

        if (rating == 1) {
            viewHolder.blessingView.setVisibility(View.VISIBLE);
        }

        // Applied last so it overrides every earlier visibility choice; only the name view stays,
        // showing the display name.
        if (chat != null && chat.equals("more")) { // load more
            viewHolder.modStatusView.setVisibility(View.GONE);
            viewHolder.infoView.setVisibility(View.GONE);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.onlineView.setVisibility(View.GONE);
            viewHolder.blessingView.setVisibility(View.GONE);
        }

        return rowView;
    }
}
