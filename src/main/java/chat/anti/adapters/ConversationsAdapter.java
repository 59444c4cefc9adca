/*
 * Binds chat dialogues to list rows in one of two layouts, chosen by the view type. Each row shows
 * an avatar or initials, a decrypted and shortened preview of the last message, its time, unread,
 * favourite and pinned markers, and colours that depend on the theme. Both the row count and row
 * lookup read the list held by a ConversationsFilter, which is replaced when a search runs, so
 * getCount and getView index the same list. Selection is stored on each dialogue: setSelectionMode
 * shows checkboxes, and tapping a thumbnail passes the row position to a hosting
 * MainSliderActivity.
 */
package chat.anti.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.activities.MainSliderActivity;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.objects.DateCheckResult;
import chat.anti.objects.SDate;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;
import chat.anti.views.RoundedImageView;

import com.antiland.R;
import com.parse.ParseUser;

import java.util.List;

public class ConversationsAdapter extends ArrayAdapter<SDialogue>
{
    /**
     * Reset on every getView from viewType; true sends colouring down the top chat branch instead
     * of the conversation branch.
     */
    boolean topChatMode = false;

    protected Activity activity;
    /**
     * Fixed at construction; getView turns it into a layout on every bind.
     */
    private final int viewType;
    private LayoutInflater inflater;
    /**
     * Saved theme name, read once in the constructor; a null value falls back to the dark theme
     * string, so the light-theme equals checks in getView always have a value to compare.
     */
    private String theme;
    protected List items;
    private ParseUser currentUser;
    private ConversationsFilter filter;
    /**
     * The same list object as items; the filter receives it both as its source and as the list it
     * shows first.
     */
    private final List originalItems;
    private boolean selectionMode = false;

    /**
     * Caches a row's views so each is looked up once per inflated row. position is the row last
     * bound into this holder, which lets an avatar that arrives late see whether the view has
     * since been reused.
     */
    public static class ViewHolder
    {
        public int position;
        TextView userName, lastMessagePreview, lastMessageTime, unreadIcon, thumbText;
        ImageView thumbnail, thumbBackground, secretIcon, favStar, checkedMark, gradientBackground;
        RoundedImageView blessing;
        RelativeLayout thumbLayout, convRoot;
        CheckBox checkBox;
    }

    public ConversationsAdapter(Activity activity, List items, int viewType)
    {
        super(activity, R.layout.conversation_view, items);
        this.activity = activity;
        this.items = items;
        this.viewType = viewType;
        this.currentUser = Utils.getCurrentUser();
        inflater = LayoutInflater.from(activity);

        theme = PrefsRepository.getInstance().getTheme();
        if(theme == null) theme = activity.getString(R.string.THEME_TOGGLE_DARK);

        originalItems = items;
        filter = new ConversationsFilter(items, originalItems, this);
    }

    /**
     * Acts only when the host is a MainSliderActivity; with any other activity, thumbnail taps do
     * nothing.
     */
    private void selectSliderPage(int position)
    {
        if(activity != null && activity instanceof MainSliderActivity)
        {
            ((MainSliderActivity)activity).applyFragmentFilter(position);
        }
    }

    /**
     * Returns the list currently shown, which after a search is the matching subset and not the
     * full items.
     */
    public List getFilteredDialogues()
    {
        return filter.getFiltered();
    }

    public void setCurrentUser(ParseUser currentUser)
    {
        this.currentUser = currentUser;
    }

    /**
     * Counts the filter's list rather than items, so it matches the indices getView reads; it is 0
     * when the filter or its list is null.
     */
    @Override
    public int getCount()
    {
        return filter != null && filter.getFiltered() != null ? filter.getFiltered().size() : 0;
    }

