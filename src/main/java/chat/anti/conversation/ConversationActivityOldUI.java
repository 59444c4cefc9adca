/*
 * Runs one chat screen for private, public and group dialogues: it reads the dialogue from the
 * launching intent, shows its messages in a ListView through MessageAdapter, and sends text,
 * sticker, photo and video messages. Loaded message lists come back to setMessages, part of the
 * callback interfaces this screen hands to database fetchers and parser tasks as this; setMessages
 * merges them into the messages field, and updateMessageList and displayMessages redraw the
 * adapter. The first database result starts one server history fetch, legacy or V2. Sending goes
 * from sendTypedMessage or a media preview to sendOrConfirmMessage, sendMessageInternal and
 * uploadAndSend, which shows a local copy at once and then saves it through Parse, the view model
 * or sendFirstMessage. Order matters: onCreate sets isActive and needsInitialLoad before
 * setupConversation registers receivers and starts loading, and onPause and onResume toggle
 * isActive so that late results are dropped while the screen is hidden.
 */
package chat.anti.conversation;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Size;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.provider.FontRequest;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.antiland.R;

import chat.anti.MainApplication;
import chat.anti.RemoteConfigManager;
import chat.anti.activities.AntiCoinStore;
import chat.anti.activities.BanActivity;
import chat.anti.activities.BaseDesignActivity;
import chat.anti.activities.CameraViewActivity;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MediaView;
import chat.anti.activities.ProfileView;
import chat.anti.activities.SuperPowersActivity;
import chat.anti.activities.UsersActivity;
import chat.anti.adapters.MessageAdapter;
import chat.anti.adapters.StickerAdapter;
import chat.anti.adapters.StickerSetsAdapter;
import chat.anti.apiv2.common.ServerExceptionResponse;
import chat.anti.asynctasks.AsyncMessageFetcherFromDB;
import chat.anti.asynctasks.POtoSMParser;
import chat.anti.conversation.delegates.ScrollObserver;
import chat.anti.conversation.model.DialogType;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.AsyncMethodsKt;
import chat.anti.helpers.AvatarCacheKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.BlockHelperKt;
import chat.anti.helpers.CameraPhotoRoationFixerKt;
import chat.anti.helpers.CaptchaHelper;
import chat.anti.helpers.ChatHeadHelper;
import chat.anti.helpers.CommandsList;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.HereNowHelper;
import chat.anti.helpers.JavaCoroutinesHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.MediaSourceWatermarkSetter;
import chat.anti.helpers.PubNubHelper;
import chat.anti.helpers.RetentionNotificationHelper;
import chat.anti.helpers.ScreenshotHelper;
import chat.anti.helpers.StickerHelper;
import chat.anti.helpers.Utils;
import chat.anti.helpers.VideoUtils;
import chat.anti.helpers.abtest.GalleryPhotoTest;
import chat.anti.helpers.extensions.ActivityExtensionsKt;
import chat.anti.helpers.mates.MatesHelper;
import chat.anti.helpers.menudialogue.ChatDeletionMenuAlertDialog;
import chat.anti.helpers.menudialogue.CompliantReasonsMenuAlertDialog;
import chat.anti.helpers.video.FilePathUtils;
import chat.anti.helpers.video.VideoCompressorWrapper;
import chat.anti.helpers.video.VideoInfo;
import chat.anti.helpers.video.VideoUtilsKt;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.messagebus.AntiMessageBus;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AvailableStickersObject;
import chat.anti.objects.DialogueSubType;
import chat.anti.objects.ExistingMessagesUpdateOutput;
import chat.anti.objects.LastBanInfo;
import chat.anti.objects.Message;
import chat.anti.objects.NewMessagesObject;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.objects.Sticker;
import chat.anti.repositories.PrefsRepository;
import chat.anti.usecases.FetchHistoryFromV2UseCase;
import chat.anti.usecases.RequestEULA;
import chat.anti.usecases.TranslateUseCase;
import chat.anti.views.AutoGridView;
import chat.anti.views.ChatRatingDialogue;
import chat.anti.views.DialogueLoading;
import chat.anti.views.ImageViewDialogue;
import chat.anti.views.PurchaseDialogue;
import chat.anti.views.RateAppBottomSheetDialog;

import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Acts as the UserCallback and ConversationActivityUtils that helpers and tasks receive when this
 * screen passes itself as this; the overriding methods below (getMessages, isActive, isBlocked,
 * addMessage, isLoading, clearMessages, refresh, setMessages, onUserLoaded) are how those callers
 * read state and hand back results.
 */
public class ConversationActivityOldUI extends BaseDesignActivity implements UserCallback, ConversationActivityUtils {

    /**
     * Public static list that this class only replaces with a fresh empty list, in onPause and
     * onResume; nothing here adds to it, so other readers see it emptied whenever the chat is
     * paused or resumed.
     */
    public static List cachedMessages = new ArrayList<>();

    /**
     * Copied from the user's isAdmin flag in setupConversation; it offers admin delete in
     * non-private chats (menu item 4), skips the stored join-state check for groups, allows the
     * delete action in onContextItemSelected, and stops requestMembershipCheck from asking the
     * server.
     */
    private boolean isAdmin;
    /**
     * Raw gift image loaded once in onCreate; showSendButton puts it on the send button while the
     * input is empty, and a null bitmap leaves whatever image the button already had.
     */
    private Bitmap giftBitmap;
    /**
     * Created in onCreate from the intent's dialogueId and SDialogue extras; initDialogue copies
     * the dialogue's ids and names from it, and message mode, join, accept, rating and reply
     * loading are delegated to it.
     */
    private ConversationViewModel viewModel;
    /**
     * Value of the load_data extra; initDialogue uses it, in private chats only, to show the
     * founder's name as guestName when the current user is not the founder.
     */
    private boolean loadDataOnStart;

    // message types
    private boolean isPrivate;
    /**
     * Set from the public int extra equal to 1, as isPrivate is from private; when both are false
     * the chat is handled as a group, so sendMessageInternal addresses it to group and
     * openChatInfo opens GroupInfoActivity.
     */
    private boolean isPublic;

    /**
     * These views are looked up in onCreate before setupConversation runs and wires their
     * listeners; code touching them before that point would see null.
     */
    protected ImageView stickerButton;
    protected ImageView sendButton;
    protected ImageView cameraButton;
    protected EditText messageInput;
    protected ListView messageList;
    protected SwipeRefreshLayout swipeRefresh;

    // private properties
    private int avatar;
    private String guestId;
    private String guestName;
    private ParseUser currentUser;
    private String founderId;
    private String founderName;
    /**
     * The chat being shown, and the key for database, subscription and notification calls; it
     * starts from the intent, is replaced from the view model in initDialogue, becomes
     * freshDialogue while a first message is sent in a temporary dialogue, and takes the server's
     * id from sendFirstMessage or the CONV_SET_ID broadcast.
     */
    private String dialogueId;
    private String contactName;
    /**
     * Created near the end of onCreate and used only by onCompressionProgress to show video
     * compression progress.
     */
    private DialogueLoading loadingDialog;
    /**
     * Shared database helper from DBHelper.getInstance; some calls on it run on worker threads
     * (saving translations, trimming, marking read, pending messages) while others run on the main
     * thread.
     */
    private DBHelper dbHelper;

    /**
     * True from onCreate until onPause and again from onResume; while false, setMessages and
     * displayMessages stop before touching the shown list and loadInitialMessages does not start a
     * load.
     */
    private boolean isActive;

    /**
     * Header button in the redesigned layout; setupConversation swaps its icon between a person
     * (private) and an info outline (group), and onCreate routes its clicks to onHeaderClicked.
     */
    ImageView chatInfoButton;

    /**
     * Runs on openProfile's worker thread and fills lastMessageId and lastPhotoMessageId for the
     * ProfileView intent. It walks a reversed copy of messages, so with the list in oldest-first
     * order the newest messages are checked first, and the loop ends once both kinds have been
     * found; when a kind is not found its field keeps its earlier value.
     */
    private void findLastMessageIds() {
        // A copy is reversed so the shared messages list keeps its order for the adapter.
        List usedMessages = new ArrayList();
        usedMessages.addAll(messages);
        Collections.reverse(usedMessages);
        // look for last two message ids for quick reference after we select user
        if (!usedMessages.isEmpty()) {
            boolean messageFound = false;
            boolean photoFound = false;

            for (Object o : usedMessages) {
                Message message = (Message) o;
                String mt = message.getText();
                String senderId = message.getSenderId();
                // The user's own messages are skipped, so both ids point at the other side's
                // messages.
                if (senderId.equals(currentUser.getObjectId())) {
                    continue;
                }

                // Only the exact text [photo] counts as a photo; any other text, including [video]
                // or stickers, fills lastMessageId.
                if (mt.equals("[photo]")) {
                    if (!photoFound) {
                        photoFound = true;
                        lastPhotoMessageId = message.getMessageId();
                    }
                } else {
                    if (!messageFound) {
                        messageFound = true;
                        lastMessageId = message.getMessageId();
                    }
                }

                if (messageFound && photoFound) {
                    break;
                }
            }
        }
    }

    /**
     * Predicate for removeIf in removeMessagesById; with Objects.equals a null id matches every
     * message whose id is null as well.
     */
    private static boolean hasMessageId(String id, Message message) {
        return Objects.equals(message.getMessageId(), id);
    }

    /**
     * True while the scroll-to-bottom button is shown; only showScrollFab and hideScrollFab change
     * it, and onBottomReached and onScrolledAway read it so the slide animations are not repeated.
     */
    private boolean bottomPanelShown = false;
    /**
     * Set by the first setMessages call; together with fetchFinished it decides when the refresh
     * spinner may stop.
     */
    private boolean messagesReceived = false;
    /**
     * Set by onFetchFinished after a history fetch ends; displayMessages and setMessages stop the
     * spinner only once both this and messagesReceived are true.
     */
    private boolean fetchFinished = false;
    /**
     * True until the first database result reaches setMessages, which clears it and starts the one
     * server history fetch; onResume skips its own database reload while it is still true, so the
     * first resume does not load twice.
     */
    private boolean needsInitialLoad;
    private boolean normalContact;
    /**
     * Copied from normalContact in setupConversation; the adapter receives it, and while it is
     * true openProfile does nothing.
     */
    private boolean normalContactMode;
    /**
     * Taken from the forceRecreate extra of a CONV_UPDATE broadcast; displayMessages then builds a
     * new adapter and setMessages treats the batch as new data, each clearing the flag when it
     * uses it.
     */
    boolean forceRecreate = false;
    /**
     * When true, the back button calls exitPrivateChat instead of the default back; the delete
     * button sets it for non-private chats and a successful exitPrivateChat clears it.
     */
    boolean exitOnBack = false;
    /**
     * Read once when the activity object is created, so a later feature flag change is not seen by
     * this screen; it selects the view-model send path in saveMessage and gates the super message
     * button.
     */
    private boolean tokenMessagingEnabled = MainApplication.domain.getFeatureFlags().isTokenMessagingEnabled();

    /**
     * Lifecycle-aware helper: onCreate adds it as an observer and onDestroy cancels it; its scope
     * runs video compression and the V2 history fetch.
     */
    JavaCoroutinesHelper coroutinesHelper = new JavaCoroutinesHelper();

    /**
     * Registered by registerReceivers as not exported and unregistered in onDestroy; any exception
     * inside the handler is printed and ignored.
     */
    BroadcastReceiver dialogueUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "chat.anti.CONV_UPDATE":
                        // Reloads from the database when the broadcast names this chat; an empty
                        // dialogueId extra matches too, while a missing extra (null) is ignored.
                        String d = intent.getStringExtra("dialogueId");
                        forceRecreate = intent.getBooleanExtra("forceRecreate", false);
                        if (d != null && (dialogueId.equals(d) || d.equals(""))) {
                            loadMessagesFromDb();
                        }
                        break;
                    case "chat.anti.CONV_SET_ID":
                        String newDialogueId = intent.getStringExtra("dialogueId");
                        // The id is adopted only while the chat has none or holds freshDialogue,
                        // the value sendMessageInternal sets for a temporary dialogue, so a real
                        // chat id is not replaced.
                        if (dialogueId == null || dialogueId.equals("freshDialogue")) {
                            dialogueId = newDialogueId;
                            viewModel.setDialogueId(newDialogueId);

                            // Once the real id is known the chat is subscribed for messages and
                            // presence, as registerReceivers does for chats that start with an id.
                            PubNubHelper.subscribeToChat(dialogueId);
                            HereNowHelper.subscribe(dialogueId);
                        }
                        break;
                    case "chat.anti.BAN_SCREEN":
                        // A ban broadcast opens BanActivity on top of this screen; the chat itself
                        // is not finished here.
                        Intent banIntent = new Intent(ConversationActivityOldUI.this, BanActivity.class);
                        startActivity(banIntent);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts true; setupConversation clears it for a private chat whose founder is the current
     * user and accepts no random users, and setMessages sets it back once the other user has a
     * message in the list.
     */
    private boolean approved = true;
    /**
     * Keeps setMessages from showing the waiting-for-approval dialog more than once per screen.
     */
    private boolean approvalDialogShown = false;

    // related to messages
    private long lastSendTime;
    /**
     * sendMessageInternal returns without sending while this is true; unlockSending clears it and
     * re-enables the send and camera buttons.
     */
    private boolean sendLocked = false;
    /**
     * False in private chats from setupConversation until checkMediaAllowed calls enableMedia; it
     * gates opening photos and videos in onMessageClicked, and isLoading reports it to the message
     * list.
     */
    public boolean mediaAllowed = true;
    /**
     * Set by detectCameras each time the attachment picker opens and not cleared, so
     * showCameraPicker hides the front or back button when no such camera was found.
     */
    private boolean hasFrontCamera = false;
    private boolean hasBackCamera = false;
    /**
     * Set true in setupConversation and recomputed in setMessages from tempDialogue just before
     * the first history fetch, so a temporary dialogue skips that fetch.
     */
    private boolean canFetchHistory;
    /**
     * From the secret extra: it sets FLAG_SECURE on the window, encrypts outgoing text and media,
     * decrypts loaded text, and allows video in group chats.
     */
    private boolean secretChat = false;
    /**
     * From the from_top_chats extra; the first save that reaches onMessageSaved marks the dialogue
     * read and clears this.
     */
    private boolean fromTopChats;

    /**
     * sendCount counts sendMessageInternal calls since captchaWindowStart; at 50 calls within
     * 300000 ms (five minutes) of the window start a captcha is shown, and solving it resets both
     * to zero.
     */
    private int sendCount = 0;
    private long captchaWindowStart = 0L;
    /**
     * The most recent database fetch; onPause cancels only this one, so an earlier fetcher
     * replaced by a later load is not cancelled.
     */
    private AsyncMessageFetcherFromDB messageFetcher;

    /**
     * True when the user moderates this chat, from the moderated chats list or checkCanIBan; it
     * adds the ban-and-delete menu item and allows deleting messages in non-private chats.
     */
    private boolean isMember = false;
    /**
     * Makes requestMembershipCheck ask the server at most once per screen.
     */
    private boolean fetchRequested = false;
    /**
     * The stickers shown in the picker grid; the grid's click position indexes into this list, so
     * it is replaced together with the grid adapter whenever a set is selected.
     */
    private List stickers = new ArrayList<>();
    /**
     * Sticker set of the grid; it defaults to the first set shown and showStickerPurchase uses it
     * to look up price and size.
     */
    private String selectedStickerSetId;
    /**
     * Whether the selected sticker set may be sent; a sticker tap sends when true and opens the
     * purchase dialog when false.
     */
    private boolean stickerSetAvailable = false;
    /**
     * From the ignoreFlood extra; when true isFlooding reports no flooding for any message.
     */
    private boolean ignoreFlood = false;

    // related to fragment
    protected List messages;

    /**
     * Newest photo and newest non-photo message ids from the other side, filled by
     * findLastMessageIds and passed to ProfileView as last_photo and last_message.
     */
    private String lastPhotoMessageId;
    private String lastMessageId;

    /**
     * True while new messages should scroll the list to the bottom; refreshMessageList passes it
     * on, the scroll observer turns it off when the user scrolls away, and the scroll button turns
     * it back on.
     */
    private boolean autoScroll = true;

    // views
    private FrameLayout scrollFab;
    /**
     * Accept/delete bar for an incoming private chat that is not accepted yet; onCreate decides
     * whether it shows and an accepted acceptChat result hides it.
     */
    private LinearLayout acceptDeleteLayout;
    private Button acceptChatButton;
    private Button deleteChatButton;
    private TextView joinToChatLabel;

    private boolean fromContact;
    private String username; // for invited sponsored user
    /**
     * Title computed by updateTitle; trimMessages looks at its first characters and the chat
     * rating dialog shows it.
     */
    private String chatName;
    private TextView chatNameLabel;

    /**
     * From from_notification; setupConversation tells the view model the chat was opened from a
     * notification.
     */
    private boolean fromNotification;

    /**
     * Read from temp_dialogue and used for the spinner choice in setupConversation, after which
     * initDialogue sets it to false; sendMessageInternal and uploadAndSend take the first-message
     * path only while it is true, and sendFirstMessage clears it.
     */
    private boolean tempDialogue;
    /**
     * The other participant of a private chat: set in setupConversation from the founder and guest
     * ids unless the chat was opened from a contact, and replaced by the receiver returned from
     * sendFirstMessage.
     */
    private String otherUserId;
    /**
     * Loaded from cache in onCreate and refreshed after a purchase; the sticker picker, the super
     * message price warning and the token store intent read it, and it stays null until the cache
     * answers.
     */
    private IAPResponse iapResponse;
    /**
     * Set in onCreate; showRefreshing shows the swipe spinner only while it is true.
     */
    private boolean showRefreshSpinner;

    /**
     * Created in setupGalleryTest; openGallery asks it whether picking from the gallery is
     * allowed.
     */
    private GalleryPhotoTest galleryPhotoTest;
    private ImageView profileAvatar;
    /**
     * Created in setupConversation for the intent's dialogue id, and created again by
     * sendFirstMessage once a temporary chat gets its id.
     */
    private ScreenshotHelper screenshotHelper;

    /**
     * Observer registered on the images content URI in onStart and removed in onStop; stays null
     * when the registration conditions are not met.
     */
    private ContentObserver screenshotObserver;
    private ImageView superMessageButton;
    /**
     * Makes refreshMessageModeUi show the super message price warning only the first time super
     * message mode is chosen on this screen.
     */
    private boolean superMessageWarned = false;

    /**
     * A tap on a text or sticker message opens the context menu; on a photo or video it goes to
     * onMessageClicked. Tapping the row itself only hides the keyboard.
     */
    private final MessageAdapter.ClickHandler messageClickHandler = new MessageAdapter.ClickHandler() {
        @Override
        public void onContentClick(View view, int position, boolean isText) {
            if (isText) {
                openContextMenu(view);
            } else {
                onMessageClicked(position);
            }
        }

        @Override
        public void onRootClick(int position) {
            hideKeyboard();
        }
    };

    /**
     * When the adapter reports an inflation, the view model is told that the user is chatting.
     */
    private final MessageAdapter.OnInflateCallback inflateCallback = new MessageAdapter.OnInflateCallback() {
        @Override
        public void onInflated() {
            viewModel.markChatting();
        }
    };

