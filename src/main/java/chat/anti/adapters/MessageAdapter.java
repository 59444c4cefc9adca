/*
 * Binds chat messages to list rows, one row per message, using either the current user's side or
 * another sender's side of the same inflated layout. getView resets a recycled row, then renders
 * text, photo, video thumbnail, sticker or gift image, the like counter, avatar, delivery status
 * and bubble color. Several fields hold the views of the row being bound, so helpers such as
 * fetchPhoto and setVideoThumbnail must run after getView has pointed those fields at that row.
 * Photo bytes come from the message itself or from a MediaFetcher that reports back through
 * onPhotoFetched, and pendingDownloads allows one fetch per message id. Likes go through the
 * messageAction consumer, and row clicks go to the ClickHandler.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import chat.anti.MainApplication;
import chat.anti.apiv2.common.ServerExceptionResponse;
import chat.anti.asynctasks.MediaDecoder;
import chat.anti.asynctasks.MediaFetcher;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.helpers.assets.StickerImageItem;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.DateCheckResult;
import chat.anti.objects.Message;
import chat.anti.objects.MessageColor;
import chat.anti.objects.SDate;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import kotlin.Unit;

public class MessageAdapter extends ArrayAdapter<Message> {
    protected Context context;
    /**
     * The same list object handed to the ArrayAdapter constructor; getCount, getView and the click
     * listeners read it, and setMessage writes into it.
     */
    protected List messages;
    private final LayoutInflater inflater;
    /**
     * Palette loaded once in the constructor and indexed by a message's color number in
     * pickMessageColor.
     */
    private final List colors;
    private final DBHelper dbHelper;
    private final Activity activity;
    private final ClickHandler clickHandler;
    private final boolean readOnly;
    /**
     * Read from preferences once at construction, so a later change to the preference only takes
     * effect in a new adapter.
     */
    private final boolean photoAllowed;
    /**
     * Message ids whose photo fetch is still running; getView adds an id before fetching and
     * onPhotoFetched removes it.
     */
    private final List pendingDownloads;
    /**
     * This field and the view fields below it are overwritten on every getView call to point at
     * the current row's views for the chosen side; helpers read them instead of taking parameters.
     */
    private RelativeLayout photoLayout;
    private ProgressBar progressBar;
    private ImageView photoImage;
    private ImageView openPhotoImage;
    private TextView openPhotoText;
    private TextView messageText;
    /**
     * Chooses between message_layout_allinone and message_layout_r, and between drawable coloring
     * and a background tint for the bubble.
     */
    private boolean rightSide;
    /**
     * Receives the message and a CustomCallback when the user likes a message; set only in the
     * constructor.
     */
    private BiConsumer messageAction;
    private RelativeLayout stickerLayout;
    private ImageView stickerImage;
    /**
     * May be null, in which case getView binds nothing beyond the click listeners; the like click
     * listener replaces it with a fresh value.
     */
    private ParseUser currentUser;
    /**
     * Sender ids whose photos may be shown while loveHidden and photoAllowed are both on; replaced
     * from the database after the allow button is pressed.
     */
    private List likedUserIds;
    private boolean loveHidden;
    /**
     * Called at the end of every getView call that binds the last position, so it must be
     * non-null.
     */
    private OnInflateCallback inflateCallback;

    public interface OnInflateCallback {
        void onInflated();
    }

    public interface ClickHandler {
        /**
         * p is the adapter position of the clicked row.
         */
        void onRootClick(int p);
        /**
         * isText comes from Utils.isTextMessage applied to the message text at click time.
         */
        void onContentClick(View v, int p, boolean isText);
    }

    /**
     * One row holds both view sets: own* fields belong to the current user's side and the
     * unprefixed ones to other senders. getView hides the set it does not use. position is
     * rewritten on every bind so that async work can tell whether the row was recycled.
     */
    public static class ViewHolder {
        public int position;
        RelativeLayout allowLayout;
        TextView photoBlocked;
        LinearLayout ownLayout;
        RelativeLayout stickerLayout;
        ImageView sticker;
        RelativeLayout ownStickerLayout;
        ImageView ownSticker;
        Button allowButton;
        ImageView openPhotoImage;
        TextView openPhotoText;
        ConstraintLayout messageRoot;
        FrameLayout messageContent;
        FrameLayout ownMessageContent;
        TextView userMessage;
        ImageView photo;
        ImageView avatar;
        ImageView avatarBlessing;
        TextView lastMessageTime;
        ProgressBar progress;
        RelativeLayout photoLayout;

        TextView ownUserMessage;
        ImageView ownPhoto;
        ImageView ownAvatar;
        ImageView ownAvatarBlessing;
        ProgressBar ownProgress;
        RelativeLayout ownPhotoLayout;
        LinearLayout ownLoveLayout;
        TextView ownLoveCount;
        ImageView ownLoveIcon;
        LinearLayout loveLayout;
        TextView loveCount;
        ImageView loveIcon;
        TextView deliveryStatus;
        ImageView giftImage;
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it show on the next
     * notifyDataSetChanged.
     */
    public List getMessages() {
        return messages;
    }

    /**
     * Reads the photoImage field, so it only works after getView has assigned that field for the
     * row. The longer side of the thumbnail is sized to densityDpi. For example, a 400x300 bitmap
     * at dpi 480 gives 480*400/300 = 640 > 480, so the width becomes 480 and the height
     * 480*300/400 = 360.
     */
    private void setVideoThumbnail() {
        Context ctx = this.context;
        Bitmap originalBitmap = BitmapUtilsKt.loadRawBitmap("video_thumb", ctx, 0.25f);
        if (originalBitmap != null) {
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();

            int dpi = this.context.getResources().getDisplayMetrics().densityDpi;
            int newWidth = dpi * width / height;
            int newHeight = dpi;
            if (newWidth > dpi) {
                newWidth = dpi;
                newHeight = dpi * height / width;
            }

            // Integer division; a 400-pixel-wide thumbnail gives 40, which is passed on to
            // Utils.scaleBitmap.
            int resizeFactor = width / 10;
            Bitmap bitmap = Utils.scaleBitmap(originalBitmap, resizeFactor);
            this.photoImage.getLayoutParams().width = newWidth;
            this.photoImage.getLayoutParams().height = newHeight;

            photoImage.setImageBitmap(bitmap);
        }
    }

    /**
     * The layout passed to super is not used for inflation, because getView inflates its own
     * layout. The current user, the photo preference, the color palette and the DBHelper are all
     * captured here once.
     */
    public MessageAdapter(Context context, List modelList, Activity activity, boolean readOnly, List likedUserIds, boolean rightSide, ClickHandler clickHandler, OnInflateCallback inflateCallback, BiConsumer messageAction) {
        super(context, R.layout.message_layout_allinone, modelList);
        this.context = context;
        this.messages = modelList;
        this.activity = activity;
        this.currentUser = Utils.getCurrentUser();
        this.readOnly = readOnly;
        this.likedUserIds = likedUserIds;
        this.clickHandler = clickHandler;
        this.rightSide = rightSide;
        this.messageAction = messageAction;

        photoAllowed = PrefsRepository.getInstance().isPhotoAllowed();

        colors = Utils.loadMessageColors(context);
        pendingDownloads = new ArrayList();

        inflater = LayoutInflater.from(context);

        dbHelper = DBHelper.getInstance(context);

        loveHidden = false;

        this.inflateCallback = inflateCallback;
    }

    /**
     * These static accessors give the anonymous listener classes in getView access to private
     * fields and methods.
     */
    static Activity getActivity(MessageAdapter messageAdapter) {
        return messageAdapter.activity;
    }

    static ClickHandler getClickHandler(MessageAdapter messageAdapter) {
        return messageAdapter.clickHandler;
    }

    static ParseUser getCurrentUser(MessageAdapter messageAdapter) {
        return messageAdapter.currentUser;
    }

    static DBHelper getDbHelper(MessageAdapter messageAdapter) {
        return messageAdapter.dbHelper;
    }

    static boolean isLoveHidden(MessageAdapter messageAdapter) {
        return messageAdapter.loveHidden;
    }

    static void setLikedUserIds(MessageAdapter messageAdapter, List likedUserIds) {
        messageAdapter.likedUserIds = likedUserIds;
    }

    static void setCurrentUser(MessageAdapter messageAdapter, ParseUser parseUser) {
        messageAdapter.currentUser = parseUser;
    }

    /**
     * Forwards to messageAction through dispatchToConsumer; the activity argument is not passed to
     * the consumer.
     */
    static void acceptMessage(MessageAdapter messageAdapter, Activity activity, Message message, CustomCallback customCallback) {
        messageAdapter.dispatchToConsumer(activity, message, customCallback);
    }

    /**
     * Posts a UI task that, for a model whose raw text starts with "[photo]", shows an "open
     * photo" hint. This happens only when loveHidden is on, the sender equals userId and the
     * holder still shows this position. Then it starts a MediaDecoder with the holder and position
     * so the decoder can check the same thing.
     */
    private void decodeAndShowPhoto(final byte[] data,
                                    final ImageView view,
                                    final Message msg,
                                    final String userId, final ProgressBar progressBar, ViewHolder holder, int position) {

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = msg.getText();
                if (text.startsWith("[photo]")) {
                    String messageUserId = msg.getSenderId();
                    if (isLoveHidden(MessageAdapter.this) && messageUserId != null && messageUserId.equals(userId)
                            && holder.position == position) {
                        String locale = KUtilsKt.getLocaleCode();
                        // Only the ru and en locales get the text hint; every other locale gets
                        // the image hint.
                        if (locale.equals("ru") || locale.equals("en")) {
                            holder.openPhotoText.setVisibility(View.VISIBLE);
                        } else {
                            holder.openPhotoImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        MediaDecoder task = new MediaDecoder(2, view, msg, data, this.context);
        task.setProgressBar(progressBar);
        task.setHolder(holder, position);
        task.execute();
    }

    /**
     * Uses the progressBar field, so it must be called while getView is binding this row; the
     * fetcher gets this adapter and reports through onPhotoFetched.
     */
    private void fetchPhoto(ImageView imageView, Message message, ViewHolder holder, int position) {
        MediaFetcher fetcher = new MediaFetcher(imageView, message, this.context, this);
        fetcher.setProgressBar(this.progressBar);
        fetcher.setHolder(holder, position);
        fetcher.execute();
    }

    /**
     * The string is wrapped in a StickerImageItem and the shared asset repository loads it into
     * the view.
     */
    private void loadSticker(String base64, ImageView imageView) {
        StickerImageItem imageItem = new StickerImageItem(base64);
        MainApplication.assetRepository.loadInto(imageItem, imageView);
    }

    /**
     * A hex color on the message wins. Otherwise the message's color number picks a palette entry.
     * A number of 0 means no choice, and on the current user's own message it falls back to the
     * user's "color" field. The palette entry is used only when the number is nonzero, below the
     * palette size, and the message is not own with blue messages enabled. For example, color 3
     * from another sender with a 10-entry palette gives colors[3], while the same color on an own
     * message with blue messages enabled keeps Utils.getMessageColor.
     */
    private int pickMessageColor(Message message, String userId) {
        if (message.getHexColor() != null) {
            return Color.parseColor(message.getHexColor());
        }

        int position = message.getColor();

        if (position == 0 && userId.equals(this.currentUser.getObjectId())) {
            position = this.currentUser.getInt("color");
        }

        int defaultColor = Utils.getMessageColor(this.context, message);
        int bubbleColor = defaultColor;

        boolean blueMessages = Utils.isBlueMessagesEnabled(this.currentUser);

        if (position != 0
                && position < this.colors.size()
                && (!userId.equals(this.currentUser.getObjectId()) || !blueMessages)
        ) {

            bubbleColor = Color.parseColor(((MessageColor)this.colors.get(position)).getColorName());
        }

        return bubbleColor;
    }

    /**
     * Returns null as the Kotlin Unit result of the callback; a null bitmap leaves whatever image
     * the view already has.
     */
    private static Unit setBitmapOnView(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return null;
    }

    private static Unit setBitmapOnImage(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return null;
    }

    /**
     * Hands the message and callback to the consumer given in the constructor.
     */
    private void dispatchToConsumer(Activity activity, Message message, CustomCallback customCallback) {
        messageAction.accept(message, customCallback);
    }

    /**
     * The blessing view is shown exactly when hasKB is true and itemId is not 2002.
     */
    private void loadAccessory(ImageView localAvatarView, ImageView localBlessingView, int itemId, List replies, boolean hasKB, String senderId) {
        boolean blessingVisible = hasKB;
        if (itemId == 2002) {
            blessingVisible = false;
        }

        // findAvatar searches the adapter's message list for this sender and returns null when
        // nothing is found.
        Integer senderPosition = ExtensionsKt.findAvatar(this.messages, senderId);
        // A recycled row may be bound again before its avatar arrives: only the latest bind draws.
        localAvatarView.setTag(senderId);

        // With itemId 2002 or no match, the message's own item id is passed; otherwise the value
        // found for the sender replaces it.
        if (itemId == 2002 || senderPosition == null) {
            AccessoryUtilsKt.getAvatarAsync(itemId, replies, this.context, 0.3f, 0, null, bitmap -> localAvatarView.getTag() == senderId ? setBitmapOnImage(localAvatarView, bitmap) : null);
        } else {
            AccessoryUtilsKt.getAvatarAsync(senderPosition, replies, this.context, 0.3f, 0, null, bitmap -> localAvatarView.getTag() == senderId ? setBitmapOnView(localAvatarView, bitmap) : null);
        }

        if (blessingVisible) {
            localBlessingView.setVisibility(View.VISIBLE);
        } else {
            localBlessingView.setVisibility(View.GONE);
        }
    }

    /**
     * The bytes are decoded as 160-dpi content scaled to the screen density, and the view is sized
     * to three fifths of the result. For example, a 100x100 image at dpi 480 decodes to 300x300,
     * and the layout becomes 300/5*3 = 180 on each side.
     */
    private void showScaledPhoto(byte[] data, int dpi, ImageView giftImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = 160;
        options.inTargetDensity = dpi;
        options.inScaled = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int h = bitmap.getHeight();
        int w = bitmap.getWidth();

        giftImage.setVisibility(View.VISIBLE);
        giftImage.setImageBitmap(bitmap);

        giftImage.getLayoutParams().height = h / 5 * 3;
        giftImage.getLayoutParams().width = w / 5 * 3;
    }

    /**
     * Counts the backing list directly rather than through ArrayAdapter's own count.
     */
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the last row shows the time and delivery status, and only it triggers
        // inflateCallback at the end.
        final boolean lastItem = position == (this.messages.size() - 1);
        final ViewHolder holder;

        Message messageModel = (Message)this.messages.get(position);
        // username holds the message id; it is passed to fetchMessageLovers from the love layout
        // listeners.
        final String username = messageModel.getMessageId();
        String userId = messageModel.getSenderId();

        // Views found in either layout are dereferenced without null checks below, so both layouts
        // must contain these ids; photoBlocked is the one view checked for null.
        int layoutResource = (!this.rightSide) ? R.layout.message_layout_allinone : R.layout.message_layout_r;

        View theConvertView;
        // A new row is inflated without a parent, and each child is cached in a ViewHolder stored
        // as the view's tag, so recycled rows skip the lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            theConvertView = this.inflater.inflate(layoutResource, null);

            holder.messageRoot = (ConstraintLayout)theConvertView.findViewById(R.id.messageRoot);
            holder.messageContent = (FrameLayout)theConvertView.findViewById(R.id.messageContent);
            holder.photoLayout = (RelativeLayout)theConvertView.findViewById(R.id.photoLayout);
            // The progress bar and photo are looked up inside photoLayout, not in the whole row.
            holder.progress = (ProgressBar)holder.photoLayout.findViewById(R.id.progress);
            holder.photo = (ImageView)holder.photoLayout.findViewById(R.id.photo);
            holder.userMessage = (TextView)theConvertView.findViewById(R.id.userMessage);
            holder.avatar = (ImageView)theConvertView.findViewById(R.id.avatar);
            holder.avatarBlessing = (ImageView)theConvertView.findViewById(R.id.avatarBlessing);
            holder.lastMessageTime = (TextView)theConvertView.findViewById(R.id.lastMessageTime);

            holder.ownMessageContent = (FrameLayout)theConvertView.findViewById(R.id.ownMessageContent);
            holder.ownPhotoLayout = (RelativeLayout)theConvertView.findViewById(R.id.ownPhotoLayout);
            holder.ownProgress = (ProgressBar)holder.ownPhotoLayout.findViewById(R.id.ownProgress);
            holder.ownPhoto = (ImageView)holder.ownPhotoLayout.findViewById(R.id.ownPhoto);
            holder.ownUserMessage = (TextView)theConvertView.findViewById(R.id.ownUserMessage);
            holder.ownAvatar = (ImageView)theConvertView.findViewById(R.id.ownAvatar);
            holder.ownAvatarBlessing = (ImageView)theConvertView.findViewById(R.id.ownAvatarBlessing);
            holder.deliveryStatus = (TextView)theConvertView.findViewById(R.id.deliverystatus);
            holder.giftImage = (ImageView)theConvertView.findViewById(R.id.giftImage);

            holder.openPhotoImage = (ImageView)theConvertView.findViewById(R.id.open_photo_image);
            holder.openPhotoText = (TextView)theConvertView.findViewById(R.id.open_photo_text);

            holder.allowLayout = (RelativeLayout)theConvertView.findViewById(R.id.photo_allowed_layout);
            holder.allowButton = (Button)theConvertView.findViewById(R.id.allow_button);
            holder.photoBlocked = (TextView)theConvertView.findViewById(R.id.photo_blocked);

            holder.ownLoveLayout = (LinearLayout)theConvertView.findViewById(R.id.ownLoveLayout);
            holder.ownLoveCount = (TextView)theConvertView.findViewById(R.id.ownLoveCount);
            holder.ownLoveIcon = (ImageView)theConvertView.findViewById(R.id.ownLoveIcon);
            holder.loveLayout = (LinearLayout)theConvertView.findViewById(R.id.loveLayout);
            holder.loveCount = (TextView)theConvertView.findViewById(R.id.loveCount);
            holder.loveIcon = (ImageView)theConvertView.findViewById(R.id.loveIcon);

            holder.ownStickerLayout = (RelativeLayout)theConvertView.findViewById(R.id.ownStickerLayout);
            holder.ownSticker = (ImageView)theConvertView.findViewById(R.id.ownSticker);
            holder.stickerLayout = (RelativeLayout)theConvertView.findViewById(R.id.stickerLayout);
            holder.sticker = (ImageView)theConvertView.findViewById(R.id.sticker);

            holder.position = position;

            theConvertView.setTag(holder);

        } else {
            theConvertView = convertView;

            holder = (ViewHolder)convertView.getTag();
            // Rebinding a recycled view moves its holder to the new position, so tasks started for
            // the old position can see that the row changed.
            holder.position = position;
        }

        // Listeners are set again on every bind because the holder is reused; each one captures
        // this bind's position.
        holder.messageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickHandler clickHandler = getClickHandler(MessageAdapter.this);
                clickHandler.onRootClick(position);
            }
        });

        holder.messageContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is looked up at click time, so the click reflects the list's content
                // when it happens.
                Message message = (Message) messages.get(position);
                String messageText = message.getText();
                boolean hasText = Utils.isTextMessage(messageText);

                ClickHandler clickHandler = getClickHandler(MessageAdapter.this);
                clickHandler.onContentClick(v, position, hasText);
            }
        });

        holder.ownMessageContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = (Message) messages.get(position);
                String messageText = message.getText();
                boolean hasText = Utils.isTextMessage(messageText);

                ClickHandler clickHandler = getClickHandler(MessageAdapter.this);
                clickHandler.onContentClick(v, position, hasText);
            }
        });

        // Returning false reports the long click as not handled.
        holder.messageContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        holder.ownMessageContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // A missing sender becomes an empty string so the equals calls below cannot throw; such a
        // message is treated as another user's.
        if (userId == null) {
            userId = "";
        }

        ParseObject theCurrentUser = this.currentUser;
        if (theCurrentUser == null) {
            // Without a current user, the row returns with only its listeners refreshed and keeps
            // whatever content it was last bound with.
            return theConvertView;
        }

        TextView localLoveCount;
        ImageView localLoveIcon;
        LinearLayout localLoveLayout;
        TextView localLastMessageTime;

        ImageView localAvatarView;
        ImageView localBlessingView;

        TextView localDeliveryStatus;

        boolean isOwn = false;

        // Picks the view set for this side and stores several views in the adapter fields that
        // later code and helpers read. It hides the other side's views because a recycled row may
        // have shown them.
        if (userId.equals(theCurrentUser.getObjectId())) {
            isOwn = true;
            photoLayout = holder.ownPhotoLayout;
            this.progressBar = holder.ownProgress;
            photoImage = holder.ownPhoto;
            messageText = holder.ownUserMessage;
            localAvatarView = holder.ownAvatar;
            // Both sides share the same time and delivery status views.
            localLastMessageTime = holder.lastMessageTime;
            localDeliveryStatus = holder.deliveryStatus;
            localBlessingView = holder.ownAvatarBlessing;
            localLoveLayout = holder.ownLoveLayout;
            localLoveCount = holder.ownLoveCount;
            localLoveIcon = holder.ownLoveIcon;
            stickerImage = holder.ownSticker;
            stickerLayout = holder.ownStickerLayout;

            holder.photoLayout.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.photo.setVisibility(View.GONE);
            holder.userMessage.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.GONE);
            holder.deliveryStatus.setVisibility(View.GONE);
            holder.avatarBlessing.setVisibility(View.GONE);
            holder.ownSticker.setVisibility(View.GONE);
            holder.ownStickerLayout.setVisibility(View.GONE);

            holder.ownUserMessage.setVisibility(View.VISIBLE);
            holder.ownAvatar.setVisibility(View.VISIBLE);

        } else {
            photoLayout = holder.photoLayout;
            this.progressBar = holder.progress;
            photoImage = holder.photo;
            messageText = holder.userMessage;
            localAvatarView = holder.avatar;
            localLastMessageTime = holder.lastMessageTime;
            localBlessingView = holder.avatarBlessing;
            localDeliveryStatus = holder.deliveryStatus;
            localLoveLayout = holder.loveLayout;
            localLoveCount = holder.loveCount;
            localLoveIcon = holder.loveIcon;
            stickerImage = holder.sticker;
            stickerLayout = holder.stickerLayout;
            
            holder.ownPhotoLayout.setVisibility(View.GONE);
            holder.ownProgress.setVisibility(View.GONE);
            holder.ownPhoto.setVisibility(View.GONE);
            holder.ownUserMessage.setVisibility(View.GONE);
            holder.ownAvatar.setVisibility(View.GONE);
            holder.deliveryStatus.setVisibility(View.GONE);
            holder.ownAvatarBlessing.setVisibility(View.GONE);
            holder.sticker.setVisibility(View.GONE);
            holder.stickerLayout.setVisibility(View.GONE);

            holder.userMessage.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.VISIBLE);
        }

        // Every sticker view starts hidden; the sticker branch near the end shows only the chosen
        // side's pair again.
        holder.sticker.setVisibility(View.GONE);
        holder.stickerLayout.setVisibility(View.GONE);
        holder.ownSticker.setVisibility(View.GONE);
        holder.ownStickerLayout.setVisibility(View.GONE);

        // INVISIBLE keeps the love layouts' space in the row while hidden.
        localLoveLayout.setVisibility(View.INVISIBLE);
        holder.loveLayout.setVisibility(View.INVISIBLE);
        holder.ownLoveLayout.setVisibility(View.INVISIBLE);

        if (holder.ownLayout != null) {
            holder.ownLayout.setVisibility(View.INVISIBLE);
        }

        // The permission and "open photo" views are reset here; only the photo branches below and
        // decodeAndShowPhoto show them again.
        holder.allowLayout.setVisibility(View.GONE);
        holder.allowButton.setVisibility(View.GONE);
        this.openPhotoImage = holder.openPhotoImage;
        this.openPhotoText = holder.openPhotoText;
        this.openPhotoImage.setVisibility(View.GONE);
        this.openPhotoText.setVisibility(View.GONE);

        localLastMessageTime.setVisibility(View.GONE);
        localDeliveryStatus.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        holder.giftImage.setVisibility(View.GONE);

        theConvertView.setTag(holder);

        // This local String shadows the messageText field, so the TextView is reached through
        // this.messageText from here on. All marker checks below run on the trimmed text after
        // decryptIfEncrypted with the dialogue id.
        String messageText = messageModel.getText().trim();
        String threadId = messageModel.getDialogueId();
        messageText = KUtilsKt.decryptIfEncrypted(messageText, threadId);

        SpannableString spannedMessageText = Utils.toSpannable(messageText);
        this.messageText.setText(spannedMessageText);
        // Screen density, used to scale a gift image.
        int dpi = this.context.getResources().getDisplayMetrics().densityDpi;

        // Messages from this one fixed sender id may show their bytes as a gift image, hide the
        // love counter, and get a non-clickable avatar.
        boolean isSpecialUser = userId.equals("sDQnEsu6TC");

        final String finalUsername = messageModel.getMessageId();
        final String finalUserId = messageModel.getSenderId();

        // True when the photo bytes are already held on the model.
        boolean messageHasPayload = messageModel.getPhoto() != null;
        String messageStatus = messageModel.getDataUrl();
        // A dataUrl counts only when it is non-null, non-empty, not "none" and longer than 10
        // characters. For example, "none" fails and an 11-character URL passes.
        boolean messageHasStatus = (messageStatus != null
                && !messageStatus.isEmpty()
                && !messageStatus.equals("none")
                && messageStatus.length() > 10);

        if (finalUserId == null) {
            userId = "";
        } else {
            userId = finalUserId;
        }

        boolean trySeeingPhoto = false;
        // Only the exact markers "[photo]" and "[video]" count as media; stickers and other text
        // take the text path.
        if (messageText.equals("[photo]") || messageText.equals("[video]")) {
            trySeeingPhoto = true;
        }

        // The text path is taken for non-media text, for media with neither a usable dataUrl nor
        // bytes from a sender other than the fixed one, and for the text "*****". For example,
        // "[photo]" with no bytes and a dataUrl of "none" lands here and shows the spinner instead
        // of text.
        if (!trySeeingPhoto
                || (!(messageHasStatus || (messageHasPayload && !isSpecialUser)))
                || messageText.equals("*****")) {

            // A gift image can appear whatever the text is, as long as the fixed sender sent
            // bytes.
            if (isSpecialUser && messageModel.getPhoto() != null) {
                byte[] data = messageModel.getPhoto();
                showScaledPhoto(data, dpi, holder.giftImage);
            }

            if (!trySeeingPhoto) {
                this.messageText.setVisibility(View.VISIBLE);

                this.photoLayout.setVisibility(View.GONE);
                this.progressBar.setVisibility(View.GONE);
                this.photoImage.setVisibility(View.GONE);
            } else {
                this.progressBar.setVisibility(View.VISIBLE);
                this.photoImage.setVisibility(View.VISIBLE);
                this.photoLayout.setVisibility(View.VISIBLE);
                this.messageText.setVisibility(View.GONE);
            }

        } else {
            // The old bitmap is cleared first so a recycled row does not briefly show another
            // message's photo.
            this.photoLayout.setVisibility(View.VISIBLE);
            this.messageText.setVisibility(View.GONE);
            this.photoImage.setImageResource(android.R.color.transparent);

            // The activity must implement ConversationActivityUtils or this cast throws. Content
            // loads only while it reports loading or when the message is the user's own; otherwise
            // the blocked notice is shown.
            boolean isLoading = ((ConversationActivityUtils)activity).isLoading();
            if (isLoading || userId.equals(currentUser.getObjectId())) {
                if (holder.photoBlocked != null) {
                    holder.photoBlocked.setVisibility(View.GONE);
                }

                boolean isVisible;
                // Photos are visible unless both loveHidden and photoAllowed are on; in that case
                // only senders listed in likedUserIds pass, and a null or empty list lets no one
                // pass.
                if (!loveHidden || !photoAllowed) {
                    isVisible = true;
                } else if (likedUserIds == null || likedUserIds.isEmpty()) {
                    isVisible = false;
                } else {
                    isVisible = likedUserIds.contains(userId);
                }

                // The user's own photos are always visible.
                if (userId.equals(currentUser.getObjectId())) {
                    isVisible = true;
                }

                if (isVisible) {
                    byte[] data = messageModel.getPhoto();
                    // Video bytes are never decoded here; the thumbnail is set later by
                    // setVideoThumbnail.
                    if (!messageText.equals("[video]")) {
                        if (data != null) {
                            // The current user's id is passed as userId, so the "open photo" hint
                            // in decodeAndShowPhoto applies only when the sender is the current
                            // user.
                            decodeAndShowPhoto(data, this.photoImage, messageModel, currentUser.getObjectId(), this.progressBar, holder, position);
                        } else {
                            this.progressBar.setVisibility(View.VISIBLE);
                            this.photoImage.setVisibility(View.GONE);

                            // Rebinding while a fetch for this id is running shows the spinner
                            // without starting a second fetch.
                            if (!this.pendingDownloads.contains(finalUsername)) {
                                this.pendingDownloads.add(finalUsername);
                                fetchPhoto(this.photoImage, messageModel, holder, position);
                            }
                        }
                    }
                } else {
                    //show photo allowed layout
                    holder.allowLayout.setVisibility(View.VISIBLE);
                    // Instead of the photo, the row offers a button to allow photos from this
                    // sender.
                    holder.allowButton.setVisibility(View.VISIBLE);

                    // Copied into a final local so the anonymous listener can capture the sender
                    // id.
                    final String uid = userId;
                    holder.allowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The database write and reload run on a new thread; only
                                    // notifyDataSetChanged goes back to the UI thread, so every
                                    // row rebinds against the updated likedUserIds.
                                    getDbHelper(MessageAdapter.this).allowPhoto(uid, getCurrentUser(MessageAdapter.this).getObjectId());
                                    setLikedUserIds(MessageAdapter.this, getDbHelper(MessageAdapter.this).getAllowedPhotoUsers(getCurrentUser(MessageAdapter.this).getObjectId()));
                                    getActivity(MessageAdapter.this).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                }
            } else {
                // Shown when the activity is not loading and the message is from another sender.
                if (holder.photoBlocked != null) {
                    holder.photoBlocked.setVisibility(View.VISIBLE);
                }
            }
        }

        final int likes = messageModel.getLikes();

        // The model itself is changed, so later binds see "none", which messageHasStatus rejects.
        if (messageModel.getDataUrl() == null) {
            messageModel.setDataUrl("none");
        }

        // The photo is at hand once its bytes are (avatar is the sender's avatar number, not an image).
        boolean isAvatarChanged = messageModel.getPhoto() != null;

        // Shown by default here; the loveHidden and fixed-sender checks further down run later and
        // override it.
        localLoveLayout.setVisibility(View.VISIBLE);
        localLoveCount.setVisibility(View.VISIBLE);

        boolean isLiked = messageModel.isLiked();

        // A liked message with zero reactions still shows a count of 1. In every other case the
        // real count is used: liked with 3 shows 3, and not liked with 0 shows 0, which takes the
        // no-likes branch.
        int plusLikes = 1;
        if (!isLiked || likes != 0) {
            plusLikes = likes;
        }

        // For example, a liked message with 0 likes reaches this branch with a count of 1.
        if (plusLikes > 0) {
            //has likes
            String font = "<font color=\"#000000\">";

            Spanned loveCountSpannedString = Html.fromHtml("<b>" + font + plusLikes + "</font></b>");
            // Light gray is the background unless the branch below switches it to white.
            int loveCountBackground = ContextCompat.getColor(this.context, R.color.ltgray);

            // Liked messages and messages owned by the current user get a blue count on white.
            // The rest get black on light gray.
            if (isLiked || messageModel.isOwnedBy(currentUser.getObjectId())) {
                font = "<font color=\"#027eff\">";
                loveCountSpannedString = Html.fromHtml("<b>" + font + plusLikes + "</font></b>");
                loveCountBackground = ContextCompat.getColor(this.context, R.color.white);
            }

            // Only a GradientDrawable background gets recolored; any other background keeps its
            // color.
            Drawable localLoveCountDrawable = localLoveLayout.getBackground();
            if (localLoveCountDrawable instanceof GradientDrawable) {
                ((GradientDrawable) localLoveCountDrawable).setColor(loveCountBackground);
            }
            localLoveCount.setText(loveCountSpannedString);

            // The heart bitmap is loaded from raw resources at 0.25 scale on every bind.
            localLoveIcon.setImageBitmap(BitmapUtilsKt.loadRawBitmap("heart", this.context, 0.25f));

        } else {
            //no likes
            int loveCountBackground = ContextCompat.getColor(this.context, R.color.white);
            Drawable localLoveCountDrawable = localLoveLayout.getBackground();
            if (localLoveCountDrawable instanceof GradientDrawable) {
                ((GradientDrawable) localLoveCountDrawable).setColor(loveCountBackground);
            }

            // The gray heart is set on holder.loveIcon, the other-sender icon, whichever side is
            // bound.
            Bitmap bitmap = BitmapUtilsKt.loadRawBitmap("heart_gray", this.context, 0.25f);
            holder.loveIcon.setImageBitmap(bitmap);

            localLoveCount.setVisibility(View.GONE);
            // Own messages without likes keep the layout's space but hide it; other senders keep
            // the gray heart visible as the like control.
            if (isOwn) {
                localLoveLayout.setVisibility(View.INVISIBLE);
            }
        }

        // These two checks run last, so they hide the counter whatever the branches above decided.
        if (this.loveHidden) {
            localLoveLayout.setVisibility(View.GONE);
            localLoveCount.setVisibility(View.GONE);
        }

        if (isSpecialUser) {
            localLoveLayout.setVisibility(View.GONE);
            localLoveCount.setVisibility(View.GONE);
        }

        // itemId is the sender's avatar number, and a blessed value of 1 turns on the blessing
        // view.
        final int itemId = messageModel.getAvatar();
        int hasKb = messageModel.getBlessed();

        try {
            List replies = messageModel.getAccessories();
            boolean isAdministrator = false;
            // The admin check is made only for avatar numbers 0 and 2002; an admin or the fixed
            // sender gets 2002 as the item id, which also hides the blessing in loadAccessory.
            if (itemId == 0 || itemId == 2002) {
                if (messageModel.checkAdmin() || "sDQnEsu6TC".equals(messageModel.getSenderId())) {
                    isAdministrator = true;
                }
            }

            boolean hasKarma = (hasKb == 1);
            loadAccessory(localAvatarView, localBlessingView, (isAdministrator) ? 2002 : itemId, replies, hasKarma, userId);

        } catch (Throwable t) {
            // accessory loading errors are ignored
        }

        // The color is chosen after the row's text view is set, and then applied to that view's
        // background.
        int bubbleColor = pickMessageColor(messageModel, userId);

        if (!this.rightSide) {
            // mutate gives this view its own drawable state, so recoloring does not spread to
            // other views that share the same background resource.
            GradientDrawable messageDrawable = (GradientDrawable)this.messageText.getBackground().mutate();
            messageDrawable.setColor(bubbleColor);

            // A message without an id gets a gray MULTIPLY filter that darkens it. The filter is
            // cleared otherwise, because a recycled row may still carry it.
            if (messageModel.getMessageId() == null) {
                messageDrawable.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            } else {
                messageDrawable.setColorFilter(null);
            }
        } else {
            // The right-side layout colors the bubble with a tint list instead of the drawable.
            this.messageText.setBackgroundTintList(ColorStateList.valueOf(bubbleColor));
        }

        // Tapping the avatar hands the whole message to the activity's addMessage; the listener is
        // removed again below for the fixed sender and for read-only rows of other senders.
        localAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ConversationActivityUtils)getActivity(MessageAdapter.this)).addMessage(messageModel);
            }
        });

        // Raises the avatar above its overlapping siblings in the row.
        localAvatarView.bringToFront();
        localLastMessageTime.setVisibility(View.GONE);
        localDeliveryStatus.setVisibility(View.GONE);

        if (lastItem) {
            localLastMessageTime.setVisibility(View.VISIBLE);
            Date recentDate = messageModel.getCreatedAt();

            // Delivery status is shown only on the last row and only for the user's own message.
            if (userId.equals(currentUser.getObjectId())) {
                String statusString = this.context.getString(R.string.MESSAGE_SENT);

                // A message without an id has not reached the server: a replyTo starting with
                // "flood" shows it as not sent in red, and anything else shows it as sending in
                // dark gray.
                if (messageModel.getMessageId() == null) {
                    String replyTo = messageModel.getReplyTo();
                    if (replyTo != null && replyTo.startsWith("flood")) {
                        statusString = this.context.getString(R.string.MESSAGE_NOT_SENT);
                        localDeliveryStatus.setTextColor(this.context.getResources().getColor(R.color.red));
                    } else {
                        statusString = this.context.getString(R.string.SENDING_MESSAGE);
                        localDeliveryStatus.setTextColor(this.context.getResources().getColor(R.color.dark_gray));
                    }
                }

                localDeliveryStatus.setVisibility(View.VISIBLE);
                localDeliveryStatus.setText(statusString);
            }

            // Same-day messages show only the time; older ones show the formatted date, and a null
            // date leaves the text unchanged.
            DateCheckResult checkDate = SDate.checkDate(recentDate);

            if (recentDate != null) {
                SDate sDate = SDate.fromDate(recentDate);

                String formatted = checkDate == DateCheckResult.TODAY ? sDate.getTime() : sDate.formatDate();

                localLastMessageTime.setText(formatted);
            }

        } else {
            localLastMessageTime.setVisibility(View.GONE);
            localDeliveryStatus.setVisibility(View.GONE);
        }

        // && binds tighter than ||, so this covers the fixed sender, and any other sender's
        // message when the adapter is read-only.
        if (isSpecialUser || this.readOnly && !userId.equals(currentUser.getObjectId())) {
            localAvatarView.setOnClickListener(null);
            localAvatarView.setClickable(false);
        }

        ParseObject ourUser = this.currentUser;
        // On the user's own message, the love layout opens the list of likers, but only when the
        // count is positive.
        if (ourUser != null && userId.equals(ourUser.getObjectId())) {
            if (plusLikes > 0) {
                localLoveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KUtilsKt.fetchMessageLovers(username, getActivity(MessageAdapter.this));
                    }
                });
            }
        } else {
            // On another sender's message, a liked message opens the list of likers, and a
            // not-yet-liked one starts the like flow.
            final boolean theMessageLiked = messageModel.isLiked();

            if (theMessageLiked) {
                localLoveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KUtilsKt.fetchMessageLovers(username, getActivity(MessageAdapter.this));
                    }
                });
            } else {
                localLoveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user is re-read at click time, so a rating change since the last
                        // bind is taken into account.
                        currentUser = Utils.getCurrentUser();

                        if (currentUser != null) {
                            // A rating of 0 or below opens the karma prompt and sends no like.
                            if (currentUser.getInt("rating") <= 0) {
                                int rating = currentUser.getInt("rating");
                                Utils.promptKarma(getActivity(MessageAdapter.this), 1, rating, false);
                            } else {
                                // Once isLoveConfirmed is true, which the dialog branch below
                                // sets, likes are sent without asking.
                                boolean isFirst = PrefsRepository.getInstance().isLoveConfirmed();

                                if (isFirst) {
                                    // The love layout is hidden at once, and the consumer's
                                    // callback later marks the model liked and rebinds.
                                    v.setVisibility(View.GONE);

                                    MessageAdapter messageAdapter = MessageAdapter.this;
                                    acceptMessage(messageAdapter, getActivity(messageAdapter), messageModel, new CustomCallback() {
                                        @Override
                                        public void onProgress(Object response) {
                                            // Both progress and failure mark the message liked
                                            // and refresh the list. A karma error arrives through
                                            // onSuccess and only opens the karma dialog.
                                            messageModel.setLiked(true);
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onSuccess(Object response) {
                                            // Only the karma error is handled on success; no other
                                            // response changes the row.
                                            if (response instanceof ServerExceptionResponse.NotEnoughKarmaError) {
                                                Utils.promptKarma(getActivity(MessageAdapter.this), 1, currentUser.getInt("rating"), false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Object response) {
                                            messageModel.setLiked(true);
                                            notifyDataSetChanged();
                                        }
                                    });

                                } else {
                                    // The first like asks for confirmation with the LOVE label
                                    // plus " (K1)". Confirming stores the flag so later likes skip
                                    // the dialog.
                                    Utils.showConfirmDialog(null, MessageAdapter.this.context.getString(R.string.LOVE) + " (K1)", true, getActivity(MessageAdapter.this), new CustomCallback() {
                                        @Override
                                        public void onProgress(Object response) {
                                            v.setVisibility(View.GONE);
                                            PrefsRepository.getInstance().setLoveConfirmed(true);

                                            MessageAdapter messageAdapter = MessageAdapter.this;
                                            acceptMessage(messageAdapter, getActivity(messageAdapter), messageModel, new CustomCallback() {
                                                @Override
                                                public void onProgress(Object response) {
                                                    messageModel.setLiked(true);
                                                    notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onSuccess(Object response) {
                                                    if (response instanceof ServerExceptionResponse.NotEnoughKarmaError) {
                                                        Utils.promptKarma(getActivity(MessageAdapter.this), 1, currentUser.getInt("rating"), false);
                                                    } else if (response instanceof Throwable) {
                                                        Utils.handleParseError(new ParseException((Throwable)response), getActivity(MessageAdapter.this));
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Object response) {
                                                    messageModel.setLiked(true);
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }

        boolean isVideo = false;

        if (messageText.equals("[video]")) {
            isVideo = true;
        }

        // The spinner is reset here, overriding the earlier branches; it is shown again only for a
        // photo whose bytes are not yet held.
        this.progressBar.setVisibility(View.INVISIBLE);

        // This runs after the permission branch, so every media row ends with the photo views
        // shown and the text INVISIBLE, keeping its space.
        if (trySeeingPhoto) {
            this.messageText.setVisibility(View.INVISIBLE);
            this.photoImage.setVisibility(View.VISIBLE);
            this.photoLayout.setVisibility(View.VISIBLE);

            if (isVideo) {
                this.photoImage.setVisibility(View.VISIBLE);

                // Video rows hide the love layout and get the scaled thumbnail instead of decoded
                // bytes.
                localLoveLayout.setVisibility(View.INVISIBLE);

                setVideoThumbnail();
            } else {

                // isAvatarChanged is false when no bytes are held, so the spinner shows and the
                // image stays transparent until a decode or fetch fills it.
                if (!isAvatarChanged) {
                    this.progressBar.setVisibility(View.VISIBLE);

                    this.photoImage.setImageResource(android.R.color.transparent);
                }
            }
        } else if (messageText.startsWith("[sticker=")) {

            // The prefix and every "]" are removed, so "[sticker=abc]" becomes "abc", which is
            // passed on to StickerImageItem.
            String stickerItem = messageText.replace("[sticker=", "").replace("]", "");
            localLoveLayout.setVisibility(View.INVISIBLE);

            this.messageText.setVisibility(View.GONE);
            // These fields point at the chosen side's sticker views, which were all hidden at the
            // start of the bind.
            this.stickerLayout.setVisibility(View.VISIBLE);
            this.stickerImage.setVisibility(View.VISIBLE);
            loadSticker(stickerItem, this.stickerImage);
        }

        // Fires each time the last position is bound, which can happen many times as the list
        // scrolls or refreshes.
        if (lastItem) {
            inflateCallback.onInflated();
        }

        return theConvertView;
    }

    /**
     * Result path for MediaFetcher, which fetchPhoto gives this adapter. It frees the message id
     * so a later bind may fetch again, decodes the bytes into the view, and hides the given
     * spinner on the UI thread.
     */
    public void onPhotoFetched(byte[] data, ImageView imageView, Message message, String userId, ProgressBar progressBar, ViewHolder holder, int position) {
        this.pendingDownloads.remove(message.getMessageId());
        decodeAndShowPhoto(data, imageView, message, userId, progressBar, holder, position);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces the entry in the shared list without notifying, so the caller has to call
     * notifyDataSetChanged for the row to redraw.
     */
    public void setMessage(int i, Message message) {
        this.messages.set(i, message);
    }

    /**
     * Only changes the flag; rows pick it up on their next bind.
     */
    public void setLoveHidden(boolean hidden) {
        this.loveHidden = hidden;
    }
}