    /**
     * A new filter is built only when none exists; otherwise the current one is returned along
     * with its last results.
     */
    @Override
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new ConversationsFilter(items, originalItems, this);
        }

        return filter;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {

        ViewHolder holder;

        int layout = 0;

        // viewType 346 gives the conversation layout with topChatMode false, and 345 gives the top
        // chat layout with it true; any other value leaves layout at 0.
        if(this.viewType == 346) { topChatMode = false; layout = R.layout.conversation_view; }
        if(this.viewType == 345) { topChatMode = true; layout = R.layout.top_chat_view; }


        // A new row is inflated and its views are cached in a ViewHolder stored as the tag; a
        // reused row takes its holder from the tag and only updates position.
        if (view == null)
        {
            view = inflater.inflate(layout, null);

            holder = new ViewHolder();
            holder.position = position;
            holder.lastMessagePreview = (TextView) view.findViewById(R.id.lastMessagePreview);
            holder.lastMessageTime = (TextView) view.findViewById(R.id.lastMessageTime);
            holder.userName = (TextView) view.findViewById(R.id.conversationUser);
            holder.thumbText = (TextView) view.findViewById(R.id.thumb_text);
            holder.unreadIcon = (TextView) view.findViewById(R.id.unreadMessagesIcon);
            holder.convRoot = (RelativeLayout) view.findViewById(R.id.conv_view_root);
            holder.thumbLayout = (RelativeLayout) view.findViewById(R.id.thumb_layout);
            holder.thumbnail = (ImageView) view.findViewById(R.id.conversationThumb);
            holder.thumbBackground = (ImageView) view.findViewById(R.id.thumbBG);
            holder.secretIcon = (ImageView) view.findViewById(R.id.secret_icon);
            holder.favStar = (ImageView) view.findViewById(R.id.fav_star);
            holder.checkedMark = (ImageView) view.findViewById(R.id.checked_mark);
            holder.blessing = (RoundedImageView) view.findViewById(R.id.blessing);
            holder.gradientBackground = (ImageView) view.findViewById(R.id.gradientBackGround);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
            holder.position = position;
        }

        SDialogue dialogue = ((SDialogue)filter.getFiltered().get(position));
        final boolean selected = dialogue.isSelected();

        String message = dialogue.getLastMessage();
        if (message != null)
        {
            // Each run of tabs and line breaks becomes one space, so "a\n\nb" becomes "a b" and
            // the preview stays on one line.
            message = message.replaceAll("[\\t\\n\\r]+", " ");
        }

        String userId = dialogue.getDialogueId();
        // A null dialogue id becomes empty, which makes both placeholder checks below false.
        if (userId == null) userId = "";

        // Placeholder rows are marked by a dialogue id that contains one of two localized strings.
        // They get a longer preview, a fixed thumbnail, no time, no unread icon, no thumbnail taps
        // and no checkbox.
        final boolean isSpecial = (userId.contains(activity.getString(R.string.FIND_MORE_CHATS)) || userId.contains(activity.getString(R.string.START_A_CHAT)));

        // Only rows with private 1 can show an avatar and the blessing marker; all other rows show
        // initials.
        final boolean canBless = dialogue.getPrivate() == 1;
        dialogue.getPublic();

        final String group = dialogue.getFounderId();
        final String authorChatId = dialogue.getGuestId();
        final String authorId = dialogue.getFounderName();
        final String displayName = dialogue.getDisplayName();

        if (currentUser == null) currentUser = Utils.getCurrentUser();
        String currentUserId = currentUser != null ? currentUser.getObjectId() : "";

        int topPosterRank = dialogue.getSpGuest();
        int group_owner_rank = dialogue.getSpFounder();

        // highlight holds in three cases. With current user "u1": guest id "u1" with founder rank
        // 1 passes the first test; founder id "u1" with guest rank 1 passes the second; both ranks
        // at 1 pass for any user.
        boolean highlight = (authorChatId != null && authorChatId.equals(currentUserId) && group_owner_rank == 1);
        highlight = highlight || (group != null && group.equals(currentUserId) && topPosterRank == 1);
        highlight = highlight || (group_owner_rank == 1 && topPosterRank == 1);

        // Every visibility touched below is reset first, because a reused row keeps whatever the
        // previous dialogue left on it.
        if (holder.blessing != null) holder.blessing.setVisibility(View.INVISIBLE);

        holder.lastMessageTime.setVisibility(View.VISIBLE);

        holder.thumbLayout.setVisibility(View.VISIBLE);
        holder.thumbBackground.setVisibility(View.GONE);
        holder.thumbText.setVisibility(View.GONE);
        int noPhotoBGColor = Utils.getColorForText(dialogue.getDialogueId(), activity);
        // mutate gives this row its own drawable state, so setting the colour does not recolour
        // other rows that share the background resource; the colour is derived from the dialogue
        // id.
        GradientDrawable drawable = (GradientDrawable) holder.thumbBackground.getDrawable().mutate();
        drawable.setColor(noPhotoBGColor);

        if (canBless)
        {
            holder.thumbnail.setVisibility(View.VISIBLE);

            // ownerAvatar survives only when authorChatId is the current user. avatar survives
            // only when group is the current user and otherwise falls back to ownerAvatar.
            // Example: founderAvatar 7 and guestAvatar 4 with only authorChatId matching gives 7. With
            // neither matching the result is 0, which shows initials.
            int ownerAvatar = dialogue.getFounderAvatar();
            int avatar = dialogue.getGuestAvatar();
            if (authorChatId == null || !authorChatId.equals(currentUserId))
            {
                ownerAvatar = 0;
            }

            if (group == null || !group.equals(currentUserId))
            {
                avatar = ownerAvatar;
            }

            if (avatar == 0)
            {
                try
                {
                    holder.thumbBackground.setVisibility(View.VISIBLE);
                    holder.thumbText.setVisibility(View.VISIBLE);
                    holder.thumbnail.setVisibility(View.INVISIBLE);

                    // The initials are the leading symbol of the chat title. Any exception is only
                    // logged, which leaves the initials views visible.
                    String groupString = Utils.getChatTitle(group, authorId, true, displayName, currentUserId);
                    groupString = Utils.extractLeadingSymbol(groupString);
                    holder.thumbText.setText(groupString);
                    holder.thumbText.setGravity(Gravity.CENTER);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // The emoticon list is taken from the same side as the chosen avatar: guestAccs when
                // group is the current user, history otherwise.
                List emoticons = group != null && group.equals(currentUserId) ? dialogue.getGuestAccs() : dialogue.getHistory();
                AccessoryUtilsKt.getAvatarAsync(avatar, emoticons, activity, 0.3F, 0, null, avatarBitmap ->
                {
                    // The bitmap is dropped if this holder was rebound to another position while
                    // the avatar loaded.
                    if (holder.position == position) holder.thumbnail.setImageBitmap(avatarBitmap);
                    return null;
                });
            }

            if(holder.blessing != null)
            {
                if (highlight)
                {
                    holder.blessing.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.blessing.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // Rows that are not private show the leading symbol of the display name.
            try
            {
                holder.thumbBackground.setVisibility(View.VISIBLE);
                holder.thumbText.setVisibility(View.VISIBLE);
                holder.thumbnail.setVisibility(View.INVISIBLE);
                String displayNameNoEmoji = Utils.extractLeadingSymbol(displayName);
                holder.thumbText.setText(displayNameNoEmoji);
                holder.thumbText.setGravity(Gravity.CENTER);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        // Placeholder rows replace any thumbnail chosen above with a fixed symbol.
        if (userId.contains(activity.getString(R.string.FIND_MORE_CHATS)))
        {
            holder.thumbBackground.setVisibility(View.VISIBLE);
            holder.thumbText.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.INVISIBLE);
            holder.thumbText.setText("\uD83D\uDC65");
        }
        else if (userId.contains(activity.getString(R.string.START_A_CHAT)))
        {
            holder.thumbBackground.setVisibility(View.VISIBLE);
            holder.thumbText.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.INVISIBLE);
            holder.thumbText.setText("\uD83C\uDFB2");
        }

        // A preview longer than truncate + 1 characters is cut to truncate characters plus "...".
        // With 20, a 22-character message shows 20 characters and the dots, while a 21-character
        // message is shown whole.
        int truncate = 20;

        if(isSpecial) truncate = 50;

        // The message is decrypted with the dialogue id before the length test, so truncation
        // counts readable characters.
        String decrypted = KUtilsKt.decryptIfEncrypted(message, userId);

        // The photo, video and sticker labels are checked after the cut, which still matches
        // because each tag prefix is shorter than 20 characters.
        if (decrypted.length() > truncate + 1) decrypted = decrypted.substring(0, truncate) + "...";

        //replace photo message with a label
        if (decrypted.startsWith("[photo]")) decrypted = "New Photo";

        //replace video message with a label
        if (decrypted.startsWith("[video]")) decrypted = "New Video";

        //replace sticker message with a label
        if (decrypted.startsWith("[sticker=")) decrypted = "New Sticker";

        SpannableString span = Utils.toSpannable(decrypted);

        holder.lastMessagePreview.setText(span);

        String lastMessageTime;

        // The Date getters return local time in the default time zone; hour and minute are zero
        // padded, so 9:05 shows as "09:05".
        int messageHour = dialogue.getUpdatedAt().getHours();
        int messageMinutes = dialogue.getUpdatedAt().getMinutes();

        String strMessageHour = messageHour < 10 ? "0" + messageHour : String.valueOf(messageHour);
        String strMessageMinutes = messageMinutes < 10 ? "0" + messageMinutes : String.valueOf(messageMinutes);

        // A message from today shows the time; older ones show the day of the month, a space, then
        // the short month name from SDate.
        if (SDate.checkDate(dialogue.getUpdatedAt()) == DateCheckResult.TODAY)
        {
            lastMessageTime = strMessageHour + ":" + strMessageMinutes;
        }
        else
        {
            int month = dialogue.getUpdatedAt().getMonth();
            String tmpMonth = SDate.getShortMonth(month);
            int date = dialogue.getUpdatedAt().getDate();
            lastMessageTime = date + " " + tmpMonth;
        }

        holder.lastMessageTime.setText(lastMessageTime);

        // isRead 0 marks the row unread. Selection mode can still hide the icon further
        // down.
        if (dialogue.getIsRead() == 0)
        {
            if (!isSpecial)
            {
                holder.unreadIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.unreadIcon.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            holder.unreadIcon.setVisibility(View.INVISIBLE);
        }

        // The title gets the same dialogue-id decryption as the preview and then has its leading
        // symbols trimmed.
        String name = Utils.getChatTitle(group, authorId, canBless, displayName, currentUserId);
        name = KUtilsKt.decryptIfEncrypted(name, userId);
        name = KUtilsKt.trimLeadingSymbols(name);

        holder.userName.setText(name);

        if(isSpecial) holder.lastMessageTime.setVisibility(View.INVISIBLE);
        else holder.lastMessageTime.setVisibility(View.VISIBLE);

        //THEMING COLORS
        if(!topChatMode)
        {
            // Conversation layout: the gradient is cleared first, so only the plain branch below
            // can set the super-message background.
            holder.gradientBackground.setImageDrawable(null);
            // Highlighted rows get an orange bold name, a yellow preview and a red unread icon;
            // the light theme keeps these colours but drops the bold.
            if (highlight)
            {
                holder.userName.setTextColor(activity.getResources().getColor(R.color.orange));
                holder.userName.setTypeface(null, Typeface.BOLD);

                holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.yellow));

                holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon_red);

                //unbold username for lightmode
                if(theme.equals(activity.getString(R.string.THEME_TOGGLE_LIGHT)))
                    holder.userName.setTypeface(null, Typeface.NORMAL);
            }
            else
            {
                // Unfiltered rows get a red name; in the light theme the preview becomes dark
                // gray.
                if (dialogue.isUnfiltered())
                {
                    holder.userName.setTextColor(activity.getResources().getColor(R.color.red));
                    holder.userName.setTypeface(null, Typeface.NORMAL);

                    holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.gray));

                    holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);

                    //unbold username and darken lastmessage for lightmode
                    if(theme.equals(activity.getString(R.string.THEME_TOGGLE_LIGHT)))
                    {
                        holder.userName.setTypeface(null, Typeface.NORMAL);
                        holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                        holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);
                    }
                }
                else
                {
                    // Plain rows are white on gray in the dark theme and black on dark gray in the
                    // light theme.
                    holder.userName.setTextColor(activity.getResources().getColor(R.color.white));
                    holder.userName.setTypeface(null, Typeface.NORMAL);

                    holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.gray));

                    holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);

                    if(dialogue.getLastMessageIsSuper())
                    {
                        holder.gradientBackground.setImageDrawable(activity.getResources().getDrawable(R.drawable.super_message_bg));
                    }
                    else
                    {
                        holder.gradientBackground.setImageDrawable(null);
                    }

                    //unbold username, darken lastmessage and darken username for lightmode
                    if(theme.equals(activity.getString(R.string.THEME_TOGGLE_LIGHT)))
                    {
                        holder.userName.setTextColor(activity.getResources().getColor(R.color.black));
                        holder.userName.setTypeface(null, Typeface.NORMAL);
                        holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                        holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);
                    }
                }
            }

            // The star is reset on every bind and shown only for favourite 1.
            holder.favStar.setVisibility(View.INVISIBLE);



            if(dialogue.getFavourite() == 1)
            {
                holder.favStar.setVisibility(View.VISIBLE);
            }

            // Pinned rows show the secret icon; other rows hide it with GONE, so it takes no
            // space.
            if(dialogue.isPinned())
            {
                holder.secretIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.secretIcon.setVisibility(View.GONE);
            }

            if(!isSpecial)
            {
                holder.thumbLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        selectSliderPage(position);
                    }
                });

                holder.checkedMark.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        selectSliderPage(position);
                    }
                });

                // The row background also records what the row currently shows: non-null means the
                // checkmark is in place. An animation runs only when that record differs from the
                // dialogue's selected flag, so rebinding a row that is already in the right state
                // does not replay it.
                boolean convRootNotHidden = holder.convRoot.getBackground() != null;

                if(!convRootNotHidden && selected)
                {
                    dialogue.setBlocked(true);
                    animateSwap(holder.thumbLayout, holder.checkedMark);
                    holder.convRoot.setBackgroundColor(activity.getResources().getColor(R.color.dark_gray));
                }
                else if(convRootNotHidden && !selected)
                {
                    dialogue.setBlocked(true);
                    animateSwap(holder.checkedMark, holder.thumbLayout);
                    holder.convRoot.setBackground(null);
                }
            }
            else
            {
                // Placeholder rows take no thumbnail taps, and a reused view left in the selected
                // look is switched back to the thumbnail.
                holder.thumbLayout.setOnClickListener(null);
                holder.checkedMark.setOnClickListener(null);
                if(holder.convRoot.getBackground() != null)
                {
                    animateSwap(holder.checkedMark, holder.thumbLayout);
                    holder.convRoot.setBackground(null);
                }
            }
        }
        else
        {
            // Top chat layout: unfiltered rows get a bold red name. Other rows get a bold purple
            // or magenta name, depending on the theme reported by ExtensionsKt, not the saved
            // theme string.
            if (dialogue.isUnfiltered())
            {
                //highlight unfiltered top chats
                holder.userName.setTextColor(activity.getResources().getColor(R.color.red));
                holder.userName.setTypeface(null, Typeface.BOLD);

                holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.dark_gray));

                holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);
            }
            else
            {
                //check theme
                boolean isDark = ExtensionsKt.isDarkTheme();

                //highlight top chat positions
                if(!isDark) holder.userName.setTextColor(activity.getResources().getColor(R.color.dark_purple));
                else holder.userName.setTextColor(activity.getResources().getColor(R.color.anti_magenta));

                holder.userName.setTypeface(null, Typeface.BOLD);

                if(!isDark) holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                else holder.lastMessagePreview.setTextColor(activity.getResources().getColor(R.color.gray));

                holder.unreadIcon.setBackgroundResource(R.drawable.unread_message_icon);
            }
        }

        //selection box
        if(holder.checkBox != null)
        {
            // Rows whose layout has no checkbox skip this. In selection mode the checkbox takes
            // the place of the time and the unread icon, which are hidden here after the earlier
            // code made them visible.
            holder.checkBox.setVisibility(View.GONE);
            if(!isSpecial && selectionMode)
            {
                holder.checkBox.setVisibility(View.VISIBLE);

                holder.lastMessageTime.setVisibility(View.INVISIBLE);
                holder.unreadIcon.setVisibility(View.INVISIBLE);

                holder.checkBox.setChecked(selected);
            }
        }

        return view;
    }

    /**
     * swapViewIn is made visible and snapped to zero width at once. swapViewOut then shrinks over
     * 100 ms, and swapViewIn grows back over 100 ms after a 100 ms delay, so the two never show at
     * full width together. swapViewOut stays visible at zero scale rather than being hidden.
     */
    private void animateSwap(final View swapViewOut, final View swapViewIn)
    {
        swapViewIn.setVisibility(View.VISIBLE);

        int time1 = 0;
        ObjectAnimator foreground1 = ObjectAnimator.ofFloat(swapViewIn,"scaleX", 1f, 0f);
        foreground1.setInterpolator(new DecelerateInterpolator());
        foreground1.setDuration(time1);
        foreground1.start();

        int time2 = 100;
        ObjectAnimator foreground2 = ObjectAnimator.ofFloat(swapViewOut,"scaleX", 1f, 0f);
        foreground2.setInterpolator(new DecelerateInterpolator());
        foreground2.setDuration(time2);
        foreground2.start();

        int time3 = 100;
        ObjectAnimator foreground3 = ObjectAnimator.ofFloat(swapViewIn,"scaleX", 0f, 1f);
        foreground3.setInterpolator(new AccelerateDecelerateInterpolator());
        foreground3.setDuration(time3);
        foreground3.setStartDelay(time3);
        foreground3.start();
    }

    /**
     * Only stores the flag; rows already on screen change only after the list is refreshed, for
     * example with notifyDataSetChanged.
     */
    public void setSelectionMode(boolean selectionMode)
    {
        this.selectionMode = selectionMode;
    }


}