    /**
     * Switches between normal and super message mode in the view model, then updates the switch
     * icon and the send background to match the new mode.
     */
    private void refreshMessageModeUi() {
        ConversationViewModel.MessageMode messageMode = viewModel.toggleMessageMode();
        if (messageMode == ConversationViewModel.MessageMode.SuperMessage && !superMessageWarned) {
            superMessageWarned = true;
            // The warning's [[[RATE]]] placeholder gets the token price of a super text from
            // iapResponse, which must be loaded by then; a price of 5 puts 5 in its place.
            int sendMessageCost = iapResponse.getActionPrices().getSendSuperText().getTokens();
            showSnackbar(getString(R.string.SUPER_MESSAGE_PRICE_WARNING)
                            .replace("[[[RATE]]]", String.valueOf(sendMessageCost)),
                    null, null);
        }
        // The icon shows the mode a tap would switch to: the super switch while in normal mode,
        // the normal switch otherwise.
        int switcherIcon = messageMode == ConversationViewModel.MessageMode.Normal ?
                R.drawable.sm_switch_button : R.drawable.normal_message_switch_button;
        superMessageButton.setImageDrawable(ContextCompat.getDrawable(this, switcherIcon));

        // The background depends on both the mode and whether text is typed, so it is recomputed
        // with the current input length.
        updateSendButtonBackground(messageInput.getText().length());
    }

    /**
     * Builds a new MessageAdapter over the given list and installs it on the ListView;
     * dummyMessages is the result of getPendingMessages. Reply rows call back into loadReply,
     * which asks the view model for the quoted message.
     */
    private MessageAdapter createMessageAdapter(List messages, List dummyMessages) {
        MessageAdapter adapter = new MessageAdapter(messageList.getContext(),
                messages, this, normalContactMode, dummyMessages,
                ExtensionsKt.isRedesign(),
                messageClickHandler, inflateCallback,
                (BiConsumer<Message, CustomCallback>) (message, callback) -> loadReply(message, callback)
        );
        // Love counts are hidden in private chats.
        adapter.setLoveHidden(isPrivate);

        // assign the created adapter to the listview
        messageList.setAdapter(adapter);
        // A position past the last row puts the list at its end.
        messageList.setSelection(messageList.getCount() + 1);
        return adapter;
    }

    /**
     * Marks this dialogue seen for the current user; onMessageSaved runs it on a worker thread.
     */
    private void markDialogueRead() {
        dbHelper.markDialogueSeen(dialogueId, currentUser.getObjectId());
    }

    /**
     * Asks TranslateUseCase for a translation of one message and appends it to the message text,
     * then redraws the list and saves the changed message to the database.
     */
    private void translateMessage(Message m) {
        String text = m.getText();

        Utils.showProgress(this);

        String locale = KUtilsKt.getNormalizedLocale();
        // Group and public chats send englishInput true, private chats false.
        boolean englishInput = !isPrivate;
        String messageId = m.getMessageId();

        // All three values are needed for the request; when one is null nothing is sent.
        if (text == null || locale == null || messageId == null) { return; }

        TranslateUseCase.sendTranslation(getApplicationContext(), text, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                if (e == null) {
                    if (response instanceof String) {
                        String result = (String) response;
                        // expected result: [User text]\n-\n[Translation]
                        if (!result.isEmpty()) {
                            String oldText = m.getText();
                            // The translation is appended only if the text does not already
                            // contain it: hola becomes hola, a line with -, then hello;
                            // translating it again returns hello, which is contained, so the text
                            // stays as it is.
                            if (!oldText.contains(result)) {
                                String resultingText = oldText + "\n-\n" + result;
                                m.setText(resultingText);

                                // Redrawn without forcing a scroll to the bottom.
                                updateMessageList(messages, false);

                                // The database write runs on its own thread; a one-element list is
                                // used because saveMessages takes a list.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List set = new ArrayList();
                                        set.add(m);
                                        dbHelper.saveMessages(set, false);
                                    }
                                }).start();
                            }
                        } else {
                            Utils.showStatusMessage(ConversationActivityOldUI.this,
                                    getString(R.string.ERROR_TRY_LATER), 2);
                        }
                    }
                } else {
                    Utils.showStatusMessage(ConversationActivityOldUI.this,
                            getString(R.string.ERROR_TRY_LATER), 2);
                    Utils.handleParseError(e, ConversationActivityOldUI.this);
                }
                // The progress indicator is hidden after every answer, success or error.
                Utils.hideProgress(ConversationActivityOldUI.this);
            }

        }, messageId, englishInput);
    }

    /**
     * Returns the file a camera photo should be written to in the public Pictures/AntiChat folder,
     * named IMG_ plus a yyyyMMdd_HHmmss timestamp and .jpg; null when the folder cannot be created
     * or type is not 0.
     */
    private File createPhotoFile(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AntiChat");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == 0) {
            return new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }
        return null;
    }

    /**
     * Save callback for messages sent with saveInBackground. Rows without a server id are deleted
     * from the database first; on success saveSentMessage stores the saved copy, on failure
     * onSendFailed redraws the list.
     */
    private void onMessageSaved(ParseObject po, String dummyId, Date date, byte[] data, ParseFile mediaFile, ParseException e) {
        dbHelper.deleteMessagesWithoutId();
        if (e != null) {
            onSendFailed(e);
        } else {
            saveSentMessage(po, dummyId, date, data, mediaFile);
        }
        // Only the first save after opening from top chats marks the dialogue read.
        if (fromTopChats) {
            fromTopChats = false;
            new Thread(() -> markDialogueRead()).start();
        }
    }

    // updates messages already shown in the adapter with fresh data
    private static ExistingMessagesUpdateOutput updateExistingMessages(List newBatch, MessageAdapter adapter) {
        // For each adapter row it records ids, replyTo values and times, then looks for the first
        // new message with the same id or the same replyTo and copies its fields onto the row. For
        // example a row with id A and a new message with id A and 3 likes leaves the row showing 3
        // likes.
        List oldIds = new ArrayList<>();
        List oldReplyIds = new ArrayList<>();
        int count = adapter.getCount();
        // lastAdminTime ends as the time of the last admin row in adapter order, not the largest
        // time; latestTime is the largest time of all rows; both stay 0 for an empty adapter.
        long lastAdminTime = 0L;
        long latestTime = 0L;
        for (int i = 0; i < count; i++) {
            Message item = adapter.getItem(i);
            String id = item.getMessageId();
            String replyTo = item.getReplyTo();
            boolean adminMessage = item.checkAdmin();
            String senderId = item.getSenderId();
            long time = item.getCreatedAt().getTime();
            // Messages from this sender id count as admin messages even if checkAdmin is false;
            // addNewMessages applies the same rule.
            if (senderId != null && senderId.equals("sDQnEsu6TC")) {
                adminMessage = true;
            }
            if (adminMessage) {
                lastAdminTime = time;
            }
            if (time > latestTime) {
                latestTime = time;
            }
            if (id != null && !oldIds.contains(id)) {
                oldIds.add(id);
            }
            if (replyTo != null && !oldReplyIds.contains(replyTo)) {
                oldReplyIds.add(replyTo);
            }
            for (Object o : newBatch) {
                Message message = (Message) o;
                String newId = message.getMessageId();
                byte[] photoData = message.getPhoto();
                String newReplyTo = message.getReplyTo();
                String text = message.getText();
                int loveCount = message.getLikes();
                boolean liked = message.isLiked();
                boolean sameId = id != null && id.equals(newId);
                boolean sameReply = replyTo != null && replyTo.equals(newReplyTo);
                // A new message updates a row only when it shares the row's id or its replyTo.
                if (!sameId && !sameReply) {
                    continue;
                }
                if (newId != null && !oldIds.contains(newId)) {
                    oldIds.add(newId);
                }
                if (newReplyTo != null && !oldIds.contains(newReplyTo)) {
                    oldIds.add(newReplyTo);
                }
                if (newReplyTo != null && !oldReplyIds.contains(newReplyTo)) {
                    oldReplyIds.add(newReplyTo);
                }
                // A null photo in the new data keeps the row's existing image bytes.
                if (photoData != null) {
                    item.setPhoto(photoData);
                }
                // Text, id, attachment, date, accessories, likes and liked state are copied
                // unconditionally. Only photo data is protected against being replaced by null.
                item.setText(text);
                item.setMessageId(newId);
                item.setAttachment(message.getAttachment());
                item.setCreatedAt(message.getCreatedAt());
                item.setReplyTo(newReplyTo);
                item.setAccessories(message.getAccessories());
                item.setLikes(loveCount);
                item.setLiked(liked);
                adapter.setMessage(i, item);
                // Only the first matching new message updates a row.
                break;
            }
        }
        // The result carries these values into addNewMessages and needsFullRefresh.
        return new ExistingMessagesUpdateOutput(lastAdminTime, latestTime, oldIds, oldReplyIds);
    }

    /**
     * Resolves a content URI to a file path by reading the _data column of the first row; returns
     * null when the query fails, returns no row or throws, and the cursor is closed in every case.
     */
    private String getRealPath(Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Kotlin callback for the header avatar: shows the image and returns null as the Unit result.
     */
    private Unit showAvatar(Bitmap bitmap) {
        profileAvatar.setVisibility(View.VISIBLE);
        profileAvatar.setImageBitmap(bitmap);
        return null;
    }

    private Unit showFallbackAvatar(Bitmap bitmap) {
        profileAvatar.setVisibility(View.VISIBLE);
        profileAvatar.setImageBitmap(bitmap);
        return null;
    }

    /**
     * Redraws while honouring autoScroll, so the list jumps to the bottom only when the user was
     * following it.
     */
    private void refreshMessageList(List list) {
        updateMessageList(list, autoScroll);
    }

    /**
     * getPendingMessages reads the database, so it runs on a new thread and the drawing is posted
     * back to the UI thread with the list reference passed in.
     */
    private void updateMessageList(List list, boolean scrollDown) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List pendingMessages = getPendingMessages();
                runOnUiThread(() -> displayMessages(list, pendingMessages, scrollDown));
            }
        }).start();
    }

    /**
     * The list holds only the permissions still missing for this request.
     */
    private ArrayList getMissingPermissions(MediaPermissionRequest request) {
        ArrayList list = new ArrayList<>();
        boolean cameraGranted = checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        boolean writeGranted = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean readGranted = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean audioGranted = checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        if (!cameraGranted) {
            list.add("android.permission.CAMERA");
        }
        if (!writeGranted) {
            list.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        // Microphone access is requested only for video recording.
        if (!audioGranted && request == MediaPermissionRequest.Video) {
            list.add("android.permission.RECORD_AUDIO");
        }
        if (!readGranted) {
            list.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        // From Android 13 (API 33) the media read permissions are separate and are added when
        // missing; a photo request on such a device with nothing granted asks for camera, write,
        // read, images and video.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean imagesGranted = checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED;
            boolean videoGranted = checkSelfPermission("android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED;
            if (!imagesGranted) {
                list.add("android.permission.READ_MEDIA_IMAGES");
            }
            if (!videoGranted) {
                list.add("android.permission.READ_MEDIA_VIDEO");
            }
        }
        return list;
    }

    /**
     * Chooses scroll callbacks by a remote flag: the new behaviour drives the scroll-to-bottom
     * button through onBottomReached and onScrolledAway, the old one only turns autoScroll on and
     * off. A missing RemoteConfigManager falls back to the old behaviour.
     */
    private ScrollObserver createScrollObserver() {
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        ScrollObserver observer;
        if (manager != null && manager.isNewScrollBehaviour()) {
            observer = new ScrollObserver(() -> onBottomReached(), () -> onScrolledAway());
        } else {
            observer = new ScrollObserver(() -> enableAutoScroll(), () -> disableAutoScroll());
        }
        return observer;
    }

    /**
     * Adapter for the snackbar click listener; the clicked view is not used.
     */
    private static void runSnackbarAction(Runnable runnable, View view) {
        runnable.run();
    }

    /**
     * Dialog for choosing the front or back camera to record video; buttons for cameras
     * detectCameras did not find are hidden, and a pick opens CameraViewActivity through
     * openVideoCamera.
     */
    private void showCameraPicker() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.logo);
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = null;
        // An out-of-memory error during inflation leaves view null and no dialog is shown.
        try {
            view = layoutInflater.inflate(R.layout.pick_camera_dialogue, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (view != null) {
            dialog.setView(view);
            TextView frontButton = (TextView) view.findViewById(R.id.front);
            TextView backButton = (TextView) view.findViewById(R.id.back);
            if (!hasFrontCamera) {
                frontButton.setVisibility(View.GONE);
            }
            if (!hasBackCamera) {
                backButton.setVisibility(View.GONE);
            }
            frontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.logMessage("video front clicked");
                    dialog.cancel();
                    openVideoCamera(true);
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    openVideoCamera(false);
                }
            });
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps sticker names in Sticker objects with only the name set.
     */
    private List toStickerList(String[] names) {
        List list = new ArrayList<>();
        for (String name : names) {
            list.add(new Sticker(null, name, null));
        }
        return list;
    }

    /**
     * Returns a copy of the list holding only its last limit entries, so with the list sorted
     * oldest first the newest messages are kept.
     */
    private List trimMessages(List list) {
        List trimmed = new ArrayList<>();
        trimmed.addAll(list);
        int limit;
        // This one dialogue id keeps 20 messages and other chats 50; a chat name starting with the
        // escaped character pair below raises the limit to 300, overriding both.
        if (dialogueId.equals("HEZzuu2iAP")) {
            limit = 20;
        } else {
            limit = 50;
        }
        if (chatName.startsWith("\ud83d\ude93")) {
            limit = 300;
        }
        // For 70 messages and a limit of 50, indices 0 to 19 are cleared and the 50 newest stay;
        // lists of 50 or fewer are kept whole.
        if (trimmed.size() > limit) {
            trimmed.subList(0, trimmed.size() - limit).clear();
        }
        return trimmed;
    }

    /**
     * Handles the result of CameraViewActivity: the path comes from the returned URI when there is
     * one, otherwise from the video_path extra. The recorded file is deleted after it is read,
     * since sendVideoFile is called with delete true.
     */
    private void onVideoRecorded(Intent intent) {
        Uri data = intent.getData();
        String path;
        if (data != null) {
            try {
                path = FilePathUtils.getPath(this, data);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logMessage("Error resolving video URI");
                path = null;
            }
        } else {
            path = intent.getStringExtra("video_path");
        }
        if (path != null) {
            sendVideoFile(path, true);
        }
    }

    /**
     * Handles taps on photo and video content: stickers and messages from the sender id compared
     * below are ignored, and nothing opens while media is not allowed in this chat.
     */
    private void onMessageClicked(int position) {
        hideKeyboard();
        messageInput.clearFocus();
        Message message = (Message) messageList.getItemAtPosition(position);
        String text = message.getText();
        String senderId = message.getSenderId();
        String messageId = message.getMessageId();
        // hasMedia is true when the message has photo bytes, a media URL, or a dataUrl other than
        // none.
        boolean hasMedia = !(message.getPhoto() == null && message.getMediaUrl() == null
                && message.getDataUrl().equals("none"));
        boolean supportMessage = senderId.equals("sDQnEsu6TC");
        if (text.startsWith("[sticker")) {
            return;
        }
        if (Utils.isMediaMessage(text) && !supportMessage && mediaAllowed) {
            if (text.startsWith("[photo]") && hasMedia) {
                openPhoto(message);
            } else if (text.startsWith("[video]") && messageId != null && hasMedia) {
                openVideo(message);
            }
        }
    }

    /**
     * Redraws the list after a failed send, filtering messages through Utils.filterValidMessages
     * and keeping the view model's copy in step.
     */
    private void onSendFailed(ParseException e) {
        messages = Utils.filterValidMessages(messages);
        Utils.handleParseError(e, this);
        viewModel.setMessages(messages);
        refreshMessageList(messages);
    }

    private void openGallery() {
        // Without either media flag the disclosure is shown first; a Yes there requests the
        // permissions, and onRequestPermissionsResult comes back here with request code 50.
        if (!Utils.canCallVideo && !Utils.canUseCameraStorage) {
            showPermissionDisclosure(MediaPermissionRequest.Gallery);
            return;
        }
        // The gallery test can refuse the gallery; the dialog shown then points to
        // SuperPowersActivity.
        if (!galleryPhotoTest.isGalleryAllowed()) {
            showGalleryNotAllowed();
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The picker returns through onActivityResult with request code 3.
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            Utils.logMessage("gallery init error");
        }
    }

    /**
     * Routes a gallery pick by its MIME type: images go to the square crop, videos to compression
     * when the remote flag enables it or to the legacy path otherwise. Other or null types do
     * nothing.
     */
    private void onGalleryResult(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String type = getContentResolver().getType(data);
            if (type != null) {
                if (type.startsWith("image/")) {
                    cropImage(intent);
                } else if (type.startsWith("video/")) {
                    if (RemoteConfigManager.getInstance().isVideoCompressionEnabled()) {
                        processVideo(intent);
                    } else {
                        processLegacyVideo(intent);
                    }
                }
            }
        }
    }

    /**
     * Opens the member list for public chats and GroupInfoActivity for other chats; nothing
     * happens while dialogueId is null.
     */
    private void openChatInfo() {
        if (isPublic) {
            if (dialogueId != null) {
                Intent intent = new Intent(this, UsersActivity.class);
                intent.putExtra("dialogueId", dialogueId);
                intent.putExtra("founderId", founderId);
                intent.putExtra("chatname", chatName);
                intent.putExtra("public", isPublic);
                intent.putExtra("private", isPrivate);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        } else if (dialogueId != null) {
            Intent intent = new Intent(this, GroupInfoActivity.class);
            intent.putExtra("dialogueId", dialogueId);
            intent.putExtra("chatname", chatName);
            intent.putExtra("private", isPrivate);
            intent.putExtra("public", isPublic);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    /**
     * Checks a picked video against the remote video limits, then sends it as it is or compresses
     * it first. Each failed check shows an error and stops.
     */
    private void processVideo(Intent intent) {
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        if (manager == null) {
            Utils.showStatusMessage(this, getString(R.string.ERROR), 3);
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            Utils.showStatusMessage(this, getString(R.string.ERROR), 3);
            return;
        }
        // The maximum length message shows the limit in whole seconds: 60000 ms gives 60.
        String maxLengthText = getString(R.string.VIDEO_MAX_LENGTH)
                .replace("[[[1]]]", String.valueOf(manager.getVideoLimits().getMaxDurationMs() / 1000));
        VideoInfo info = VideoUtilsKt.getVideoInfo(this, data);
        // A zero duration is treated as an unreadable video.
        if (info.getDurationMs() == 0L) {
            Utils.showStatusMessage(this, getString(R.string.ERROR), 3);
            return;
        }
        if (info.getDurationMs() > manager.getVideoLimits().getMaxDurationMs()) {
            Utils.showStatusMessage(this, maxLengthText, 0);
            return;
        }
        String path = FilePathUtils.getPath(this, data);
        if (path == null) {
            Utils.showStatusMessage(this, getString(R.string.ERROR), 3);
            return;
        }
        // A video within the limits is sent from its own file, which is not deleted afterwards.
        if (!VideoUtilsKt.needsCompression(info, manager.getVideoLimits())) {
            sendVideoFile(path, false);
            return;
        }
        // Compression writes temp.mp4 in the cache folder; onCompressionProgress shows progress
        // until a path arrives and then sends that file, deleting it.
        VideoCompressorWrapper.compress(getApplicationContext(), path, getCacheDir().getAbsolutePath() + "/temp.mp4", info,
                coroutinesHelper.getScope(), (s, f, l) -> onCompressionProgress(s, f, l), e -> onCompressionError(e));
    }

    /**
     * Header taps open the other user's profile in private chats and chat info otherwise.
     */
    private void onHeaderClicked() {
        if (isPrivate) {
            openProfile(null);
        } else {
            openChatInfo();
        }
    }

    /**
     * Decodes the picked image, pads it to a square and starts the crop screen with a 1:1 frame;
     * the crop result comes back through onActivityResult. The work runs on a new thread with the
     * progress indicator shown.
     */
    private void cropImage(Intent intent) {
        Utils.showProgress(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri data = intent.getData();
                    Bitmap bitmap = Utils.decodeSampledBitmap(getApplicationContext(), data);
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    // For 800x600 the side is 800 and the image is drawn at (0, 100); for 600x800
                    // the side stays 800 and it is drawn at (100, 0), leaving transparent bands.
                    if (width > height) {
                        height = width;
                    }
                    // center the picture on a square canvas
                    Bitmap squareBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(squareBitmap);
                    float center = height / 2;
                    canvas.drawBitmap(bitmap, center - bitmap.getWidth() / 2, center - bitmap.getHeight() / 2, new Paint());
                    // Only the decoded original is recycled; the square bitmap is still needed for
                    // the URI handed to the cropper.
                    bitmap.recycle();
                    CropImage.activity(Utils.bitmapToUri(squareBitmap, ConversationActivityOldUI.this))
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setCropShape(CropImageView.CropShape.RECTANGLE).setAspectRatio(1, 1)
                            .start(ConversationActivityOldUI.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showStatusMessage(ConversationActivityOldUI.this, "error getting image", 3);
                    Utils.logMessage("error getting image");
                } catch (Throwable e) {
                    e.printStackTrace();
                    Utils.showStatusMessage(ConversationActivityOldUI.this, "Please show this to developer - code: CVIP", 3);
                }
                Utils.hideProgress(ConversationActivityOldUI.this);
            }
        }).start();
    }

    /**
     * Opens MediaView for the message; openVideo does the same with the video extra set.
     */
    private void openPhoto(Message message) {
        Intent intent = new Intent(this, MediaView.class);
        intent.putExtra("messageId", message.getMessageId());
        intent.putExtra("dialogueId", message.getDialogueId());
        startActivity(intent);
    }

    /**
     * Completes a message saved by saveInBackground: adds the local date, the dummyId and the
     * image bytes, decrypts the text for local storage, and hands the object to POtoSMParser with
     * this screen as callback. dialogueId must still name the chat the message was sent to.
     */
    private void saveSentMessage(ParseObject po, String dummyId, Date date, byte[] data, ParseFile mediaFile) {
        // text is taken before decryption, so the photo check below compares the text as it was
        // sent.
        String text = po.getString("message");
        po.put("createdAt", date);
        po.put("dummyId", dummyId);
        if (data != null) {
            po.put("dummyPhotoData", data);
        }
        if (po.getString("message") != null) {
            po.put("message", KUtilsKt.decryptIfEncrypted(po.getString("message"), dialogueId));
        }
        if (mediaFile != null && text.equals("[photo]")) {
            po.put("photo", mediaFile);
        }
        if (currentUser != null && currentUser.has("accessories")) {
            po.put("accessories", Utils.extractAccessoryCodes(Utils.getAccessoryNames(currentUser)));
        }
        // The dialogue's last message in the database is updated from the parsed copy before the
        // parser runs.
        Message message = Utils.parseMessage(po, this);
        dbHelper.updateDialogueLastMessage(message, this);
        List list = new ArrayList<>();
        list.add(po);
        new POtoSMParser(list, dialogueId, false, this, null).execute();
    }

    private void openVideo(Message message) {
        Intent intent = new Intent(this, MediaView.class);
        intent.putExtra("messageId", message.getMessageId());
        intent.putExtra("dialogueId", message.getDialogueId());
        intent.putExtra("video", true);
        startActivity(intent);
    }

    /**
     * Gallery video path used when compression is switched off: it resolves the file through
     * getRealPath, reads it fully into memory and previews it with a thumbnail. The source file is
     * left in place.
     */
    private void processLegacyVideo(Intent intent) {
        Uri data = intent.getData();
        Bitmap thumbnail = null;
        String path;
        if (data != null) {
            try {
                path = getRealPath(data);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logMessage("Error resolving video URI");
                path = null;
            }
        } else {
            path = intent.getStringExtra("video_path");
        }
        if (path != null) {
            File file = new File(path);
            // The buffer size comes from the file length cast to int, and a single read call fills
            // it.
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))) {
                stream.read(bytes, 0, length);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logMessage("video error 1");
            }
            try {
                // From Android 11 (API 30) a 400x400 thumbnail comes from VideoUtils; older
                // versions use the MINI_KIND thumbnail. A failure leaves the thumbnail null and
                // the preview shows no image.
                thumbnail = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? VideoUtils.createVideoThumbnail(path, new Size(400, 400), null)
                        : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logMessage("video error 2");
            }
            Bitmap finalThumbnail = thumbnail;
            runOnUiThread(() -> confirmVideo(finalThumbnail, bytes));
        }
    }

    /**
     * Sets the static camera flag before starting CameraViewActivity; the recording returns with
     * request code 341.
     */
    private void openVideoCamera(boolean front) {
        Utils.cameraActivityOpen = true;
        Intent intent = new Intent(this, CameraViewActivity.class);
        intent.putExtra("front", front);
        startActivityForResult(intent, 341);
    }

    /**
     * Asks for confirmation before sending media; OK passes the bitmap to the callback, Cancel
     * just closes. A null bitmap hides the image, and nothing is shown while the activity is
     * finishing.
     */
    private void showSendPreview(Bitmap bitmap, CustomCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.logo);
        dialog.setTitle(getString(R.string.SENDING_MESSAGE) + "?");
        View view = getLayoutInflater().inflate(R.layout.photo_preview,
                (ViewGroup) findViewById(R.id.photo_preview_root));
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.cancel();
                callback.onProgress(bitmap);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.cancel();
            }
        });
        try {
            if (!isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launch extras into fields, sets up the chat type, buttons, listeners and title,
     * then calls setupUi, which registers the receivers and starts the first database load. It
     * runs from onCreate and again from onUserLoaded, and needs currentUser and the view model to
     * exist.
     */
    private void setupConversation() {
        isAdmin = currentUser.getBoolean("isAdmin");
        avatar = currentUser.getInt("avatar");

        fromNotification = getIntent().getBooleanExtra("from_notification", false);

        fromContact = getIntent().getBooleanExtra("fromcontact", false);
        guestName = getIntent().getStringExtra("guestname");
        username = getIntent().getStringExtra("username");

        // Chat type comes from two int extras: 1 means set, any other value or a missing extra
        // means not set.
        isPublic = getIntent().getIntExtra("public", 0) == 1;
        isPrivate = getIntent().getIntExtra("private", 0) == 1;

        founderId = getIntent().getStringExtra("founderId");
        guestId = getIntent().getStringExtra("guestId");

        dialogueId = getIntent().getStringExtra("dialogueId");
        founderName = getIntent().getStringExtra("foundername");

        tempDialogue = getIntent().getBooleanExtra("temp_dialogue", false);
        fromTopChats = getIntent().getBooleanExtra("from_top_chats", false);

        normalContact = getIntent().getBooleanExtra("normalContact", false);
        secretChat = getIntent().getBooleanExtra("secret", false);
        contactName = getIntent().getStringExtra("contactName");
        // acceptRandoms defaults to 1, so only an explicit 0 can require approval below.
        int acceptRandoms = getIntent().getIntExtra("acceptRandoms", 1);
        loadDataOnStart = getIntent().getBooleanExtra("load_data", false);
        ignoreFlood = getIntent().getBooleanExtra("ignoreFlood", false);

        // The helper is built with the intent's dialogue id, which may be null for a new chat.
        screenshotHelper = new ScreenshotHelper(dialogueId);

        if (fromNotification) {
            viewModel.onOpenedFromNotification();
        }

        if (isPrivate) {
            FirebaseCrashlytics.getInstance().log("founderId: " + founderId);
            FirebaseCrashlytics.getInstance().log("guestId: " + guestId);
            FirebaseCrashlytics.getInstance().log("fromcontact=" + fromContact);
            FirebaseCrashlytics.getInstance().log("tempDialogue=" + tempDialogue);
            FirebaseCrashlytics.getInstance().log("guestname" + guestName);
        }

        // The moderated chats list can mark the user as a member once it arrives in
        // onModeratedChatsLoaded.
        if (currentUser != null) {
            KUtilsKt.fetchModeratedChats(currentUser.getObjectId(), this, list -> onModeratedChatsLoaded(list));
        }

        // Groups, neither public nor private, check the stored join state for non-admins; public,
        // private and admin cases skip it.
        if (!isPublic && !isPrivate && !isAdmin) {
            // for user joined to test group
            if (!getIntent().getBooleanExtra("isJoined", false)) {
                // The first stored dialogue decides; no stored dialogue counts as not joined.
                List dl = dbHelper.getDialoguesById(dialogueId, currentUser.getObjectId());
                if (!dl.isEmpty()) {
                    SDialogue d = ((SDialogue) dl.get(0));
                    boolean joined = d.isJoined();
                    updateJoinState(joined);
                } else {
                    updateJoinState(false);
                }
            }
        }

        Utils.logMessage("ConversationActivity onCreate: " + dialogueId + ", secret: " + secretChat);

        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview for secret
        // chats.
        if (secretChat) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Private chats start with media disabled until checkMediaAllowed enables it; other chats
        // allow media at once.
        if (isPrivate) {
            Utils.inPrivateChat = true;
            disableMedia();
            setupPrivateChat();
            RetentionNotificationHelper.onPrivateChatOpened(this);
            if (ExtensionsKt.isRedesign()) {
                chatInfoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_person_white_36dp));
            }
        } else {
            RetentionNotificationHelper.addGroupName(guestName, this);

            Utils.inPrivateChat = false;
            enableMedia();
            RetentionNotificationHelper.onGroupChatOpened(this);
            if (ExtensionsKt.isRedesign()) {
                chatInfoButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_info_outline_white_36dp));
            }
        }

        acceptChatButton.setOnClickListener(new View.OnClickListener() {

            // Kotlin callback for acceptChat: a null dialogue shows an error, and only an accepted
            // subtype hides the accept/delete bar and opens the keyboard.
            private Unit handleDialogue(SDialogue dialogue) {
                if (dialogue == null) {
                    Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.ERROR_TRY_LATER), 2);
                    return null;
                }

                boolean chatAccepted = dialogue.getSubType() == DialogueSubType.PRIVATE_ACCEPTED;
                if (chatAccepted) {
                    acceptDeleteLayout.setVisibility(View.GONE);
                    showKeyboard();
                    messageInput.requestFocus();
                }
                return null;
            }

            @Override
            public void onClick(View v) {
                viewModel.acceptChat(dialogue -> handleDialogue(dialogue));
            }
        });

        deleteChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Private chats ask for a reason, report the last message, block the other user
                // and leave; other chats leave at once.
                if (isPrivate) {
                    ChatDeletionMenuAlertDialog menuDialog = new ChatDeletionMenuAlertDialog(getString(R.string.DELETE_CHAT),
                            new CustomCallback() {
                        @Override
                        public void onProgress(Object val) {
                            if (val instanceof String) {
                                String reason = (String) val;
                                // otherId starts as the founder and becomes the guest when the
                                // current user is not the guest: founder F, guest G and current
                                // user F gives G.
                                String chatId = viewModel.getDialogue().getDialogueId();
                                String dialogueGuestId = viewModel.getDialogue().getGuestId();
                                String otherId = viewModel.getDialogue().getFounderId();

                                if (!currentUser.getObjectId().equals(dialogueGuestId)) {
                                    otherId = dialogueGuestId;
                                }

                                String lastMessageId;
                                // The complaint names the newest message in the list, or none when
                                // the list is empty.
                                if (!messages.isEmpty()) {
                                    int lastOne = messages.size() - 1;
                                    lastMessageId = ((Message) messages.get(lastOne)).getMessageId();
                                } else {
                                    lastMessageId = "none";
                                }

                                String finalOtherId = otherId;
                                Utils.sendComplaintRequest(chatId, lastMessageId, otherId, isPrivate, reason, ConversationActivityOldUI.this,
                                        new CustomCallback() {
                                            @Override
                                            public void onProgress(Object val) {
                                                // Blocking runs only after the complaint succeeds,
                                                // and leaving only after blocking succeeds.
                                                BlockHelperKt.blockUser(finalOtherId, ConversationActivityOldUI.this, new CustomCallback() {

                                                    @Override
                                                    public void onProgress(Object val) {
                                                        exitPrivateChat();
                                                        finish();
                                                    }
                                                });
                                            }
                                        });
                            }
                        }

                        // The failure callback of the reason dialog also calls exitPrivateChat.
                        @Override
                        public void onFailure(Object error) {
                            exitPrivateChat();
                        }
                    });

                    menuDialog.attachTo(ConversationActivityOldUI.this).show();
                } else {
                    // Non-private chats set exitOnBack, call exitPrivateChat and finish without
                    // waiting for its answer.
                    exitOnBack = true;
                    exitPrivateChat();
                    finish();
                }
            }
        });


        // otherUserId is whichever of founder and guest is not the current user; chats opened from
        // a contact skip this.
        if (!isPublic && isPrivate && !fromContact) {
            otherUserId = currentUser.getObjectId().equals(guestId) ? founderId : guestId;
        }

        if (!isPrivate) {
            // Group and public chats reset the waiting count in preferences.
            PrefsRepository.getInstance().setWaitingCount(0);
        } else {
            // chat founder who does not accept random users has to approve the chat first
            if (acceptRandoms == 0 && founderId.equals(currentUser.getObjectId())) {
                approved = false;
            }
        }

        normalContactMode = normalContact;
        canFetchHistory = true;

        // A temporary dialogue has nothing to load, so the spinner is not shown for it.
        if (!tempDialogue) { showRefreshing(); }
        // initDialogue replaces ids and names read from the intent with the view model's dialogue,
        // so the code below sees those values.
        initDialogue();

        updateTitle();

        messageList.setSelection(messageList.getCount() + 1);

        // Register the ListView for Context menu
        registerForContextMenu(messageList);
        // Builds the long-press menu for a message. Item ids match the cases in
        // onContextItemSelected: 0 links, 1 translate, 2 complain, 3 ban and delete, 4 delete, 5
        // love, 6 copy, 10 cancel, 11 share, 12 reply.
        messageList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            private Unit setHeaderBitmap(ContextMenu menu, Bitmap b) {
                menu.setHeaderIcon(new BitmapDrawable(getResources(), b));
                return null;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu,
                                            View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Message curMessage = (Message) messageList.getItemAtPosition(info.position);

                // Admin messages get no menu items at all.
                if (curMessage.checkAdmin()) {
                    return;
                }

                String text = curMessage.getText();
                String senderId = curMessage.getSenderId();
                int senderAvatar = curMessage.getAvatar();
                List vipAccessories = curMessage.getAccessories();

                // A null sender becomes an empty string so the equals checks below can run.
                if (senderId == null) {
                    senderId = "";
                }

                // The header icon is set when the avatar arrives asynchronously, which can be
                // after the menu is shown.
                AccessoryUtilsKt.getAvatarAsync(senderAvatar,
                        vipAccessories, ConversationActivityOldUI.this, 0.3f,
                        0, null, b -> setHeaderBitmap(menu, b));

                // Photo messages get the title New Photo; stickers return before any item is
                // added.
                if (text.equals("[photo]")) {
                    text = "New Photo";
                } else if (text.startsWith("[sticker")) {
                    return;
                }

                menu.setHeaderTitle(text);

                // Translate and copy are offered for text only, translate only for other people's
                // messages.
                if (!text.equals("[photo]") && !text.equals("New Photo")) {
                    if (!senderId.equals(currentUser.getObjectId())) {
                        menu.add(0, 1, 1, getString(R.string.TRANSLATE));
                    }

                    menu.add(0, 6, 6, getString(R.string.COPY_MESSAGE_TEXT));
                }

                // Add menu item to complain
                if (!senderId.equals(currentUser.getObjectId())) {
                    menu.add(0, 2, 2, getString(R.string.COMPLAIN));
                }

                // Ban and delete needs the user's isAdmin flag or membership, and is never offered
                // on one's own messages.
                if (currentUser != null) {
                    String currentUserId = currentUser.getObjectId();
                    boolean isTopRated = currentUser.getBoolean("isAdmin");

                    if (!senderId.equals(currentUserId)) {
                        if (isTopRated || isMember) {
                            menu.add(0, 3, 3, getString(R.string.BAN_AND_DELETE));
                        }
                    }
                }

                // In private chats only one's own messages get a delete item; in other chats the
                // delete item appears for admins only.
                if (isPrivate) {
                    if (senderId.equals(currentUser.getObjectId())) {
                        menu.add(0, 4, 4, getString(R.string.DELETE));
                    }
                } else {
                    if (isAdmin) {
                        menu.add(0, 4, 4, getString(R.string.ADMIN_DELETE));
                    }

                    // Love needs someone else's message not loved yet, and a user rating above 0.
                    boolean loveAllowed = !senderId.equals(currentUser.getObjectId()) &&
                            !curMessage.isLiked();

                    if (currentUser != null && currentUser.getInt("rating") <= 0) {
                        loveAllowed = false;
                    }

                    if (loveAllowed) {
                        menu.add(0, 5, 5, getString(R.string.LOVE));
                    }
                }

                if (!senderId.equals(currentUser.getObjectId())) {
                    menu.add(0, 10, 10, getString(R.string.CANCEL));
                }

                // Share appears only for messages whose dataUrl is none and when the
                // androidEnableShares config flag is on.
                if (curMessage.getDataUrl().equals("none") &&
                        ParseConfig.getCurrentConfig().getBoolean("androidEnableShares", false)) {
                    menu.add(0, 11, 11, R.string.SHARE);
                }

                // Reply and links both use order 0, so they sort ahead of the items with higher
                // order values.
                menu.add(0, 12, 0, getString(R.string.REPLY));

                if (!Utils.extractChatLinks(text).isEmpty() || !Utils.findMentions(text).isEmpty()) {
                    menu.add(0, 0, 0, getString(R.string.LINKS));
                }
            }
        });

        // if we focused on sending text and keyboard shows up,
        // we need to scroll down and see last message so we post delayed this event
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // The delayed scroll runs only when the last row was visible, so a user
                    // reading older messages is not moved.
                    if (messageList.getLastVisiblePosition() + 1 == messageList.getCount()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageList.setSelection(messageList.getCount() + 1);
                            }
                        }, 200);
                    }
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The view model sees every change to the input.
                viewModel.onInputChanged(s.toString());

                int len = s.length();
                updateSendButtonBackground(len);

                // An empty input shows the gift state; any text shows the send state through
                // showMicButton.
                if (len == 0) {
                    showSendButton();
                } else {
                    showMicButton();
                    // At 500 or more characters sending is disabled and tinted gray; showMicButton
                    // runs on each change and resets the tint, so the gray lasts only while the
                    // text stays that long.
                    if (len >= 500) {
                        sendButton.setEnabled(false);
                        sendButton.setColorFilter(getResources().getColor(R.color.gray));
                    } else {
                        sendButton.setEnabled(true);
                    }
                }
            }
        });

        // A pull-to-refresh only stops the spinner; it does not fetch anything.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                stopRefreshing();
            }
        });

        // UI colors
        setupUi();
    }

    private void setupPrivateChat() {
    }

    /**
     * Prepares galleryPhotoTest from the stored dialogue and the current user, refreshing the
     * other user's profile first if it is stored as Anonymous.
     */
    private void setupGalleryTest() {
        String currentUserId = currentUser == null ? null : currentUser.getObjectId();
        List dl = dbHelper.getDialoguesById(dialogueId, currentUserId);

        SDialogue sDialogue = null;
        if (!dl.isEmpty()) {
            sDialogue = ((SDialogue) dl.get(0));
        }

        if (otherUserId != null) {
            SProfile p = dbHelper.getProfile(otherUserId);
            String name = p.getDisplayName();
            if (name != null && name.equals("Anonymous")) {
                Utils.fetchUserProfile(otherUserId, this, null, false);
            }
        }

        RemoteConfigManager r = RemoteConfigManager.getInstance();
        // The test gets the other profile through a supplier, so the database is read when the
        // test asks rather than now.
        galleryPhotoTest = new GalleryPhotoTest(currentUser, sDialogue,
                r != null ? r.getGalleryTestIteration() : null, new Function0<SProfile>() {
            @Override
            public SProfile invoke() {
                return getOtherProfile();
            }
        });
    }

    /**
     * Draws a batch into the list: an existing adapter is updated in place and extended, and a new
     * one is built when needsFullRefresh says so, when none exists, or when forceRecreate is set.
     * newBatch is the full message list and currentList the pending messages, passed on as the
     * adapter's dummy messages.
     */
    private void displayMessages(List newBatch, List currentList, boolean isBackgroundFetch) {

        // Results arriving while the screen is paused are dropped.
        if (!isActive) {
            return;
        }

        MessageAdapter aa = (MessageAdapter) messageList.getAdapter();

        if (aa != null && !forceRecreate) {
            // Rows are updated before new ones are added, so addNewMessages works with the ids the
            // update step collected.
            ExistingMessagesUpdateOutput eup = updateExistingMessages(newBatch, aa);

            NewMessagesAddingOutput amao = addNewMessages(newBatch, aa, eup);

            // full adapter update required
            if (needsFullRefresh(eup, amao, aa)) {
                // A rebuild replaces all rows with newBatch and moves to the end through
                // createMessageAdapter.
                aa = createMessageAdapter(newBatch, currentList);
            } else {
                aa.notifyDataSetChanged();
                int lastPosition = messageList.getLastVisiblePosition();
                int lastListViewItemPosition = messageList.getCount() - 1;

                // After an in-place update the list follows new rows only when the last row was
                // already visible.
                if (lastPosition == lastListViewItemPosition) {
                    messageList.smoothScrollToPosition(messageList.getCount() + 1);
                }
            }

            // isBackgroundFetch carries the scrollDown argument from updateMessageList; when true
            // the list scrolls to the end in any case.
            if (isBackgroundFetch) {
                messageList.smoothScrollToPosition(messageList.getCount() + 1);
            }
        } else {
            forceRecreate = false;
            aa = createMessageAdapter(newBatch, currentList);
        }

        // Each redraw of a private chat can enable media, based on the rows now in the adapter.
        if (isPrivate && currentUser != null) {
            checkMediaAllowed(aa.getMessages());
        }

        // The spinner stops only after both the database result and the server fetch have come in.
        if (messagesReceived && fetchFinished) {
            stopRefreshing();
        }
    }

    /**
     * True when the current user's id is in the dialogue's group admin list; a null list means not
     * a moderator.
     */
    private boolean isModerator() {
        List moderatorIds = viewModel.getDialogue().getGroupAdmins();
        if (moderatorIds != null) {
            return moderatorIds.contains(currentUser.getObjectId());
        }
        return false;
    }

    /**
     * Hands server messages, the delivered list and the removed ids to Utils.startParserTask with
     * this screen as callback.
     */
    private void processFetchedMessages(List fetched, List delivered, List removed) {
        Utils.startParserTask(fetched, dialogueId, false, this, null, delivered, removed);
    }

    // returns true if flooding detected
    private boolean isFlooding(String msg) {
        // No flood check for chats opened with ignoreFlood, for commands, or for the user id
        // compared below.
        if (ignoreFlood) { return false; }

        if (CommandsList.isCommand(msg)) { return false; }

        if (currentUser != null && currentUser.getObjectId().equals("ZJq45FhBGH")) { return false; }

        boolean floodFlag = false;
        // The check works on Utils.getRecentMessages, which in this class only receives messages
        // that passed the check.
        List todayMessages = Utils.getRecentMessages();

        if (!todayMessages.isEmpty()) {
            String previous = ((Message) todayMessages.get(todayMessages.size() - 1)).getText();

            // Bare media markers are not checked.
            if (!msg.equals("[photo]") && !msg.equals("[video]")) {
                // same long message twice in a row
                if (msg.equals(previous) && msg.length() > 10) {
                    floodFlag = true;
                } else {
                    int repeatsCount = 0;
                    int shortCount = 0;

                    for (Object o : todayMessages) {
                        Message m = (Message) o;

                        if (msg.equals(m.getText())) {
                            repeatsCount++;
                        }

                        if (m.getText().length() < 4) {
                            shortCount++;
                        }
                    }

                    // Two or more earlier copies of the same text count as flooding: sending ok
                    // when the recent list already holds ok twice gives repeatsCount 2.
                    if (repeatsCount > 1) {
                        floodFlag = true;
                    } else if (shortCount > 2 && msg.length() < 4) {
                        floodFlag = true;
                    } else {
                        // long messages sent too fast or too many messages in a short time
                        long lastMessageDate = ((Message) todayMessages.get(todayMessages.size() - 1)).getCreatedAt().getTime();
                        long currentTime = new Date().getTime();
                        // Time rules: a text over 40 characters within 5000 ms of the last recent
                        // message, or more than 4 recent messages with the first of them under
                        // 15000 ms ago, floods. With 5 recent messages, the first 12 seconds ago,
                        // the next one floods.
                        if ((currentTime - lastMessageDate < 5000 &&
                                msg.length() > 40) ||
                                (todayMessages.size() > 4 &&
                                        currentTime - ((Message) todayMessages.get(0)).getCreatedAt().getTime() < 15000)) {
                            floodFlag = true;
                        }
                    }
                }
            }
        }

        // Only accepted messages are recorded, with the current time, so blocked attempts do not
        // feed later checks.
        if (!floodFlag) {
            Utils.addRecentMessage(new Message(null, null, msg, null,
                    new Date(), null, null));
        }

        return floodFlag;
    }

    /**
     * Worker that uploads the photo or video file if any and then sends the message: saveMessage
     * for existing chats, sendFirstMessage for a temporary dialogue. po is the server object built
     * by sendMessageInternal; nothing is sent when flood is true.
     */
    private void uploadAndSend(final Bitmap bitmap, final byte[] video, final ParseObject po, final boolean flood, final String dummyId, final Date date, final String text, final String otherName, final String otherObject) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                ParseFile mediaFile;
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Photos are sent as JPEG at quality 50.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    data = stream.toByteArray();

                    // In secret chats the encrypted bytes are uploaded and also become data; if
                    // encryption throws, mediaFile stays null, the save below throws, and the
                    // upload error path runs.
                    if (secretChat) {
                        try {
                            data = KUtilsKt.encryptData(dialogueId, data);
                            mediaFile = new ParseFile("encrypted_photo", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediaFile = null;
                        }
                    } else {
                        mediaFile = new ParseFile("photo.jpeg", data);
                    }

                    try {
                        // save() blocks until the upload ends, which is why this runs on a worker
                        // thread; on failure the message is not sent.
                        mediaFile.save();
                        po.put("photo", mediaFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showUploadError();
                        return;
                    }
                } else if (video != null) {
                    if (secretChat) {
                        try {
                            byte[] encrypted = KUtilsKt.encryptData(dialogueId, video);
                            mediaFile = new ParseFile("encrypted_video", encrypted);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediaFile = null;
                        }
                    } else {
                        mediaFile = new ParseFile("video.mp4", video);
                    }

                    try {
                        mediaFile.save();
                        po.put("photo", mediaFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showUploadError();
                        return;
                    }
                    // data holds the plain video bytes even in secret chats; only the uploaded
                    // file is encrypted.
                    data = video;
                } else {
                    data = null;
                    mediaFile = null;
                }

                // The Base64 copy is only used by sendFirstMessage, which sends the media inline.
                String mediaData;
                if (mediaFile != null && data != null) {
                    try {
                        mediaData = Base64.encodeToString(data, Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mediaData = null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        mediaData = null;
                    }
                } else {
                    mediaData = null;
                }

                if (!flood) {
                    if (!tempDialogue) {
                        saveMessage(po, flood, dummyId, date, data, mediaFile, text);
                    } else {
                        sendFirstMessage(text, otherName, otherObject, dummyId, mediaData);
                    }
                }
            }
        }).start();
    }

    /**
     * True when the accessories list contains the code compared below; isSpammyMessages treats
     * such a message from the other user as allowing media.
     */
    private static boolean hasSpecialFlag(List replies) {
        if (replies != null) {
            return replies.contains("h9");
        }

        return false;
    }

    /**
     * Reads a video file fully into memory, makes a thumbnail, optionally deletes the file, and
     * shows the send preview on the UI thread.
     */
    private void sendVideoFile(String path, boolean delete) {

        File f = new File(path);
        byte[] bytes = new byte[(int) f.length()];
        Bitmap thumbnail = null;

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
            // read file into bytes[]
            buf.read(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logMessage("video error 1");
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                thumbnail = VideoUtils.createVideoThumbnail(path, new Size(400, 400), null);
            } else {
                thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logMessage("video error 2");
        }

        // The file is deleted only after both the read and the thumbnail, which need it.
        if (delete) {
            Utils.deleteFile(path);
        }

        final Bitmap finalBitmap = thumbnail;
        final byte[] finalBytes = bytes;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmVideo(finalBitmap, finalBytes);
            }
        });
    }

    /**
     * True when the list has fewer than 10 messages and one from someone else mentions premium
     * support, in any letter case; lists of 10 or more return false.
     */
    private static boolean hasPremiumSupportMessage(List messages, String currentUserId) {
        boolean found = false;
        if (messages.size() < 10) {
            for (Object o : messages) {
                Message m = (Message) o;
                String text = m.getText();
                String senderId = m.getSenderId();
                boolean ownMessage = senderId != null && senderId.equals(currentUserId);

                boolean premiumSupportMessage = text.toLowerCase().contains("premium support");
                if (!ownMessage && premiumSupportMessage) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Buys a sticker set with the server function v1:iap.purchase. On success the IAP data is
     * refreshed and the selected set marked available; an error mentioning code30 sends the user
     * to karma or coin purchase, other errors show an error. The sticker list is fetched again
     * afterwards.
     */
    private void purchaseIapItem(String skus, String currency, int price, AlertDialog dialog) {
        Utils.showProgress(this);

        Map params = new HashMap();
        params.put("skus", skus);
        params.put("currency", currency);

        ParseCloud.callFunctionInBackground("v1:iap.purchase", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {

                // The progress indicator and the purchase dialog are closed before the result is
                // handled.
                Utils.hideProgress(ConversationActivityOldUI.this);

                dialog.cancel();

                if (e == null) {
                    Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.OK), 1);

                    IAPRepository.Companion.get(ConversationActivityOldUI.this, new Function1<IAPResponse, Unit>() {
                        @Override
                        public Unit invoke(IAPResponse response) {
                            iapResponse = response;
                            return null;
                        }
                    });

                    stickerSetAvailable = true;
                } else {

                    // Without a current user the error is dropped and the sticker refresh below is
                    // skipped.
                    if (currentUser == null) {
                        return;
                    }

                    int rating = currentUser.getInt("rating");

                    // For code30 the price goes to the karma prompt or the coin store depending on
                    // the currency.
                    if (e.getMessage().toLowerCase().contains("code30")) {
                        if (currency.equals("karma")) {
                            Utils.promptKarma(ConversationActivityOldUI.this, price, rating, false);
                        } else {
                            Intent i = new Intent(ConversationActivityOldUI.this, AntiCoinStore.class);
                            i.putExtra("price", price);
                            startActivity(i);
                        }
                    } else {
                        Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.ERROR), 3);
                        Utils.handleParseError(e, ConversationActivityOldUI.this);
                    }
                }

                StickerHelper.fetchStickers(ConversationActivityOldUI.this);
            }
        });
    }

    /**
     * True for a list that holds exactly one message, starting with #.
     */
    private boolean isSingleHashtagMessage(List messages) {
        return messages.size() == 1 && ((Message) messages.get(0)).getText().startsWith("#");
    }

    /**
     * Asks the server to leave the chat; on success the dialogue is deleted from the local
     * database and the screen closes, on failure the error is handled and the screen stays.
     */
    private void exitPrivateChat() {
        Map p = new HashMap();
        p.put("chat", viewModel.getDialogue().getDialogueId());
        p.put("v", String.valueOf(Utils.getAppVersionCode(this)));

        ParseCloud.callFunctionInBackground("exitPrivateChat", p, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    exitOnBack = false;
                    dbHelper.deleteDialogue(viewModel.getDialogue().getDialogueId(), currentUser.getObjectId());
                    finish();
                } else {
                    Utils.handleParseError(e, ConversationActivityOldUI.this);
                }

                Utils.hideProgress(ConversationActivityOldUI.this);
            }
        });
    }

    /**
     * Removes messages with the given id from the adapter and from messages, then redraws if the
     * adapter changed.
     */
    private void removeMessagesById(String id) {
        boolean dataChanged = false;

        MessageAdapter adapter = (MessageAdapter) messageList.getAdapter();

        int aCount = adapter.getCount();
        for (int index = 0; index < aCount; index++) {
            // Removing rows shrinks the adapter while the loop bound stays fixed, so each index is
            // checked against the current count before reading.
            if (index < adapter.getCount()) {
                Message m = adapter.getItem(index);
                if (m != null) {
                    String msgId = m.getMessageId();
                    if (msgId != null && msgId.equals(id)) {
                        adapter.remove(m);
                        dataChanged = true;
                    }
                }
            }
        }

        // The same id is also removed from messages so a later redraw built from that list does
        // not bring the row back.
        messages.removeIf((Predicate<Message>) message -> hasMessageId(id, message));

        if (dataChanged) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Confirms and deletes one's own message in a private chat through banUser with reason delete;
     * the row disappears only after the server call succeeds.
     */
    private void confirmDeleteMessage(final Message curMessage) {
        CustomCallback ccb = new CustomCallback() {
            @Override
            public void onProgress(Object val) {
                KUtilsKt.banUser("delete", curMessage.getSenderId(), dialogueId, curMessage.getMessageId(),
                        curMessage.getText(), ConversationActivityOldUI.this, new CustomCallback() {
                    @Override
                    public void onProgress(Object result) {
                        removeMessagesById(curMessage.getMessageId());
                    }
                });
            }
        };

        Utils.showConfirmDialog(getString(R.string.DELETE) + "?", curMessage.getText(),
                true, this, ccb);
    }

    /**
     * Tells the user the chat waits for the founder's approval; the text comes from a resource
     * split around its [[[USERNAME]]] placeholder.
     */
    private void showApprovalDialog() {
        try {
            String w = getString(R.string.WAITING_APPROVAL_TXT);
            // For a text like Waiting for [[[USERNAME]]] to approve the split gives two parts and
            // the chat title goes between them; a resource with nothing after the placeholder
            // makes aw[1] throw, which the catch absorbs.
            String[] aw = w.split("\\[\\[\\[USERNAME\\]\\]\\]");

            SpannableString founderLabel
                    = Utils.toSpannable(Utils.getChatTitle(founderId,
                            founderName, isPrivate, guestName,
                            currentUser.getObjectId())
                    );

            // String concatenation turns the spannable title into plain text.
            String message = aw[0] + founderLabel + aw[1];
            String title = getString(R.string.WAITING_APPROVAL);

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setIcon(R.mipmap.logo);
            dialog.setTitle(title);

            dialog.setMessage(message);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether displayMessages rebuilds the adapter instead of updating it: more than 10
     * added rows, an added row older than the value from getLastDummyId, or 1 to 3 rows in total.
     * For example 12 added rows, or 2 rows shown, force a rebuild.
     */
    private boolean needsFullRefresh(ExistingMessagesUpdateOutput eup, NewMessagesAddingOutput aaOutput, MessageAdapter aa) {
        int allMessagesCount = aa.getCount();
        // addNewMessages starts earliestTime from this same value, so boundaryBroken is true
        // exactly when an added message has an earlier date.
        long latestTime = eup.getLastDummyId();

        boolean largeDataAddition = aaOutput.addedCount > 10;
        // new messages are older than the ones already shown
        boolean boundaryBroken = latestTime > aaOutput.earliestTime;
        // will always refresh if less than 4 messages
        boolean fewMessages = allMessagesCount > 0 && allMessagesCount < 4;

        return largeDataAddition || boundaryBroken || fewMessages;
    }

    /**
     * With the androidEnableJoinRequest config flag on and the user not joined, input and the
     * camera are disabled and the join label shown; otherwise the normal input is restored and
     * cleared.
     */
    private void updateJoinState(boolean isJoined) {
        if (ParseConfig.getCurrentConfig().getBoolean("androidEnableJoinRequest", false) && !isJoined) {
            joinToChatLabel.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
            messageInput.setEnabled(false);
            // The disabled input shows the press-join text in the field itself.
            messageInput.setText(R.string.PRESS_JOIN);

            joinToChatLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    joinChat();
                }
            });
        } else {
            joinToChatLabel.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
            messageInput.setEnabled(true);
            messageInput.setText("");
        }
    }

    /**
     * Undoes the sending lock; initDialogue calls it during setup.
     */
    private void unlockSending() {
        sendButton.setEnabled(true);
        cameraButton.setEnabled(true);
        sendLocked = false;
    }

    /**
     * Enables media in a private chat when any of the conditions below holds; it never disables it
     * again.
     */
    private void checkMediaAllowed(List messages) {
        String currentUserId = currentUser.getObjectId();
        SDialogue sd = viewModel.getDialogue();

        long messagesCount = sd.getMessageCount();
        boolean thisUserAdmin = currentUser.getBoolean("isAdmin");

        if (messages != null) {
            boolean spammyMessages = isSpammyMessages(messages, currentUserId);
            boolean flagged = sd.isFlagged();
            boolean singleHashtag = isSingleHashtagMessage(messages);
            // Two count limits: more than 40 messages in the given list, or more than 50 in the
            // dialogue's stored count.
            boolean tooMuchMessages = messages.size() > 40;
            boolean tooManyMessages = messagesCount > 50L;
            boolean hasPremiumSupport = hasPremiumSupportMessage(messages, currentUserId);

            if (spammyMessages || flagged || singleHashtag || tooMuchMessages || tooManyMessages || hasPremiumSupport || thisUserAdmin) {
                enableMedia();
            }
        }
    }

    /**
     * Shown when the gallery test refuses the gallery; the superpower button opens
     * SuperPowersActivity and leaves the dialog open.
     */
    private void showGalleryNotAllowed() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.FOR_SUPER_POWER_ONLY));
        View mediaSettings = getLayoutInflater().inflate(R.layout.dialogue_gallery_not_allowed, null);

        dialog.setView(mediaSettings);

        Button getSpButton = (Button) mediaSettings.findViewById(R.id.dlgBtnGetSp);
        Button cancelButton = (Button) mediaSettings.findViewById(R.id.dlgBtnCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        getSpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaintent =
                        new Intent(ConversationActivityOldUI.this,
                                SuperPowersActivity.class);
                startActivity(mediaintent);
            }
        });

        dialog.show();
    }

    /**
     * If the EULA is not accepted yet, logs an analytics event and shows the EULA; accepting needs
     * nothing more, declining logs out.
     */
    private void checkEula() {
        if (!PrefsRepository.getInstance().isEulaAccepted()) {
            Map p = new HashMap();
            p.put("call_reason", "EULA in Conversation");
            AnalyticsHelper.logEvent("EULA_request", p, this);

            try {
                RequestEULA.show(this, () -> onEulaAccepted(), () -> onEulaDeclined());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static Unit onEulaAccepted() {
        return Unit.INSTANCE;
    }

    private Unit onEulaDeclined() {
        // signed out first, as on the main screen: a signed-in user is sent straight back from login
        new Thread(() -> Utils.performLogout(this, PrefsRepository.getInstance())).start();
        return Unit.INSTANCE;
    }

    private void clearInput() {
        messageInput.setText("");
    }

    /**
     * Called from the upload worker: the database cleanup runs there, and the list and button
     * changes are posted to the UI thread.
     */
    private void showUploadError() {
        Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
        dbHelper.deleteMessagesWithoutId();
        runOnUiThread(() -> {
            dropUnsentMessages();
            sendButton.setEnabled(true);
        });
    }

    /** Takes the unsent rows out of the shown list, once they are gone from the database. */
    private void dropUnsentMessages() {
        messages = Utils.filterValidMessages(messages);
        viewModel.setMessages(messages);
        updateMessageList(messages, true);
    }

    /**
     * Sends on an Enter key event and returns false so the default key handling still runs; a null
     * event sends nothing.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                sendTypedMessage();
                // The input is cleared once more shortly after the send.
                new Handler().postDelayed(() -> clearInput(), 1);
            }
        }

        return false;
    }

    /**
     * Shows an orange snackbar lifted above the input; without a caption or action it offers HIDE,
     * which dismisses it.
     */
    private void showSnackbar(String text, String actionCaption, Runnable r) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.conversation_root), text, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) snackBarView.getLayoutParams();
        // 125 pixels are added to the bottom margin so the bar clears the input row.
        params.bottomMargin += 125;
        snackBarView.setBackgroundColor(getColor(R.color.dark_orange));

        String caption = actionCaption == null ? getString(R.string.HIDE) : actionCaption;
        Runnable action = r == null ? () -> snackbar.dismiss() : r;

        snackBarView.setLayoutParams(params);

        // setDuration(5000) replaces LENGTH_LONG with five seconds.
        snackbar.setAction(caption, view -> runSnackbarAction(action, view)).setDuration(5000).show();
    }

    /**
     * Legacy history fetch: calls getMessagesAndRemoves for messages newer than the stored date
     * and passes the messages and deletes to the parser. Runs on fetchHistory's worker thread; the
     * spinner and fetchFinished are updated when the answer comes.
     */
    private void fetchHistoryLegacy() {
        // Preferences record that a history fetch started.
        PrefsRepository.getInstance().onHistoryFetch();

        // Delivered messages are collected before the cleanup thread starts.
        final List deliveredMessages = Utils.getDeliveredMessages(messages);

        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.deleteMessagesWithoutId();
            }
        }).start();

        // Inactive private chats send no laterThan date.
        boolean active = Utils.isChatActive(messages, currentUser.getObjectId());
        Map p = new HashMap();

        // no past messages if the chat is private and not active anymore
        if (!isPrivate || active) {
            final Date laterThan = dbHelper.getLaterThanDate(dialogueId);
            if (laterThan != null) {
                p.put("laterThan", laterThan);
            }
        }

        // Without a dialogue id nothing is requested, and fetchFinished stays false.
        if (dialogueId == null) {
            return;
        }

        p.put("dialogueId", dialogueId);

        if (viewModel.getDialogue() != null) {
            // msgCount goes along when the view model has a dialogue.
            p.put("msgCount", viewModel.getDialogue().getMessageCount());
        }

        p.put("v", String.valueOf(Utils.getAppVersionCode(this)));
        p.put("androidFlavor", Utils.getAppName());

        ParseCloud.callFunctionInBackground("getMessagesAndRemoves", p, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    try {
                        // Only a map answer is used; the message list and the removed ids are read
                        // from its messages and deletes keys.
                        if (object instanceof HashMap) {
                            Map obj = (HashMap) object;

                            List removes = (List) obj.get("deletes");
                            List array = (List) obj.get("messages");

                            processFetchedMessages(array, deliveredMessages, removes);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Utils.handleParseError(e, ConversationActivityOldUI.this);
                }

                // The finish bookkeeping runs whether or not the call succeeded.
                onFetchFinished();
                stopRefreshing();
            }
        });
    }

    private void scrollToBottom() {
        messageList.smoothScrollToPosition(messageList.getCount() + 1);
    }

    // open sticker dialog
    private void showStickerPicker() {
        // Sticker dialog: the top row lists the sets the user can use, the grid shows one set's
        // items, and a tap sends [sticker=name] or opens the purchase dialog. It needs iapResponse
        // loaded; any failure while building is printed and no dialog appears.
        try {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            View v = getLayoutInflater().inflate(R.layout.sticker_picker, null);

            dialog.setView(v);

            AutoGridView stickerGrid = (AutoGridView) v.findViewById(R.id.sticker_grid);

            RecyclerView stickerSets = (RecyclerView) v.findViewById(R.id.sticker_group_selector);
            stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.cancel();

                    if (stickerSetAvailable) {
                        Sticker sticker = (Sticker) stickers.get(position);
                        // A sticker named cat is sent as the text [sticker=cat].
                        String text = "[sticker=" + sticker.getName() + "]";
                        sendOrConfirmMessage(text, null, null);
                    } else {
                        showStickerPurchase();
                    }
                }
            });

            stickerSets.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            List sets = new ArrayList<>();
            sets.addAll(iapResponse.getStickers().getPurchasedFreeAvailableSetNames());

            if (sets.size() > 0) {
                // Availability starts from the first set being free or purchased.
                stickerSetAvailable = iapResponse.getStickers().isStickerSetFree((String) sets.get(0)) ||
                        iapResponse.getStickers().isStickerSetPurchased((String) sets.get(0));
            }

            // items are loaded by default
            stickers = toStickerList(iapResponse.getStickers().getItems()[0].getItems());

            // The grid and stickers start from the items of the first group in the IAP response.
            stickerGrid.setAdapter(new StickerAdapter(this, stickers, 0.25f));

            StickerSetsAdapter setsAdapter = new StickerSetsAdapter(this, sets);

            // The first set becomes the selected one unless a set was already chosen earlier on
            // this screen.
            if (selectedStickerSetId == null && setsAdapter.getItemCount() > 0) {
                selectedStickerSetId = setsAdapter.getSetName(0);
            }

            setsAdapter.setItemClickListener(new StickerSetsAdapter.ItemClickListener() {

                // Loads a set's items into the grid: free_stickers uses the free items and is
                // always available, other sets use their own items and are available when free or
                // purchased. A set with no item list leaves the grid and stickers unchanged.
                private Unit onStickerSetSelected(StickerSetsAdapter adapter, int position, AutoGridView grid, IAPResponse response) {
                    String setName = adapter.getSetName(position);
                    selectedStickerSetId = setName;

                    List<String> freeItems = response.getStickers().getFreeStickerItems();
                    List itemsObjects = new ArrayList();
                    for (String item : freeItems) {
                        itemsObjects.add(new Sticker(null, item, null));
                    }

                    if (setName.equals("free_stickers")) {
                        stickerSetAvailable = true;
                    } else {
                        List<String> items = response.getStickers().getItemsByIdx(setName);
                        stickerSetAvailable = response.getStickers().isStickerSetPurchased(setName) ||
                                response.getStickers().isStickerSetFree(setName);

                        if (items != null) {
                            itemsObjects = new ArrayList();
                            for (String item : items) {
                                itemsObjects.add(new Sticker(null, item, null));
                            }
                        } else {
                            itemsObjects = null;
                        }
                    }

                    if (itemsObjects != null) {
                        stickers = new ArrayList(itemsObjects);
                        grid.setAdapter(new StickerAdapter(ConversationActivityOldUI.this, itemsObjects, 0.25f));
                    }

                    return null;
                }

                @Override
                public void onItemClick(View view, int position) {
                    // The set's data is read from the IAP cache on each tap, so a purchase made
                    // meanwhile is seen.
                    IAPRepository.Companion.getFromCache(ConversationActivityOldUI.this, response
                            -> this.onStickerSetSelected(setsAdapter, position, stickerGrid, response));
                }
            });

            stickerSets.setAdapter(setsAdapter);

            // Cancelling the dialog clears StickerHelper's cache.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    StickerHelper.clearCache();
                }
            });

            // The dialog is made full screen by copying its window attributes and applying them
            // after show().
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            dialog.show();
            dialog.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * History fetch through FetchHistoryFromV2UseCase in the coroutine scope; the callback gets
     * null on success or the error, shown as a Parse error or a generic message, and finishes the
     * fetch bookkeeping in both cases.
     */
    private void fetchHistoryV2() {
        new FetchHistoryFromV2UseCase(coroutinesHelper.getScope()).fetch(this, dialogueId, messages, dbHelper, isPrivate, new Function1<Throwable, Unit>() {

            @Override
            public Unit invoke(Throwable e) {
                if (e != null) {
                    if (e instanceof ParseException) {
                        Utils.handleParseError((ParseException) e, ConversationActivityOldUI.this);
                    } else {
                        Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.ERROR_TRY_LATER),
                                2);
                    }
                }

                onFetchFinished();
                stopRefreshing();

                return null;
            }
        });
    }

    /**
     * Only taps on an already focused field scroll down; the tap that gives focus is handled by
     * the focus listener.
     */
    private void onInputClicked(View v) {
        if (!messageInput.hasFocus()) {
            return;
        }

        new Handler().postDelayed(() -> scrollToBottom(), 200);
    }

    /**
     * Opens the purchase dialog for the selected sticker set with price and size from
     * StickerHelper.availableStickers; a set not listed, or already purchased, gets price and size
     * 0.
     */
    private void showStickerPurchase() {
        if (currentUser == null) {
            return;
        }

        int stickerSetPrice = 0;
        int stickerSetSize = 0;

        for (Object o1 : StickerHelper.availableStickers) {
            AvailableStickersObject aso = (AvailableStickersObject) o1;
            if (selectedStickerSetId != null && selectedStickerSetId.equals(aso.getSetId()) && !aso.isPurchased()) {
                stickerSetSize = aso.getSize();
                // getCount supplies the price and getSize the set size.
                stickerSetPrice = aso.getCount();
                break;
            }
        }

        new PurchaseDialogue(ConversationActivityOldUI.this, new String[]{selectedStickerSetId},
                stickerSetPrice, stickerSetSize,
                new PurchaseDialogue.PurchaseActions() {
                    @Override
                    public void onPurchase(String[] items, String currency, int price, AlertDialog dialog) {
                        purchaseIapItem(items[0], currency, price, dialog);
                    }
                }).show();
    }

    /**
     * In private chats with pending messages enabled, returns the allowed photo users from the
     * database; otherwise null. It reads the database, so updateMessageList calls it off the UI
     * thread.
     */
    private List getPendingMessages() {
        return isPrivate && currentUser != null && PrefsRepository.getInstance().isPendingMessagesEnabled() ?
                dbHelper.getAllowedPhotoUsers(currentUser.getObjectId()) : null;
    }

    private void onSuperMessageClicked(View v) {
        refreshMessageModeUi();
    }

    /**
     * Utils.fileUri is static and is read back in onActivityResult case 2, so it must be set
     * before the camera starts.
     */
    private void openCamera() {
        // The static URI is cleared first so a failed setup leaves no old URI for
        // onActivityResult.
        Utils.fileUri = null;
        if (Camera.getNumberOfCameras() > 0) {
            try {
                Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Android 10 (API 29) and later get a content URI from the FileProvider, older
                // versions a file URI. If createPhotoFile returns null, building the URI fails and
                // the catch shows an error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Utils.fileUri = FileProvider.getUriForFile(this,
                            getString(R.string.FILE_PROVIDER), createPhotoFile(0));
                } else {
                    Utils.fileUri = Uri.fromFile(createPhotoFile(0));
                }

                imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.fileUri);

                // The photo comes back with request code 2.
                startActivityForResult(imageIntent, 2);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showStatusMessage(this,
                        getString(R.string.ERROR_TRY_LATER), 3);
            }
        } else {
            Utils.showStatusMessage(this, "no camera on device", 3);
        }
    }

    /**
     * Takes the dialogue's identity from the view model, removes its chat head, sets tempDialogue
     * to false, and resets the send lock and spinner.
     */
    private void initDialogue() {
        List chatHeads = ChatHeadHelper.chatHeads;
        if (chatHeads != null) {
            chatHeads.remove(dialogueId);
        }

        tempDialogue = false;
        founderId = viewModel.getDialogue().getFounderId();
        founderName = viewModel.getDialogue().getFounderName();
        dialogueId = viewModel.getDialogue().getDialogueId();
        guestName = viewModel.getDialogue().getGuestName();

        // In private chats opened with load_data, a user who is not the founder sees the founder's
        // name as guestName.
        if (isPrivate && loadDataOnStart) {
            if (currentUser != null && !founderId.equals(currentUser.getObjectId())) {
                guestName = founderName;
            }
        }

        unlockSending();
        stopRefreshing();
    }

    /**
     * The scroll button resumes following new messages and scrolls to the end.
     */
    private void onScrollFabClicked(View v) {
        autoScroll = true;
        messageList.smoothScrollToPosition(messageList.getCount() + 1);
    }

    /**
     * Watches the image store for new screenshots in private chats, when the androidEnableSSEvents
     * flag is on, storage permission is granted and the helper has a dialogue id. onStop removes
     * the observer.
     */
    private void registerScreenshotObserver() {
        Utils.checkPermissions(MainApplication.getAppContext());

        boolean screenshotNotificationsEnabled =
                ParseConfig.getCurrentConfig().getBoolean("androidEnableSSEvents", false);

        if (screenshotHelper != null &&
                !screenshotHelper.isDialogueIdEmpty() &&
                isPrivate &&
                Utils.hasStoragePermission(this) &&
                screenshotNotificationsEnabled) {
            screenshotObserver = screenshotHelper.getContentObserver();
            if (screenshotObserver == null) {
                return;
            }
            MainApplication.getAppContext().getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                    screenshotObserver
            );
        }
    }

    /**
     * Reads the other user's profile from the database; galleryPhotoTest calls it through its
     * supplier.
     */
    private SProfile getOtherProfile() {
        return dbHelper.getProfile(otherUserId);
    }

    /**
     * Trims stored messages of this chat; onCreate runs it on a worker thread.
     */
    private void trimStoredMessages() {
        dbHelper.trimOldMessages(dialogueId);
    }

    private void unregisterScreenshotObserver() {
        if (screenshotObserver != null) {
            MainApplication.getAppContext().getContentResolver().unregisterContentObserver(screenshotObserver);
        }
    }

    /**
     * Cleanup when the screen is destroyed: marks the chat read, may ask for a store review, trims
     * stored messages, updates the user cache and drops the subscriptions and online state for
     * this chat.
     */
    public void finishConversation() {
        if (dialogueId != null && dbHelper != null) {
            dbHelper.markDialogueReadAsync(dialogueId);

            // A review is requested when the dialogue says one is pending.
            if (viewModel.getDialogue().isReviewRequested()) {
                Utils.requestReview(this);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    dbHelper.trimOldMessages(dialogueId);
                }
            }).start();
        }

        try {
            // currentUser may be null if setup never completed; the user is read again and any
            // failure is printed.
            if (currentUser == null) {
                currentUser = Utils.getCurrentUser();
            }
            String currentUserId = currentUser.getObjectId();

            if (currentUserId != null) {
                dbHelper.updateUserCache(currentUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dialogueId != null) {
            PubNubHelper.unsubscribeFromChat(dialogueId);
            dbHelper.deleteOnline(dialogueId);
            HereNowHelper.unsubscribe();
        }

        KUtilsKt.logWithTag("endConversationActivity");
    }

    /**
     * Returns the live messages list, not a copy, so callers share later changes.
     */
    @Override
    public List getMessages() {
        return messages;
    }

    public boolean isMediaAllowed() {
        return mediaAllowed;
    }

    /**
     * Opens ProfileView for a message's sender or, with null, for the other private chat user. The
     * work runs on a new thread since it reads the profile from the database; the result returns
     * with request code 4463.
     */
    public void openProfile(Message curMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentUser == null || normalContactMode) {
                    return;
                }

                Intent viewProfileIntent = new Intent(ConversationActivityOldUI.this, ProfileView.class);
                findLastMessageIds();

                String otherProfileId;
                int senderAvatar;

                if (curMessage != null) {
                    otherProfileId = curMessage.getSenderId();
                    senderAvatar = curMessage.getAvatar();

                    // need to show last message
                    viewProfileIntent.putExtra("messageId", curMessage.getMessageId());
                    viewProfileIntent.putExtra("message", curMessage.getText());
                } else {
                    otherProfileId = otherUserId;
                    // Without a message the avatar comes from the stored profile, or 0 when there
                    // is no other user.
                    senderAvatar = otherProfileId != null && !otherProfileId.equals("none")
                            ? dbHelper.getProfile(otherProfileId).getAvatar() : 0;
                }

                // A missing or none user id shows an error instead of opening a profile.
                if (otherProfileId == null || otherProfileId.equals("none")) {
                    Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.ERROR_TRY_LATER), 2);
                    return;
                }

                viewProfileIntent.putExtra("userId", otherProfileId);
                viewProfileIntent.putExtra("private", isPrivate);
                viewProfileIntent.putExtra("public", isPublic);
                viewProfileIntent.putExtra("dialogueId", dialogueId);
                viewProfileIntent.putExtra("senderId", otherProfileId);
                viewProfileIntent.putExtra("avatar", senderAvatar);

                if (lastMessageId != null) {
                    viewProfileIntent.putExtra("last_message", lastMessageId);
                }

                if (lastPhotoMessageId != null) {
                    viewProfileIntent.putExtra("last_photo", lastPhotoMessageId);
                }

                if (curMessage != null && curMessage.getAccessories() != null) {
                    // Accessories are passed as the list's string form under the key accesories.
                    viewProfileIntent.putExtra("accesories", curMessage.getAccessories().toString());
                }

                try {
                    startActivityForResult(viewProfileIntent, 4463);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean isPrivateChat() {
        return isPrivate;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    // A private chat is blocked when its partner is among the users who blocked this user.
    @Override
    public boolean isBlocked() {
        return isPrivate && otherUserId != null && currentUser != null
                && BlockHelperKt.getBlockedByIds(currentUser.getObjectId(), this).contains(otherUserId);
    }

    // The message list's avatar tap hands the message over: it opens the sender's profile.
    @Override
    public void addMessage(Message message) {
        openProfile(message);
    }

    // The message list shows other users' photos while this is true: media is allowed in the chat.
    @Override
    public boolean isLoading() {
        return isMediaAllowed();
    }

    // A ban (error code003) empties the shown list.
    @Override
    public void clearMessages() {
        runOnUiThread(() -> {
            messages.clear();
            MessageAdapter adapter = (MessageAdapter) messageList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    // A message saved by AsyncMessagePersister reloads the list from the database.
    @Override
    public void refresh() {
        loadMessagesFromDb();
    }

    /**
     * Receives a list of loaded messages. It caches avatars and decrypts text first, then, while
     * the screen is active, merges the list into messages, sorts and trims it, checks the approval
     * state and redraws when anything was added or updated. The first call also starts the server
     * history fetch.
     */
    @Override
    public void setMessages(List loaded) {
        messagesReceived = true;

        // Other users' non-zero avatars are cached for private chats.
        if (isPrivate && currentUser != null) {
            String currentUserId = currentUser.getObjectId();

            for (Object o : loaded) {
                Message m = (Message) o;
                String senderId = m.getSenderId();

                if (senderId != null && !senderId.equals(currentUserId)) {
                    int otherAvatar = m.getAvatar();

                    if (otherAvatar != 0) {
                        Utils.cacheAvatar(otherAvatar);
                    }
                }
            }
        }

        // Secret chats decrypt each text in place, timing the batch for the log.
        if (secretChat) {
            KUtilsKt.logWithTag("starting batch message decryption", "encryption_performance");

            long startTime = new Date().getTime();
            for (Object o : loaded) {
                Message m = (Message) o;
                m.setText(KUtilsKt.decryptIfEncrypted(m.getText(), m.getDialogueId()));
            }

            KUtilsKt.logWithTag("message text batch decryption done in: " + (new Date().getTime() - startTime), "encryption_performance");
        }

        // A paused screen keeps the decrypted list but does not show it; the initial fetch below
        // is skipped too.
        if (!isActive) { return; }

        List filtered = Utils.filterValidMessages(loaded);

        if (!filtered.isEmpty()) {

            // Utils.buildNewMessagesObject merges the new rows into the current list and reports
            // how many were added and updated.
            NewMessagesObject des = Utils.buildNewMessagesObject(
                    this.messages, filtered, getApplicationContext(), this);

            // The database hands the newest first; the chat shows them oldest first.
            this.messages = Utils.sortMessagesByDate(des.getMessages());

            // we need to reapply adapter because of newly added items
            boolean newdata = !(des.getAddedCount() == 0 && des.getUpdatedCount() == 0);

            if (forceRecreate) {
                forceRecreate = false;
                newdata = true;
            }

            if (newdata) {
                // Only new data is trimmed, with the same filter applied again before the limit.
                this.messages = trimMessages(Utils.filterValidMessages(this.messages));
                List dataSet = this.messages;

                // An unapproved private chat becomes approved as soon as the other user's message
                // is present.
                if (isPrivate && !approved) {
                    if (Utils.hasMessageFromSender(dataSet, otherUserId)) {
                        approved = true;
                    }

                    if (!approved && !approvalDialogShown) {
                        approvalDialogShown = true;

                        showApprovalDialog();
                    }
                }

                viewModel.setMessages(this.messages);
                refreshMessageList(this.messages);
            } else if (messagesReceived && fetchFinished) {
                stopRefreshing();
            }
        }

        // The first result triggers one server fetch; a temporary dialogue skips it.
        if (needsInitialLoad) {
            needsInitialLoad = false;
            canFetchHistory = !tempDialogue;
            if (canFetchHistory) {
                fetchHistory();
            }
        }
    }

    /**
     * Called when a history fetch ends, successful or not.
     */
    public void onFetchFinished() {
        fetchFinished = true;
    }

    /**
     * Takes the loaded user and runs the whole conversation setup again with it.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        currentUser = user;
        setupConversation();
    }

    /**
     * Appends new messages to the adapter and returns how many were added and the earliest date. A
     * message counts as new when its id is unknown or null; known ids, replyTo values and the
     * admin time come from updateExistingMessages, and each added id is recorded so duplicates in
     * the same batch are skipped.
     */
    private NewMessagesAddingOutput addNewMessages(List messages, MessageAdapter aa, ExistingMessagesUpdateOutput eup) {
        List oldIds = eup.getOldIds();
        List oldReplyIds = eup.getOldDummyIds();
        long lastAdminTime = eup.getLastId();
        long earliestTime = eup.getLastDummyId();

        int messagesAddedToDataSet = 0;
        for (Object o : messages) {
            Message m = (Message) o;

            String mId = m.getMessageId();
            String replyTo = m.getReplyTo();
            long messageDate = m.getCreatedAt().getTime();
            boolean adminMessage = m.checkAdmin();
            String senderId = m.getSenderId();

            if (!oldIds.contains(mId) || mId == null) {
                if (senderId != null && senderId.equals("sDQnEsu6TC")) {
                    adminMessage = true;
                }

                // skip admin messages sent almost at the same time as the shown one
                if (isPrivate && adminMessage) {
                    // With the last admin row at 10000 ms, an admin message at 12500 gives a delta
                    // of 2500 and is skipped; one at 13000 gives 3000 and is added.
                    long delta = messageDate - lastAdminTime;
                    if (delta > -3000L && delta < 3000L) {
                        continue;
                    }
                }

                // Messages with an id are added when they have no replyTo or one not known yet.
                if ((mId != null && replyTo == null) ||
                        (mId != null && replyTo != null && !oldIds.contains(replyTo))) {
                    aa.add(m);

                    if (messageDate < earliestTime) {
                        earliestTime = messageDate;
                    }

                    oldIds.add(mId);

                    if (replyTo != null) {
                        oldIds.add(replyTo);
                    }
                } else {
                    // Messages without an id are added only when their replyTo is set and not yet
                    // in either list, so the same replyTo is added once.
                    if (replyTo == null || oldIds.contains(replyTo) || oldReplyIds.contains(replyTo)) {
                        continue;
                    }

                    aa.add(m);

                    if (messageDate < earliestTime) {
                        earliestTime = messageDate;
                    }

                    oldIds.add(replyTo);
                    oldReplyIds.add(replyTo);

                    if (mId != null) {
                        oldIds.add(mId);
                    }
                }

                // Every message that reaches this point was added.
                messagesAddedToDataSet++;
            }
        }

        return new NewMessagesAddingOutput(messagesAddedToDataSet, earliestTime);
    }

    /**
     * Reply rows ask the view model for the quoted message; the callback receives it.
     */
    private void loadReply(Message message, CustomCallback onFetched) {
        viewModel.fetchReplyMessage(message, onFetched);
    }

    /**
     * Sends at once in group and public chats. In private chats the message goes out when the chat
     * is accepted or the other user has written; otherwise MatesHelper decides, and a negative
     * answer shows the approval dialog instead.
     */
    private void sendOrConfirmMessage(String msg, Bitmap photo, byte[] video) {
        // no approval required
        if (!isPrivate) {
            sendMessageInternal(msg, photo, video);
            return;
        }

        boolean otherUserWrote = Utils.hasMessageFromSender(messages, otherUserId);
        boolean sharedContact = viewModel.getDialogue().getSubType() == DialogueSubType.PRIVATE_ACCEPTED;

        if (sharedContact || otherUserWrote) {
            sendMessageInternal(msg, photo, video);
            return;
        }

        MatesHelper.checkMutual(Utils.getSenderIds(messages).size(), otherUserId, this.dbHelper, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean yes) {
                if (yes) {
                    sendMessageInternal(msg, photo, video);
                } else {
                    showApprovalDialog();
                }
                return null;
            }
        });
    }

    /**
     * Registers the broadcast receiver and subscribes this chat to real-time updates, then starts
     * the first database load for chats that are not temporary. The subscriptions and the load
     * need dialogueId and currentUser.
     */
    private void registerReceivers() {
        try {
            IntentFilter filter = new IntentFilter();

            filter.addAction("chat.anti.CONV_UPDATE");
            filter.addAction("chat.anti.CONV_SET_ID");
            filter.addAction("chat.anti.BAN_SCREEN");
            ContextCompat.registerReceiver(this, dialogueUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // subscribe to messages and typing indicators
        if (dialogueId != null && currentUser != null) {
            // Group and public chats subscribe to the chat channel; the chat channel is also
            // subscribed when otherUserId equals the id compared below.
            if (!isPrivate) {
                PubNubHelper.subscribeToChat(dialogueId);
            }

            if (otherUserId != null && otherUserId.equals("ZY1Nl9w6MP")) {
                PubNubHelper.subscribeToChat(dialogueId);
            }

            HereNowHelper.subscribe(dialogueId);

            // The user's private channel is the pvtChannelId field, or the user id when it is
            // unset.
            String channel = currentUser.getString("pvtChannelId");
            PubNubHelper.subscribeToChannel(channel == null ? currentUser.getObjectId() : channel);

            // Starts the first DB load. needsInitialLoad then makes setMessages fetch server
            // history once.
            if (!tempDialogue) {
                needsInitialLoad = true;
                loadInitialMessages();
            }
        }
    }

    /**
     * Called when the list reaches its end under the new scroll behaviour: hides the scroll button
     * if it is shown and either autoScroll was on or the last visible row is the last message, and
     * turns autoScroll on in the latter case.
     */
    private Unit onBottomReached() {
        Message lastVisibleMessage = (Message) messageList.getItemAtPosition(messageList.getLastVisiblePosition());
        Message dsMessage = (Message) messages.get(messages.size() - 1);

        // The comparison is by object identity, so the adapter must hold the same Message objects
        // as messages.
        boolean dataSetEnd = dsMessage == lastVisibleMessage;

        if ((autoScroll || dataSetEnd) && bottomPanelShown) {
            hideScrollFab();
        }

        if (dataSetEnd) {
            autoScroll = true;
        }

        return null;
    }

    /**
     * Called when the user scrolls away from the end: shows the scroll button if the list was
     * following, then stops following.
     */
    private Unit onScrolledAway() {
        if (autoScroll && !bottomPanelShown) {
            showScrollFab();
        }
        autoScroll = false;
        return null;
    }

    private Unit enableAutoScroll() {
        autoScroll = true;
        return null;
    }

    private Unit disableAutoScroll() {
        autoScroll = false;
        return null;
    }

    /**
     * Builds and sends one message. It counts sends for the captcha, picks the receiver, applies
     * the flood and secret rules, saves a local copy with a dummyId and shows it at once, then
     * hands the server object to uploadAndSend.
     */
    private void sendMessageInternal(String msg, Bitmap bitmap, byte[] video) {
        sendCount++;

        if (captchaWindowStart == 0L) {
            captchaWindowStart = new Date().getTime();
        }

        // The 50th send, four minutes after the window started, shows the captcha; the captcha
        // does not hold back this send.
        if (sendCount >= 50 && new Date().getTime() - captchaWindowStart <= 300000L) {
            CaptchaHelper.show(this, new CustomCallback() {
                @Override
                public void onProgress(Object val) {
                    sendCount = 0;
                    captchaWindowStart = 0L;
                }
            });
        }

        // The lock is checked after counting, so locked attempts still count toward the captcha.
        if (sendLocked) {
            return;
        }

        String toField;

        // toField names the recipient: the other user in private chats, public or group otherwise.
        if (isPrivate) {
            toField = otherUserId;
        } else if (isPublic) {
            toField = "public";
        } else {
            toField = "group";
        }

        String receiver;
        String otherName;

        // For a temporary dialogue the chat id becomes freshDialogue, the view model is told, and
        // the send button is disabled until sendFirstMessage answers.
        if (tempDialogue) {
            dialogueId = "freshDialogue";
            viewModel.onTempDialogueSending();
            sendButton.setEnabled(false);

            // From a contact, the receiver is none and the name is the invited username; without a
            // username both fall back to toField.
            if (fromContact) {
                otherName = username;
                if (otherName != null) {
                    receiver = "none";
                } else {
                    receiver = toField;
                    otherName = toField;
                }
            } else {
                // Otherwise the other user id is both name and receiver, and founderName becomes
                // the user's profile name.
                otherName = otherUserId;
                if (otherName != null) {
                    founderName = currentUser.getString("profileName");
                    receiver = otherName;
                } else {
                    receiver = toField;
                    otherName = toField;
                }
            }
        } else {
            receiver = toField;
            otherName = toField;
        }

        // Empty text stops here, after the receiver and temporary dialogue setup above.
        if (msg == null || msg.isEmpty()) {
            return;
        }

        boolean floodBasedSendLimitReached = isFlooding(msg);

        ParseObject po = new ParseObject("Messages");
        // Without a receiver the screen closes.
        if (receiver == null) {
            finish();
            return;
        }
        po.put("receiver", receiver);

        String text;

        // A flooding message is replaced by the blocked-for-flood text and marked antiFlood false;
        // uploadAndSend and saveMessage then do not send it, though the local copy is still shown.
        if (floodBasedSendLimitReached) {
            text = getString(R.string.BLOCKED_FOR_FLOOD);
            po.put("antiFlood", Boolean.FALSE);
        } else {
            po.put("antiFlood", Boolean.TRUE);
            text = msg;
        }

        if (secretChat) {
            // text content is encrypted, media is only marked
            if (!text.contains("[photo]") && !text.contains("[video]")) {
                text = KUtilsKt.encryptText(text, dialogueId);
            } else {
                // Media markers get the marker appended here instead of being encrypted.
                text += "[sEcr3T]";
            }
        }

        KUtilsKt.logWithTag("sending message sized " + text.length(), "encryption_test");

        po.put("message", text);
        po.put("dialogue", dialogueId);
        // po2 is the local copy with sender, avatar, date and readable text; po stays as the
        // object sent to the server.
        ParseObject po2 = Utils.copyMessage(po);
        po2.put("senderId", currentUser.getObjectId());

        avatar = Utils.getAvatarId(currentUser);
        po2.put("avatar", avatar);
        po2.put("blessed", currentUser.getBoolean("isVIP") && currentUser.getBoolean("blessed"));

        final Date date = new Date();

        po2.put("createdAt", date);

        // The local copy stores the decrypted text so it is shown readable.
        po2.put("message", KUtilsKt.decryptIfEncrypted(text, dialogueId));

        // saveParseMessage stores the copy and returns the dummyId that later ties the server
        // result to this row.
        final String dummyId = dbHelper.saveParseMessage(po2, messages, this);
        po2.put("dummyId", dummyId);

        if (currentUser.get("accessories") != null) {
            po2.put("accessories", currentUser.get("accessories"));
        }

        // The row is shown and the input cleared before any upload starts.
        Message msgObject = Utils.parseMessage(po2, this);
        messages.add(msgObject);
        messageInput.setText("");
        updateMessageList(messages, true);

        uploadAndSend(bitmap, video, po, floodBasedSendLimitReached, dummyId, date, text, otherName, receiver);
    }

    /**
     * Requests a share link for a message with v1:message.share; a url in the answer is shown in
     * an image dialog, and a status key shows a try-later message.
     */
    private void shareMessage(String messageId) {
        Utils.showProgress(this);
        Map map = new HashMap<>();
        map.put("messageId", messageId);
        map.put("v", Utils.getAppVersionCode(this));
        ParseCloud.callFunctionInBackground("v1:message.share", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                Utils.hideProgress(ConversationActivityOldUI.this);
                if (e == null && o instanceof Map) {
                    try {
                        Map result = (Map) o;
                        if (result.containsKey("url")) {
                            new ImageViewDialogue(ConversationActivityOldUI.this, (String) result.get("url")).show();
                        }
                        if (result.containsKey("status")) {
                            Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.ERROR_TRY_LATER), 0);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.ERROR), 3);
                    }
                } else {
                    Utils.showStatusMessage(ConversationActivityOldUI.this, getString(R.string.ERROR), 3);
                }
            }
        });
    }

    // empty input: the send button turns into the gift button
    private void showSendButton() {
        stickerButton.setVisibility(View.VISIBLE);
        if (giftBitmap != null) {
            sendButton.setImageBitmap(giftBitmap);
        }
        if (ExtensionsKt.isRedesign()) {
            sendButton.setColorFilter(getResources().getColor(R.color.anti_red));
        } else {
            sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
        }
        sendButton.setPadding(15, 15, 15, 15);
        // In private chats the gift button opens the confirm dialog; in other chats it opens the
        // member list with the gift extra.
        if (isPrivate) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.showConfirmDialog(isPrivate, dialogueId, otherUserId, ConversationActivityOldUI.this, "c_send");
                }
            });
        } else {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ConversationActivityOldUI.this, UsersActivity.class);
                    intent.putExtra("dialogueId", dialogueId);
                    intent.putExtra("chatname", guestName);
                    intent.putExtra("public", isPublic);
                    intent.putExtra("private", isPrivate);
                    intent.putExtra("gift", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
            });
        }
    }

    /**
     * Attachment dialog: gallery, camera and gifts in every chat, video in private and secret
     * chats. Each button closes the dialog first; camera and video show the permission disclosure
     * when their flag is missing.
     */
    private void showAttachmentPicker() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.logo);
        detectCameras();
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = null;
        try {
            view = layoutInflater.inflate(R.layout.pick_attachment_dialogue, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (view != null) {
            dialog.setView(view);
            ImageView galleryButton = (ImageView) view.findViewById(R.id.gallery);
            ImageView photoButton = (ImageView) view.findViewById(R.id.camera);
            ImageView giftsButton = (ImageView) view.findViewById(R.id.gifts);
            ImageView videoButton = (ImageView) view.findViewById(R.id.video);
            // Video starts hidden and is shown below only when allowed.
            videoButton.setVisibility(View.GONE);
            boolean videoAllowed;
            if (isPrivate) {
                giftsButton.setVisibility(View.VISIBLE);
                videoButton.setVisibility(View.VISIBLE);
                giftsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.logMessage("gifts button clicked");
                        dialog.cancel();
                        SProfile profile = new SProfile();
                        profile.setDisplayName(guestName);
                        profile.setUserId(guestId);
                        Utils.showConfirmDialog(isPrivate, dialogueId, otherUserId, ConversationActivityOldUI.this, "c_cam");
                    }
                });
                videoAllowed = true;
            } else {
                giftsButton.setVisibility(View.VISIBLE);
                // Group video is allowed only in secret chats.
                videoAllowed = secretChat;
                giftsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.logMessage("gifts group button clicked");
                        dialog.cancel();
                        Intent intent = new Intent(ConversationActivityOldUI.this, UsersActivity.class);
                        intent.putExtra("dialogueId", dialogueId);
                        intent.putExtra("chatname", guestName);
                        intent.putExtra("public", isPublic);
                        intent.putExtra("private", isPrivate);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    }
                });
            }
            if (videoAllowed) {
                videoButton.setVisibility(View.VISIBLE);
                videoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        if (Utils.canCallVideo) {
                            showCameraPicker();
                        } else {
                            showPermissionDisclosure(MediaPermissionRequest.Video);
                        }
                    }
                });
            }
            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.logMessage("gallery button clicked");
                    dialog.cancel();
                    openGallery();
                }
            });
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (Utils.canUseCameraStorage) {
                        openCamera();
                    } else {
                        showPermissionDisclosure(MediaPermissionRequest.Photo);
                    }
                }
            });
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the send icon for typed text, hides the sticker button and makes the button send the
     * input.
     */
    private void showMicButton() {
        stickerButton.setVisibility(View.GONE);
        sendButton.setImageDrawable(ExtensionsKt.getDrawableCompat(this, R.drawable.ic_send_black_36dp));
        if (ExtensionsKt.isRedesign()) {
            sendButton.setColorFilter(getResources().getColor(R.color.anti_red));
        } else {
            sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
        }
        sendButton.setPadding(10, 10, 10, 10);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTypedMessage();
            }
        });
    }

    /**
     * Dispatches results by request code: 3 gallery, 2 camera photo, the cropper's code, 341
     * recorded video, 4463 profile screen. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    onGalleryResult(returnedIntent);
                    break;
                // Camera photo: the image is loaded from the static Utils.fileUri with its
                // rotation corrected, scaled, watermarked as camera and previewed on the UI
                // thread.
                case 2:
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap bitmap = Utils.scaleBitmapToDefault(CameraPhotoRoationFixerKt.loadRotatedBitmap(
                                            Utils.fileUri, ConversationActivityOldUI.this));
                                    final Bitmap finalBitmap = new MediaSourceWatermarkSetter(bitmap,
                                            MediaSourceWatermarkSetter.SourceType.CAMERA).apply();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showSendPreview(finalBitmap, new CustomCallback() {
                                                @Override
                                                public void onProgress(Object val) {
                                                    if (val instanceof Bitmap) {
                                                        Bitmap bitmap = (Bitmap) val;

                                                        sendOrConfirmMessage("[photo]",
                                                                bitmap, null);
                                                    }

                                                    // After confirming, the photo file is deleted;
                                                    // cancelling the preview keeps it.
                                                    Utils.deleteFile(Utils.fileUri.getPath(), ConversationActivityOldUI.this);
                                                }
                                            });
                                        }
                                    });
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    // A failure shows the error's message as status.
                                    Utils.showStatusMessage(ConversationActivityOldUI.this, e.getMessage(), -1);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.logMessage("error camera request");
                        Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
                    }
                    break;
                // Cropped gallery image: decoded from the cropper's URI, watermarked as gallery,
                // previewed and sent as a photo.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    Utils.showProgress(this);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Uri mediaUri = CropImage.getActivityResult(returnedIntent).getUri();

                                Bitmap bitmap = Utils.decodeSampledBitmap(getApplicationContext(),
                                        mediaUri);

                                final Bitmap finalBitmap = new MediaSourceWatermarkSetter(bitmap,
                                        MediaSourceWatermarkSetter.SourceType.GALLERY).apply();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        showSendPreview(finalBitmap, new CustomCallback() {
                                            @Override
                                            public void onProgress(Object val) {
                                                if (val instanceof Bitmap) {
                                                    Bitmap bitmap = (Bitmap) val;
                                                    sendOrConfirmMessage("[photo]", bitmap, null);
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.logMessage("error cropping photo");
                            }

                            Utils.hideProgress(ConversationActivityOldUI.this);
                        }
                    }).start();
                    break;
                case 341:
                    onVideoRecorded(returnedIntent);
                    break;
                // ProfileView reports a complaint; the reported user's messages with that text are
                // masked.
                case 4463:
                    boolean complained = returnedIntent.getBooleanExtra("complained", false);
                    String userId = returnedIntent.getStringExtra("userId");
                    String msgtext = returnedIntent.getStringExtra("msgtext");

                    if (complained) {
                        // hide message content with provided user id and text
                        messages = maskMessages(messages,
                                userId, msgtext);
                        viewModel.setMessages(messages);
                        refreshMessageList(messages);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the text of every message from the given user with exactly the given text by five
     * asterisks, in place; the same list is returned.
     */
    private List maskMessages(List dl, String messageOwnerId, String msgText) {

        for (Object o1 : dl) {
            Message m = (Message) o1;
            String currOwnerId = m.getSenderId();
            String currMsg = m.getText();

            if (currOwnerId.equals(messageOwnerId) &&
                    currMsg.equals(msgText)) {
                m.setText("*****");
            }
        }

        return dl;
    }

    /**
     * Sends the typed text. Taps within 1000 ms of the last send are ignored, the field is cleared
     * first, and bare media markers are dropped.
     */
    private void sendTypedMessage() {
        if (new Date().getTime() - lastSendTime < 1000) {
            return;
        }

        if (messageInput == null) {
            return;
        }

        if (messageInput.getText() == null) {
            return;
        }

        String text = messageInput.getText().toString().trim();
        try {
            messageInput.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The time is recorded even when the text is dropped below, so a dropped marker still
        // starts the 1000 ms wait.
        lastSendTime = new Date().getTime();

        // Typed [photo], [video] or [audio], in any letter case, are not sent, so typed text is
        // not taken for a media message.
        if (text.equalsIgnoreCase("[photo]") || text.equalsIgnoreCase("[video]") || text.equalsIgnoreCase("[audio]")) {
            return;
        }

        // Empty text continues and is stopped later in sendMessageInternal.
        sendOrConfirmMessage(text, null, null);
    }

    /**
     * Masks the first adapter row with the given id and redraws; used after a complaint succeeds.
     */
    private void maskMessage(String objectId) {
        try {
            MessageAdapter a = (MessageAdapter) messageList.getAdapter();

            int aCount = a.getCount();
            for (int index = 0; index < aCount; index++) {
                Message m = a.getItem(index);
                if (m != null) {
                    String msgId = m.getMessageId();
                    if (msgId != null && msgId.equals(objectId)) {
                        m.setText("*****");
                        break;
                    }
                }
            }

            a.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compression callback: while path is null it shows the percentage and elapsed seconds, and
     * once a path arrives it closes the dialog and sends that file, deleting it. For 42.5 and 3200
     * ms the text is 42.5% (3).
     */
    private Unit onCompressionProgress(String path, Float progress, Long elapsed) {

        loadingDialog.show();

        if (path == null) {
            loadingDialog.setInfo(progress + "% (" + elapsed / 1000L + ")");
            return null;
        }

        loadingDialog.dismiss();
        sendVideoFile(path, true);

        return null;
    }

    /**
     * With token messaging on, messages without an uploaded media file go through the view model.
     * Everything else is saved with saveInBackground.
     */
    private void saveMessage(ParseObject po, boolean flood, String dummyId, Date date, byte[] data, ParseFile mediaFile, String text) {
        // Flooding messages do not reach the server.
        if (flood) {
            return;
        }

        // Only messages without an uploaded file take the token path.
        if (tokenMessagingEnabled && mediaFile == null) {
            viewModel.sendTokenMessage(text, dummyId, this, new GenericCallback<Message>() {
                @Override
                public void onError(Throwable e) {
                    // Too few tokens offers the coin store with the super text price and this chat
                    // id.
                    if (e instanceof ServerExceptionResponse.NotEnoughTokensError) {
                        showSnackbar(getString(R.string.ANTITOKEN_NOT_ENOUGH),
                                getString(R.string.BUY_TOKENS),
                                new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(ConversationActivityOldUI.this, AntiCoinStore.class);
                                i.putExtra("price", iapResponse.getActionPrices().getSendSuperText().getTokens());
                                i.putExtra("dialogue", dialogueId);
                                startActivity(i);
                            }
                        });
                    } else if (e instanceof ServerExceptionResponse) {
                        ServerExceptionResponse err = (ServerExceptionResponse) e;

                        // Server errors become a ParseException with the server's code and
                        // message, so onSendFailed handles them like Parse errors.
                        onSendFailed(new ParseException(err.getStatusCode(), err.getErrorMessage(), e));
                    } else {
                        onSendFailed(new ParseException(e));
                    }
                }

                @Override
                public void onSuccess(Message item) {
                    // Success reloads the list from the database rather than adding the returned
                    // message.
                    loadMessagesFromDb();
                }
            });
        } else {
            // Everything else is saved by Parse; onMessageSaved receives the result with the data
            // needed to finish the local copy.
            po.saveInBackground((SaveCallback) e -> onMessageSaved(po, dummyId, date, data, mediaFile, e));
        }
    }

    /**
     * Picks the V2 or legacy history fetch by remote config on a new thread;
     * RemoteConfigManager.getInstance must be available here.
     */
    private void fetchHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (RemoteConfigManager.getInstance().isHistoryV2Enabled()) {
                    fetchHistoryV2();
                } else {
                    fetchHistoryLegacy();
                }
            }
        }).start();
    }

    private Unit onCompressionError(Throwable e) {
        Utils.showStatusMessage(this, getString(R.string.ERROR), 3);
        return null;
    }

    /**
     * Sends a message that creates a new private chat through the sendMessage cloud function. On
     * success it adopts the returned dialogue id and receiver, broadcasts the id, saves the new
     * dialogue locally and parses the message; on failure it removes the unsent rows. The send
     * button is enabled again either way.
     */
    private void sendFirstMessage(String message, String otherName, String otherObject, String dummyId, String mediaData) {
        Map p = new HashMap();
        p.put("dialogueId", dialogueId);
        p.put("message", message);

        if (mediaData != null) {
            p.put("mediaData", mediaData);
        }

        p.put("otherName", otherName);
        p.put("otherProfileName", guestName);
        p.put("otherObject", otherObject);
        p.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
        p.put("androidFlavor", Utils.getAppName());

        // The call is made only when the chat id, message, names and receiver are all set.
        if (dialogueId == null || message == null || otherName == null || guestName == null ||
                otherObject == null) {
            return;
        }

        ParseCloud.callFunctionInBackground("sendMessage", p, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject pc, ParseException e) {
                if (e == null) {
                    if (tempDialogue) {
                        final String newDialogueId = pc.getString("dialogue");
                        otherUserId = pc.getString("receiver");
                        Date createdAt = pc.getCreatedAt();

                        dialogueId = newDialogueId;
                        viewModel.setDialogueId(newDialogueId);

                        // The screenshot helper was built without an id for the new chat, so it is
                        // recreated and registered now.
                        if (screenshotHelper.isDialogueIdEmpty() && dialogueId != null) {
                            screenshotHelper = new ScreenshotHelper(dialogueId);
                            registerScreenshotObserver();
                        }

                        // Utils.broadcastDialogueId announces the new id.
                        Utils.broadcastDialogueId(dialogueId, ConversationActivityOldUI.this);

                        // every new conversation should be sent to top of the chats list
                        SDialogue pd = new SDialogue(
                                dialogueId,
                                currentUser.getObjectId(),
                                otherUserId,
                                message,
                                guestName,
                                false, true, createdAt,
                                founderName,
                                createdAt,
                                1L,
                                0
                        );

                        if (fromContact) {
                            pd.setContactUsername(username);
                        }

                        pd.setMessageCount(1);
                        pd.setUnreadCount(0);
                        pd.setActiveState(1);

                        // The new dialogue is saved with message count 1, unread count 0 and
                        // active state 1.
                        dbHelper.saveDialogue(pd, currentUser.getObjectId());

                        tempDialogue = false;
                        fromContact = false;
                    }

                    pc.put("dummyId", dummyId);

                    if (currentUser != null) {
                        try {
                            // The stored accessories take entries 0, 2 and 4 of the user's
                            // accessories list; a shorter or missing list throws and the key is
                            // left out.
                            List accessories = currentUser.getList("accessories");
                            List vipAccessories = new ArrayList();
                            vipAccessories.add("none");
                            vipAccessories.add("none");
                            vipAccessories.add("none");
                            vipAccessories.set(0, (String) accessories.get(0));
                            vipAccessories.set(1, (String) accessories.get(2));
                            vipAccessories.set(2, (String) accessories.get(4));
                            pc.put("accesories", vipAccessories);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    List set = new ArrayList();
                    set.add(pc);
                    new POtoSMParser(set, dialogueId, false, ConversationActivityOldUI.this, null).execute();
                } else {
                    // On failure the sticker flag is reset and unsent rows are removed from the
                    // database and the list.
                    stickerSetAvailable = false;
                    dbHelper.deleteMessagesWithoutId();
                    dropUnsentMessages();
                    Utils.handleParseError(e, ConversationActivityOldUI.this);
                }

                sendButton.setEnabled(true);
            }
        });
    }

    /**
     * Sets hasFrontCamera and hasBackCamera from the camera list. The loop ends at the first front
     * camera, so only cameras listed before it are seen: ids 0 back and 1 front set both flags, id
     * 0 front sets only the front flag.
     */
    private void detectCameras() {
        try {
            for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFrontCamera = true;
                    break;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    hasBackCamera = true;
                }

                if (hasFrontCamera && hasBackCamera) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmVideo(final Bitmap thumb, final byte[] video) {
        // the thumbnail is only shown in the preview, the video itself is sent
        showSendPreview(thumb, new CustomCallback() {
            @Override
            public void onProgress(Object val) {
                sendOrConfirmMessage("[video]", null, video);
            }
        });
    }

    /**
     * Shows the other user's avatar in the header of a private chat: from the messages when
     * ExtensionsKt.findAvatar finds one, otherwise after fetching the profile.
     */
    private void loadPrivateAvatar() {
        if (!isPrivate) {
            return;
        }

        SProfile sp = dbHelper.getProfile(otherUserId);
        Integer accessoryId = ExtensionsKt.findAvatar(messages, otherUserId);

        if (accessoryId == null || accessoryId == 0) {
            CustomCallback c = new CustomCallback() {
                @Override
                public void onProgress(Object val) {
                    SProfile p = (SProfile) val;
                    showProfileAvatar(p.getAvatar(), p);
                }
            };

            Utils.fetchUserProfile(otherUserId, this, c, false);
        } else {
            showProfileAvatar(accessoryId, sp);
        }
    }

    /**
     * Asks the server once per screen whether a non-admin, non-member user can ban in this group
     * or public chat: onProgress marks the user as member and syncs members, onSuccess removes the
     * stored membership.
     */
    private void requestMembershipCheck() {
        boolean shouldFetchMembers = !isAdmin && !isMember && !isPrivate && !fetchRequested;
        if (shouldFetchMembers) {
            fetchRequested = true;
            KUtilsKt.checkCanIBan(dialogueId, this, new CustomCallback() {
                @Override
                public void onSuccess(Object val) {
                    super.onSuccess(val);
                    if (currentUser != null) {
                        dbHelper.removeMembership(dialogueId, currentUser.getObjectId());
                    }
                }

                @Override
                public void onProgress(Object val) {
                    isMember = true;

                    if (currentUser != null) {
                        KUtilsKt.syncMembers(dialogueId, currentUser.getObjectId(), ConversationActivityOldUI.this);
                    }
                }
            });
        }
    }

    /**
     * A chat in the moderated list makes the user a member; this method never clears it.
     */
    private Unit onModeratedChatsLoaded(List chatIds) {
        if (chatIds.contains(dialogueId)) {
            isMember = true;
        }
        return null;
    }

    /**
     * A non-null avatar id from the messages is drawn with the profile's accessories; otherwise
     * the profile's own avatar is used.
     */
    private void showProfileAvatar(Integer accessoryId, SProfile p) {
        if (accessoryId != null) {
            AccessoryUtilsKt.getAvatarAsync(accessoryId, p.getAccessories(),
                    this, 0.2f, 0, null,
                    b -> this.showAvatar(b));
        } else {
            AccessoryUtilsKt.getAvatarAsync(p.getAvatar(), p.getAccessories(),
                    this, 0.2f, 0, null,
                    b -> this.showFallbackAvatar(b));
        }
    }

    /**
     * Returns true when both sides sent more than one non-photo message, for example 2 own and 2
     * other. It also returns true as soon as the other user sent a message whose accessories list
     * holds the special flag. A true result enables media in checkMediaAllowed.
     */
    private static boolean isSpammyMessages(List messages, String currentUserId) {
        int sameUserMsgs = 0;
        int otherMsgs = 0;
        boolean messagesAllowed = false;

        for (Object o : messages) {
            Message m = (Message) o;
            String sender = m.getSenderId();
            String text = m.getText();
            boolean sameUserMsg = sender != null && sender.equals(currentUserId);

            boolean gift = hasSpecialFlag(m.getAccessories());

            // photo messages are not counted
            if (!text.equals("[photo]") && !text.toLowerCase().equals("new photo")) {
                if (sameUserMsg) {
                    sameUserMsgs++;
                } else {
                    otherMsgs++;
                    if (gift) {
                        messagesAllowed = true;
                        break;
                    }
                }
            }

            if (sameUserMsgs > 1 && otherMsgs > 1) {
                messagesAllowed = true;
                break;
            }
        }
        return messagesAllowed;
    }

    /**
     * A successful join enables the input; a failure shows a try-later toast.
     */
    private Unit onJoinResult(Boolean joined) {
        if (joined) {
            updateJoinState(true);
        } else {
            Toast.makeText(this, R.string.ERROR_TRY_LATER, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Sets the title from the contact name or Utils.getChatTitle and stores it in chatName. The
     * shown title is empty when it equals the user's own profile name.
     */
    private void updateTitle() {
        String title;
        if (normalContact) {
            title = contactName;
        } else {
            title = Utils.getChatTitle(founderId, founderName, isPrivate, guestName, currentUser.getObjectId());
        }
        chatName = title;
        String shownTitle = "";
        if (title == null) {
            title = "";
        }
        if (currentUser != null) {
            String profileName = currentUser.getString("profileName");
            // A title equal to the user's profile name leaves the bar title empty.
            if (!title.equals(profileName == null ? "" : profileName)) {
                shownTitle = title;
            }
        } else {
            shownTitle = title;
        }
        SpannableString spannableTitle = Utils.toSpannable(shownTitle);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(spannableTitle);
        }
        if (ExtensionsKt.isRedesign()) {
            chatNameLabel.setText(spannableTitle);
        }
    }

    /**
     * Registers the receivers, which also starts the first load, and sets the initial button
     * colors and gift state.
     */
    private void setupUi() {
        registerReceivers();
        sendButton.setColorFilter(getResources().getColor(R.color.gray));
        if (ExtensionsKt.isRedesign()) {
            cameraButton.setColorFilter(getResources().getColor(R.color.anti_red));
        } else {
            cameraButton.setColorFilter(getResources().getColor(R.color.gray));
        }
        showSendButton();
    }

    /**
     * Super message mode with typed text gets the gradient background; otherwise it is transparent
     * in the redesign and white in the old layout.
     */
    private void updateSendButtonBackground(int length) {
        ConversationViewModel.MessageMode mode = viewModel.getMessageMode();
        int defaultBackground;
        if (ExtensionsKt.isRedesign()) {
            defaultBackground = R.color.transparent;
        } else {
            defaultBackground = R.color.white;
        }
        if (length > 0) {
            int background = mode != ConversationViewModel.MessageMode.Normal ? R.drawable.sm_gradient_bg : defaultBackground;
            sendButton.setBackground(ContextCompat.getDrawable(this, background));
        } else {
            sendButton.setBackground(ContextCompat.getDrawable(this, defaultBackground));
        }
    }

    /**
     * The notification is cancelled by the id KUtilsKt.hashTextToInt gives for the trimmed
     * dialogue id.
     */
    private void cancelNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(KUtilsKt.hashTextToInt(dialogueId.trim()));
    }

    private void joinChat() {
        viewModel.joinChat(joined -> onJoinResult(joined));
    }

    /**
     * Requests only missing permissions, with code 43 for photo, 46 for video and 50 for gallery;
     * onRequestPermissionsResult continues with the same codes. With nothing missing no request is
     * made, so onRequestPermissionsResult does not run for it.
     */
    private void requestMediaPermissions(MediaPermissionRequest request) {
        ArrayList list = getMissingPermissions(request);
        if (!list.isEmpty()) {
            String[] permissions = (String[]) list.toArray(new String[0]);
            int requestCode;
            switch (request) {
                case Photo:
                    requestCode = 43;
                    break;
                case Video:
                    requestCode = 46;
                    break;
                default:
                    requestCode = 50;
                    break;
            }
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Marks media as not allowed and makes the camera button show a hold-on notice instead of the
     * picker; enableMedia restores the picker.
     */
    private void disableMedia() {
        mediaAllowed = false;
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(ConversationActivityOldUI.this).create();
                String title = getString(R.string.HOLD_ON);
                dialog.setMessage(getString(R.string.MEDIA_APPROVAL));
                dialog.setTitle(title);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forces the soft keyboard open; used after accepting a chat.
     */
    private void showKeyboard() {
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The change is posted to the view's queue; nothing happens unless showRefreshSpinner is true.
     */
    private void showRefreshing() {
        if (showRefreshSpinner) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Runs the action picked in the message menu; the ids are those added in the context menu
     * listener. Positions past the list end show an error, and true is returned in every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info == null) {
            return true;
        }

        int menuItemIndex = item.getItemId();

        int itemsCount = messageList.getCount();
        if (info.position < itemsCount) {
            final Message a = (Message) messageList.getItemAtPosition(info.position);
            final String text = a.getText();
            final String senderId = a.getSenderId();

            // The sender's avatar is built synchronously for the report dialogs' icon.
            Bitmap aBitmap = AccessoryUtilsKt.getAvatarLegacy(a.getAvatar(), a.getAccessories(),
                    this, 0.3f, 0, null);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), aBitmap);

            switch (menuItemIndex) {
                case 0:
                    Utils.openDialogueLinks(text, this);
                    break;
                case 1:
                    translateMessage(a);
                    break;
                case 2:
                    new CompliantReasonsMenuAlertDialog(currentUser.getBoolean("isAdmin"),
                            false, text, bitmapDrawable,
                            new CustomCallback() {
                                @Override
                                public void onProgress(Object val) {
                                    if (val instanceof String) {
                                        KUtilsKt.banUser((String) val, a.getSenderId(), dialogueId, a.getMessageId(),
                                                a.getText(), ConversationActivityOldUI.this, new CustomCallback() {
                                            @Override
                                            public void onProgress(Object result) {
                                                maskMessage(a.getMessageId());
                                            }
                                        });
                                    }
                                }
                            })
                            .attachTo(this).show();
                    break;
                case 3:
                    // The ban dialog may ban when the user is a moderator or the chat founder.
                    boolean canBan = isModerator() || founderId.equals(currentUser.getObjectId());

                    CompliantReasonsMenuAlertDialog menuAlertDialog =
                            new CompliantReasonsMenuAlertDialog(currentUser.getBoolean("isAdmin"), canBan, text, bitmapDrawable,
                                    new CustomCallback() {
                                        @Override
                                        public void onProgress(Object val) {
                                            if (val instanceof String) {
                                                KUtilsKt.banUser((String) val, a.getSenderId(), dialogueId, a.getMessageId(), a.getText(), ConversationActivityOldUI.this, new CustomCallback() {
                                                    @Override
                                                    public void onProgress(Object val) {
                                                        String v = KUtilsKt.getReportResultMessage(dialogueId, val, ConversationActivityOldUI.this);

                                                        if (!v.isEmpty()) {
                                                            Utils.showStatusMessage(ConversationActivityOldUI.this,
                                                                    v, -2);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                    menuAlertDialog.attachTo(this).show();
                    break;
                case 4:
                    // In private chats only one's own messages are deleted; in other chats
                    // deletion needs membership or admin rights.
                    if (isPrivate) {
                        if (senderId != null && senderId.equals(currentUser.getObjectId())) {
                            confirmDeleteMessage(a);
                        }
                        break;
                    }
                    if (!isMember && !isAdmin) {
                        break;
                    }
                    Utils.showConfirmDialog(getString(R.string.DELETE) + "?", a.getText(),
                            true, this, new CustomCallback() {
                        @Override
                        public void onProgress(Object val) {
                            KUtilsKt.banUser("delete", a.getSenderId(), dialogueId, a.getMessageId(), a.getText(), ConversationActivityOldUI.this, new CustomCallback() {
                                @Override
                                public void onProgress(Object val) {
                                    String v = KUtilsKt.getReportResultMessage(dialogueId, val, ConversationActivityOldUI.this);

                                    if (!v.isEmpty()) {
                                        Utils.showStatusMessage(ConversationActivityOldUI.this,
                                                v, -2);
                                    }
                                }
                            });
                        }
                    });
                    break;
                case 5:
                    // own messages can't be loved
                    if (senderId != null && !senderId.equals(currentUser.getObjectId())) {
                        KUtilsKt.loveMessage(this, a, new CustomCallback() {
                            @Override
                            public void onProgress(Object val) {
                                // After a love the last ban info is fetched and the view model's
                                // love state refreshed.
                                KUtilsKt.fetchLastBanInfo(ConversationActivityOldUI.this, new Function1<LastBanInfo, Unit>() {
                                    @Override
                                    public Unit invoke(LastBanInfo lastBanInfo) {
                                        viewModel.refreshLoveState();
                                        return null;
                                    }
                                });
                            }
                        });
                    }
                    break;
                case 6:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("message text copy from AntiChat", text);
                    clipboard.setPrimaryClip(clip);
                    break;
                case 11:
                    shareMessage(a.getMessageId());
                    break;
                case 12:
                    // Reply puts the quoted text into the input and moves the cursor to its end.
                    messageInput.setText(KUtilsKt.quoteText(text));
                    messageInput.setSelection(messageInput.getText().length());
                    break;
                default:
                    break;
            }
        } else {
            Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
        }

        return true;
    }

    /**
     * Sets up the screen: picks the layout, stops if no one is signed in, creates the view model,
     * binds views, then sets the flags that setupConversation relies on and runs it. Later steps
     * load IAP data, the header avatar, the gallery test and membership, and subscribe to the
     * message bus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is shown only for the old layout.
        super.onCreate(BaseDesignActivity.withShowActionBar(savedInstanceState, !ExtensionsKt.isRedesign()));

        if (ExtensionsKt.isRedesign()) {
            setContentView(R.layout.activity_conversation_old_r);
        } else {
            setContentView(R.layout.activity_conversation_old);
        }

        // logout is happening
        if (Utils.getCurrentUser() == null) {
            finish();
            return;
        }

        // A missing dialogue extra falls back to SDialogue.Companion.getEmpty().
        SDialogue dialogue = (SDialogue) ActivityExtensionsKt.getParcelableExtraCompat(
                getIntent(), "sdialogue", SDialogue.class);

        if (dialogue == null) {
            dialogue = SDialogue.Companion.getEmpty();
        }

        // The factory gets the id and dialogue, and a callback that sends the user to login when
        // the session is invalid.
        viewModel = new ViewModelProvider(
                this,
                ConversationViewModel.createFactory(
                        getIntent().getStringExtra("dialogueId"),
                        dialogue,
                        () -> onSessionInvalid()
                )
        ).get(ConversationViewModel.class);

        getLifecycle().addObserver(coroutinesHelper);

        // Errors from the view model close the screen; they are collected only while resumed.
        AsyncMethodsKt.collectFlowWhenResumed(this, viewModel.getErrorFlow(), e -> onFlowError(e));

        // EmojiCompat is set up with a downloadable emoji font through FontRequest and replaces
        // all emoji it can.
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);
        EmojiCompat.Config config = new FontRequestEmojiCompatConfig(this, fontRequest);
        config.setReplaceAll(true);
        EmojiCompat.init(config);
        // Each open of a chat is counted in preferences.
        PrefsRepository.getInstance().incrementChatOpens();
        messageInput = (EditText) findViewById(R.id.messageInputField);
        sendButton = (ImageView) findViewById(R.id.sendMessageButton);
        stickerButton = (ImageView) findViewById(R.id.stickerButton);

        if (ExtensionsKt.isRedesign()) {
            stickerButton.setColorFilter(getResources().getColor(R.color.anti_red));
        } else {
            messageInput.setBackground(null);
            stickerButton.setColorFilter(getResources().getColor(R.color.light_blue));
        }

        stickerButton.setOnClickListener(this::onStickerClicked);

        acceptDeleteLayout = (LinearLayout) findViewById(R.id.accept_delete_layout);
        acceptChatButton = (Button) findViewById(R.id.accept_chat_button);
        deleteChatButton = (Button) findViewById(R.id.delete_chat_button);
        joinToChatLabel = (TextView) findViewById(R.id.joinToChat);
        chatNameLabel = (TextView) findViewById(R.id.chatNameLabel);
        profileAvatar = (ImageView) findViewById(R.id.profileAvatar);
        chatInfoButton = (ImageView) findViewById(R.id.chatInfoButton);
        ImageView backButton = (ImageView) findViewById(R.id.backToChats);
        superMessageButton = (ImageView) findViewById(R.id.superMessageButton);

        // The super message switch appears only when token messaging is on and the dialogue's
        // token state is 1.
        if (tokenMessagingEnabled && viewModel.getDialogue().getTokenMessagingState() == 1) {
            superMessageButton.setVisibility(View.VISIBLE);
        }

        messageInput.setOnEditorActionListener(this::onEditorAction);
        messageInput.setOnClickListener(this::onInputClicked);
        superMessageButton.setOnClickListener(this::onSuperMessageClicked);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeMessages);
        cameraButton = (ImageView) findViewById(R.id.cameraButton);
        scrollFab = (FrameLayout) findViewById(R.id.scroll_fab);
        scrollFab.setOnClickListener(this::onScrollFabClicked);
        messageList = (ListView) findViewById(android.R.id.list);

        // The scroll observer is attached before any data arrives.
        createScrollObserver().observeScrollToStart(messageList);

        dbHelper = DBHelper.getInstance(this);

        messages = new ArrayList<>();
        giftBitmap = BitmapUtilsKt.loadRawBitmap("gift", this, 1f);

        String themeName = PrefsRepository.getInstance().getThemeName();
        if (themeName == null) {
            themeName = getString(R.string.THEME_TOGGLE_DARK);
        }

        // The light theme gets a bitmap background; with no stored theme, dark is assumed.
        if (themeName.equals(getString(R.string.THEME_TOGGLE_LIGHT))) {
            View v =
                    findViewById(R.id.conversation_root).getRootView();
            Bitmap backgroundBitmap = BitmapUtilsKt.loadRawBitmap("conversation_bg", getApplicationContext(), 1.0f);
            v.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
        }

        // loadInitialMessages checks isActive, and setMessages uses needsInitialLoad. Both
        // must be set before setupConversation runs.
        showRefreshSpinner = true;
        needsInitialLoad = true;
        isActive = true;

        currentUser = Utils.getCurrentUser();

        if (currentUser != null) {
            FirebaseCrashlytics.getInstance().log("currrentuser not null - true");
            setupConversation();

            new Thread(this::trimStoredMessages).start();

            // For a private chat opened by someone other than the founder, the accept/delete bar
            // shows while the chat is not accepted and has fewer than 2 messages: an unaccepted
            // chat with 1 message shows it, one with 2 hides it.
            if (isPrivate && !founderId.equals(currentUser.getObjectId())) {
                if (viewModel.getDialogue().getSubType() != DialogueSubType.PRIVATE_ACCEPTED
                        && viewModel.getDialogue().getMessageCount() < 2L) {
                    acceptDeleteLayout.setVisibility(View.VISIBLE);
                } else {
                    acceptDeleteLayout.setVisibility(View.GONE);
                }
            }
        } else {
            FirebaseCrashlytics.getInstance().log("currrentuser not null - false");
            // Without a user the app restarts at login.
            Utils.restartToLogin(this);
        }

        // iapResponse stays null until the cache answers; sticker and super message actions read
        // it.
        IAPRepository.Companion.getFromCache(this, response -> onIapLoaded(response));

        // The header views exist only in the redesigned layout.
        if (ExtensionsKt.isRedesign()) {
            chatInfoButton.setOnClickListener(this::onChatInfoClicked);
            profileAvatar.setOnClickListener(this::onAvatarClicked);
            chatNameLabel.setOnClickListener(this::onChatNameClicked);
            backButton.setOnClickListener(this::onBackClicked);
            loadPrivateAvatar();
        }

        AsyncMethodsKt.launchFlowWhenResumed(this, viewModel.getTimeTrackingFlow());
        setupGalleryTest();
        loadingDialog = new DialogueLoading(this);
        // Membership is checked after setupConversation, which has set isPrivate and isAdmin.
        requestMembershipCheck();

        // Group and public chats also subscribe to the app message bus; onDestroy unsubscribes.
        if (dialogueId != null && !isPrivate) {
            AntiMessageBus bus = MainApplication.getMessageBus(this);
            if (bus != null) {
                bus.subscribe(dialogueId);
            }
        }
    }

    private void onStickerClicked(View v) {
        showStickerPicker();
    }

    private void onChatInfoClicked(View v) {
        onHeaderClicked();
    }

    private void onAvatarClicked(View v) {
        onHeaderClicked();
    }

    private void onChatNameClicked(View v) {
        onHeaderClicked();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Called by the view model when the session is no longer valid: opens login, clears the
     * session and user, and closes this screen.
     */
    private Unit onSessionInvalid() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginIntent);
        Utils.clearSession();
        Utils.setCurrentUser(null, null);
        finish();
        return null;
    }

    private Unit onFlowError(Throwable e) {
        e.printStackTrace();
        finish();
        return null;
    }

    private Unit onIapLoaded(IAPResponse response) {
        iapResponse = response;
        return null;
    }

    /**
     * While exitOnBack is set, back asks the server to leave the chat and closing waits for its
     * answer.
     */
    @Override
    public void onBackPressed() {
        if (exitOnBack) {
            exitPrivateChat();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unregisters the receiver, clears the sticker cache, leaves the message bus, cancels
     * coroutines and runs finishConversation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(dialogueUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StickerHelper.clearCache();
        AntiMessageBus bus = MainApplication.getMessageBus(this);
        if (bus != null) {
            bus.unsubscribe(dialogueId);
        }
        coroutinesHelper.cancel();
        finishConversation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mnu) {
        getMenuInflater().inflate(R.menu.menu_conversation, mnu);

        try {
            // Non-private chats show the info item; private chats show the profile item once the
            // other user is known.
            if (!isPrivate) {
                mnu.findItem(R.id.info).setVisible(true);
            } else if (otherUserId != null) {
                mnu.findItem(R.id.profile).setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(mnu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.info) {
            openChatInfo();
        } else if (itemId == R.id.profile) {
            openProfile(null);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the screen inactive so late results are dropped, resets the static screen flags, and
     * cancels the current database fetch.
     */
    @Override
    protected void onPause() {
        super.onPause();

        AvatarCacheKt.clear();
        Utils.currentScreen = "none";
        Utils.inChat = false;

        cachedMessages = new ArrayList<>();
        KUtilsKt.onConversationPaused(this);
        isActive = false;

        if (messageFetcher != null) {
            messageFetcher.cancel(true);
        }
    }

    /**
     * Continues the media action after the permission dialog; Utils.checkPermissions is called
     * first. Camera and video go on only when the needed permissions are granted; the gallery code
     * calls openGallery, which checks its own flags.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean cameraAllowed = checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;

        boolean recordingAllowed = checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;

        Utils.checkPermissions(this);

        switch (requestCode) {
            case 43: // open camera
                if (cameraAllowed && Utils.hasStoragePermission(this)) {
                    openCamera();
                }
                break;
            case 46: // open camera for video
                if (cameraAllowed && Utils.hasStoragePermission(this) && recordingAllowed) {
                    showCameraPicker();
                }
                break;
            case 50:
                openGallery();
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Marks the chat open and active, cancels its notification, checks the EULA, and reloads from
     * the database except before the first load. It also starts observing rating dialogs.
     */
    @Override
    public void onResume() {
        super.onResume();

        viewModel.onScreenResumed();

        AvatarCacheKt.clear();

        if (dialogueId != null) {
            Utils.setOpenDialogue(dialogueId);
        }

        if (dbHelper != null && dialogueId != null) {
            dbHelper.markDialogueOpened(dialogueId);
            cancelNotification();
        }

        cachedMessages = new ArrayList<>();

        try {
            Utils.openDialogueId = dialogueId;
            FlurryAgent.logEvent("Conversation_DidAppear");

            isActive = true;
            Utils.currentScreen = "chat";
            Utils.inChat = true;

            // Without a user the login screen is opened; this screen is not finished here.
            if (currentUser == null) {
                Intent i = new Intent(ConversationActivityOldUI.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                currentUser = Utils.getCurrentUser();
                checkEula();

                if (dialogueId != null && !needsInitialLoad) {
                    loadMessagesFromDb();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The view model asks for the app or chat rating dialog through this observer.
        viewModel.observeDialogs(this, new Function1<DialogType, Unit>() {
            @Override
            public Unit invoke(DialogType type) {
                switch (type) {
                    case AppRate:
                        showAppRateDialog();
                        break;
                    case ChatRate:
                        showChatRateDialog();
                        break;
                    default:
                        break;
                }
                return null;
            }
        });
    }

    /**
     * The screenshot observer exists only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerScreenshotObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterScreenshotObserver();
    }

    /**
     * App rating sheet: skip answers true and rate answers false to the view model, and rate then
     * opens the store page.
     */
    private void showAppRateDialog() {
        new RateAppBottomSheetDialog(this, new RateAppBottomSheetDialog.OnClickListener() {
            @Override
            public void onSkip() {
                viewModel.onAppRateAnswered(true);
            }

            @Override
            public void onRate() {
                viewModel.onAppRateAnswered(false);

                String storeUrl = Utils.getPlayStoreUrl(ConversationActivityOldUI.this);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                startActivity(browserIntent);
            }
        }).show();
    }

    private void showChatRateDialog() {
        new ChatRatingDialogue(
                this, chatName, isPrivate, rating -> {
                    viewModel.rateChat(rating);
                }
        ).show();
    }

    /**
     * Slides the scroll button down 200 pixels over 300 ms, then after 300 ms clears the animation
     * and hides it; setFillAfter keeps it moved until then.
     */
    private void hideScrollFab() {
        bottomPanelShown = false;

        Animation anim = new TranslateAnimation(0, 0, 0, 200);
        anim.setDuration(300);
        anim.setFillAfter(true);
        scrollFab.startAnimation(anim);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollFab.clearAnimation();
                scrollFab.setVisibility(View.GONE);
            }
        }, 300);
    }

    /**
     * Marks media allowed and makes the camera button open the attachment picker.
     */
    private void enableMedia() {
        mediaAllowed = true;

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentPicker();
            }
        });
    }

    /**
     * Shows the scroll button and slides it up 200 pixels into place over 300 ms.
     */
    private void showScrollFab() {
        bottomPanelShown = true;

        scrollFab.setVisibility(View.VISIBLE);
        Animation anim = new TranslateAnimation(0, 0, 200, 0);
        anim.setDuration(300);
        anim.setFillAfter(true);
        scrollFab.startAnimation(anim);
    }

    /**
     * Hides the keyboard for the focused view; with no focused view the call throws and the catch
     * absorbs it.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a database load with the spinner, only while active and with a chat id and a user.
     */
    public void loadInitialMessages() {
        if (isActive && dialogueId != null && currentUser != null) {
            showRefreshing();
            loadMessagesFromDb();
        }
    }

    /**
     * Posted to the view so it also works from worker threads such as fetchHistory's.
     */
    public void stopRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Starts a new database fetch with this screen as callback and keeps it so onPause can cancel
     * it.
     */
    public void loadMessagesFromDb() {
        messageFetcher = new AsyncMessageFetcherFromDB(this, dialogueId, 51, true);
        messageFetcher.execute();
    }

    /**
     * Explains why camera access is needed before asking; Yes requests the missing permissions and
     * No closes. The gallery uses the photo text.
     */
    public void showPermissionDisclosure(final MediaPermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        int text = request == MediaPermissionRequest.Video ?
                R.string.DISCLOSURE_CAMERA_VIDEO : R.string.DISCLOSURE_CAMERA_PHOTO;

        builder.setTitle(R.string.DISCLOSURE_HEADER);

        builder.setMessage(text);

        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                requestMediaPermissions(request);
            }
        });

        builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Which media action asked for permissions; requestMediaPermissions maps Photo, Video and
     * Gallery to request codes 43, 46 and 50.
     */
    private enum MediaPermissionRequest {
        Photo, Video, Gallery
    }

    /**
     * Result of addNewMessages: how many rows were added and the earliest date among them, or the
     * starting value when none were added.
     */
    private static class NewMessagesAddingOutput {
        public final int addedCount;
        public final long earliestTime;

        public NewMessagesAddingOutput(int addedCount, long earliest) {
            this.addedCount = addedCount;
            this.earliestTime = earliest;
        }
    }
}
