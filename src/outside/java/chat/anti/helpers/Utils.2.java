package chat.anti.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.anti.MainApplication;
import chat.anti.SecureStuff;
import chat.anti.activities.RegOne;
import chat.anti.asynctasks.AsyncMessagePersister;
import chat.anti.fragments.MainFragment;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.messagebus.AntiMessageBus;
import chat.anti.objects.Country;
import chat.anti.objects.Language;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class Utils {

    /**
     * The banner is shown on the calling thread; the network-bound logout runs on a new thread.
     */
    private static void onLogoutConfirmed(Activity activity, PrefsRepository prefsRepository, DialogInterface dialog, int which) {
        showBanner(activity);

        Thread thread = new Thread(() -> performLogout(activity, prefsRepository));

        thread.start();

    }

    /**
     * The name lookup uses the lowercased code, but the Language keeps the code as given. Elements
     * must be strings or the loop throws.
     */
    public static List toLanguages(List raw) {
        List toReturn = new ArrayList<>();
        for (String lang : (List<String>) raw) {
            toReturn.add(new Language(getLanguageName(lang.toLowerCase()), false, lang));
        }

        return toReturn;
    }

    /**
     * The callback is never called when no user is cached or activity is null; when it is, it runs
     * on a background thread.
     */
    public static void loadCurrentUser(Activity activity, CustomCallback callback) {

        if (currentUser == null) {
            currentUser = getCachedUser();
        }

        if (currentUser != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity != null) {
                            saveCountry(currentUser, activity);
                            refreshUi(activity);
                            callback.onSuccess(currentUser);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (activity != null) {
                            callback.onFailure(null);
                            refreshUi(activity);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on its own thread and only when the application is a MainApplication; failures are
     * printed.
     */
    public static void logFlurryEvent(String eventName, Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.getApplication() instanceof MainApplication){
                        FlurryAgent.d(eventName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Without a current user or a customChar key, the previously stored value is returned
     * unchanged.
     */
    public static boolean hasCustomChar() {
        if (currentUser != null) {
            if (currentUser.has("customChar"))
                busy = currentUser.getBoolean("customChar");
        }
        return busy;
    }

    /**
     * Runs on a background thread. Any exception in the remote sign-out steps skips the rest of
     * them but still falls through to the local cleanup below.
     */
    private static void performLogout(Activity activity, PrefsRepository prefsRepository) {
        try {
            AntiMessageBus.shutdownBus();
            ParseUser.logOut();
            GoogleSignInHelper googleSignInHelper = new GoogleSignInHelper(activity);
            googleSignInHelper.signOut();

            // The bus is shut down and the user logged out before the push token and subscriptions
            // are removed.
            FirebaseHelper.Companion.removeFcmToken();
            FirebaseHelper.Companion.deleteInstanceId();
            PubNubHelper.disconnect(activity);
            if (currentUser != null) {
                // Topic name is pvtChannelId when set, otherwise the user's object ID.
                String defaultChannelOrUserPrivateId =
                        currentUser.getString("pvtChannelId") == null ?
                                currentUser.getObjectId() : currentUser.getString("pvtChannelId");

                if (currentUser.getObjectId() != null) {
                    FirebaseHelper.Companion.unsubscribeFromTopic(defaultChannelOrUserPrivateId);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Local registration state is cleared whatever happened in the try block.
        clearInstallationUser();
        saveCountry(null, null);
        prefsRepository.setRegistrationFlagM(false);
        prefsRepository.setRegistrationValue("");
        prefsRepository.setRegistrationFlagB(false);

        refreshUi(activity);
        // Navigation is posted to the UI thread because this method runs on the logout thread.
        activity.runOnUiThread(() -> goToLoginScreen(activity));
    }

    private static void goToLoginScreen(Activity activity) {
        Intent intent = new Intent(activity, RegOne.class);
        // CLEAR_TOP together with finish() drops the current screen; the extra tells the login
        // screen it was reached by logging out.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("just_logged_out", true);
        activity.startActivity(intent);
        activity.finish();
    }

    public static List filterVisibleUsers(
            List blockedUsers,
            List dialogueUsers,
            ParseUser currentUser,
            List blockedIds,
            String currentUserId,
            List currentDialogueAttachments) {

        // Works on a copy, so the caller's dialogueUsers list is never modified here.
        List toReturn = new ArrayList<>(dialogueUsers);
        boolean showAll = true;
        boolean isAdmin = currentUser != null && currentUser.getBoolean("isAdmin");

        // Admin status comes from the isAdmin flag, from matching currentUserId, or from being in
        // the current dialogue's attachments. Without a user, showAll ends up false.
        if (currentUser != null) {
            String userId = currentUser.getObjectId();
            if (userId.equals(currentUserId))
                isAdmin = true;

            if (currentDialogue != null
                    && currentDialogue.getAttachments() != null
                    && currentDialogue.getAttachments().contains(userId))
                isAdmin = true;

            // users listed in the last list always see everything
            if (!currentDialogueAttachments.contains(userId))
                showAll = isAdmin;
        } else {
            showAll = isAdmin;
        }

        // Visibility filtering only applies to non-admins: a VIP is always passed through
        // filterVisibleMessages, a non-VIP only when under 17, and every user under 17 also goes
        // through filterPhotoMessages.
        if (!showAll && currentUser != null) {
            boolean isVip = isVip();
            String receiverId = currentUser.getObjectId();

            int age = currentUser.getInt("age");
            if (isVip) {
                toReturn = filterVisibleMessages(toReturn, receiverId);

                if (age < 17) {
                    toReturn = filterPhotoMessages(toReturn, receiverId);
                }
            } else {
                if (age < 17) {
                    toReturn = filterPhotoMessages(filterVisibleMessages(toReturn, receiverId), receiverId);
                }
            }

        }

        // Blocked lists are applied after the age and VIP filters, and only when not showing
        // everything; empty lists are skipped.
        if (!showAll) {
            if (!blockedUsers.isEmpty()) {
                toReturn = filterBlockedMessages(toReturn, blockedUsers);
            }

            if (!blockedIds.isEmpty()) {
                toReturn = filterBlockedMessages(toReturn, blockedIds);
            }
        }

        return toReturn;
    }

    /**
     * Duplicates are allowed; removeTrackedId removes all of them. Exceptions are printed, never
     * thrown.
     */
    public static void addTrackedId(String item) {
        try {
            cache.add(item);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public static void removeTrackedId(String item){
        try {
            // ArrayList.remove(Object) removes only the first match, so this loops until every
            // duplicate is gone.
            while (cache.contains(item)) {
                cache.remove(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void confirmExitGroup(String groupName, String id, Activity activity, MainFragment mainFragment) {

        // The FIND_MORE_CHATS entry is left immediately; any other group asks first.
        if (!groupName.equals(activity.getString(R.string.FIND_MORE_CHATS))) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

            alertDialog.setIcon(R.mipmap.logo);
            alertDialog.setTitle(activity.getString(R.string.EXIT_GROUP));
            alertDialog.setMessage(activity.getString(R.string.EXIT_GROUP) + " \"" + groupName + "\"?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    leaveDialogue(id, activity);

                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel hides the dialog and marks the fragment for reload so the list is
                    // redrawn.
                    alertDialog.hide();
                    if (mainFragment != null) {
                        mainFragment.needsReload = true;
                    }
                }
            });

            alertDialog.show();

        } else {
            //no confirmation required
            leaveDialogue(id, activity);
        }
    }

    public static void confirmEmail(Activity activity, final JsonObject json) {

        loadCurrentUser(activity, new CustomCallback() {

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                try {

                    // This only runs after the user reload succeeds; if no user is cached,
                    // loadCurrentUser calls neither branch and no message is shown.
                    String message = json.s("message").toString();
                    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().log("Error parsing confirm email response");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            @Override
            public void onFailure(Object result) {
                super.onFailure(result);
                // Type 2 shows the orange warning dialog.
                showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
            }
        });
    }

    public static boolean hasStoragePermission(Context context) {
        // On Android 13 and above both image and video read permissions are required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 and above
            boolean hasReadImages = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean hasReadVideos = context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            return hasReadImages && hasReadVideos;
        } else {
            // For Android 12 and below
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void showStatusMessage(Activity activity, String message, int type) {//type: 0-orange (longer), 1-success, 2-warning(orange), 3-error, -1 toast, -2 short toast
        // Checked again inside the runnable, since the activity may start finishing before it
        // runs.
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialogs stay 2000 ms, or 5000 ms for type 0; an unlisted type of 4 or more keeps
                // the default background and black text.
                int delay = 2000;
                if (type > -1) {
                    int background = activity.getResources().getColor(R.color.background);
                    int textColor = activity.getResources().getColor(R.color.black);
                    switch (type) {
                        case 0:
                            background = activity.getResources().getColor(R.color.dark_orange);
                            textColor = activity.getResources().getColor(R.color.white);
                            delay = 5000;
                            break;
                        case 1:
                            background = activity.getResources().getColor(R.color.light_green);
                            textColor = activity.getResources().getColor(R.color.white);
                            break;
                        case 2:
                            background = activity.getResources().getColor(R.color.dark_orange);
                            textColor = activity.getResources().getColor(R.color.white);
                            break;
                        case 3:
                            background = activity.getResources().getColor(R.color.red);
                            textColor = activity.getResources().getColor(R.color.white);
                            break;
                    }
                    final int hideDelay = delay;
                    final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    LayoutInflater layoutInflater = activity.getLayoutInflater();
                    View dialogLayout = layoutInflater.inflate(R.layout.alert_dialog_layout, null);

                    // Set the layout to the AlertDialog
                    dialog.setView(dialogLayout);

                    // Find the TextView inside the layout
                    TextView textView = (TextView) dialogLayout.findViewById(R.id.alert_dialog_message);

                    RelativeLayout root = (RelativeLayout) dialogLayout.findViewById(R.id.alert_dialog_root);

                    textView.setText(message);
                    textView.setTextColor(textColor);
                    root.setBackgroundColor(background);

                    try {
                        if (!activity.isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                            // The handler is created on the UI thread here, so the hide runs on
                            // the UI thread too.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.hide();
                                }
                            }, hideDelay);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else {
                    // Negative types show a toast instead of a dialog.
                    int duration = type == -2 ? 500 : delay;
                    Toast toast = Toast.makeText(activity.getApplicationContext(), message, duration);
                    toast.show();
                }
            }
        });
    }

    /**
     * Returns a lowercase ISO country code, or "" when the telephony service is missing or fails.
     */
    public static String getNetworkCountry(Context context) {
        String toReturn = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            toReturn = telephonyManager.getNetworkCountryIso().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Example: ["a", "b", "c"] gives "a,b,c" with no spaces; null or empty gives "". Elements must
     * be strings.
     */
    public static String joinWithCommas(List array) {
        String toReturn;

        if (array != null && !array.isEmpty()) {
            int n = array.size();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < n; i++) {
                sb.append((String) array.get(i));

                // add comma(,) at the middle strings
                if (n > 1 && i < n - 1) {
                    sb.append(",");
                }
            }
            toReturn = sb.toString();
        } else {
            toReturn = "";
        }
        return toReturn;
    }

    /**
     * Keeps messages that have a username, or a replyTo starting with "flood". Null input gives an
     * empty list, never null.
     */
    public static List filterValidMessages(List messages) {
        List toReturn = new ArrayList();
        if (messages != null) {
            for (Message msg : (List<Message>) messages) {
                if (msg.getUsername() != null || (msg.getReplyTo() != null && msg.getReplyTo().startsWith("flood"))) {
                    toReturn.add(msg);
                }
            }
        }
        return toReturn;
    }

    public static void fetchPhotos(List messages, Activity activity, String id) {

        final List messagesMissingPhotos = DBHelper.getInstance(activity).findMessagesMissingPhotos(messages, id);
        final List messageTexts = filterMessageTexts(messages);
        final List suspiciousIds = new ArrayList();

        for (Object m : messages) {
            Message m2 = (Message) m;
            if (m2.isEdited()) {
                suspiciousIds.add(m2.getUsername());
            }
        }

        // When no photos are missing nothing is parsed or persisted here, and a successful call
        // that returns null photos also does nothing.
        if (messagesMissingPhotos != null && !messagesMissingPhotos.isEmpty()) {
            //one or more photos were not found, download them
            Map<String, Object> params = new HashMap<>();

            params.put("ids", messagesMissingPhotos);
            params.put("v", String.valueOf(getAppVersionCode(activity)));
            params.put("androidFlavor", getAppName());

            ParseCloud.callFunctionInBackground("getPhotos", params, new FunctionCallback<List<ParseObject>>() {
                @Override
                public void done(List photos, ParseException e) {
                    if (e == null) {

                        if (photos != null) {

                            List fetchedPhotoIds = new ArrayList();

                            for (Object photo : photos) {
                                ParseObject photo2 = (ParseObject) photo;
                                String objectId = photo2.getObjectId();
                                fetchedPhotoIds.add(objectId);

                                // Photos are flagged by matching their object ID against the
                                // usernames of edited messages collected above, so that username
                                // is expected to hold the photo ID.
                                if (suspiciousIds.contains(objectId)) {
                                    photo2.put("suspicious", true);
                                }
                            }

                            // Example: missing [p1, p2, p3] with p1 and p3 returned leaves [p2] as
                            // not fetched.
                            List notFetchedPhotoIds = new ArrayList(messagesMissingPhotos);
                            notFetchedPhotoIds.removeAll(fetchedPhotoIds);

                            startParserTask(mergeLists(photos, messages), id, false, activity, notFetchedPhotoIds, messageTexts, null);
                        }
                    } else {
                        handleParseError(e, activity);
                    }
                }
            });
        }
    }

    /**
     * Each probe has its own try so one failure does not drop the later lines; every line has the
     * form "label: value\n".
     */
    public static String buildDeviceInfo(Context context, boolean _encrypt) {
        String toSend = "";
        try {
            toSend += "Build.PRODUCT: " + android.os.Build.PRODUCT + "\n";
            toSend += "Build.MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n";
            toSend += "Build.BRAND: " + android.os.Build.BRAND + "\n";
            toSend += "Build.DEVICE: " + android.os.Build.DEVICE + "\n";
            toSend += "Build.MODEL: " + android.os.Build.MODEL + "\n";
            toSend += "Build.HARDWARE: " + android.os.Build.HARDWARE + "\n";
            toSend += "Build.FINGERPRINT: " + android.os.Build.FINGERPRINT + "\n";

            try {
                toSend += "android version: " + Build.VERSION.SDK_INT + "\n";
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                toSend += "app version: " + getAppVersionName(context) + "\n";
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Without a current GL context on this thread the renderer may come back null.
                toSend += "OpenGL renderer: " + GLES20.glGetString(GLES20.GL_RENDERER) + "\n";
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "BstSharedFolder exists: ";
            String sharedFolderExists;
            try {
                sharedFolderExists = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder").exists() ? "true" : "false";
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the exception message is written instead of true/false; it already
                // ends in a newline, so a blank line follows.
                sharedFolderExists = ex.getMessage() + "\n";
            }
            toSend += sharedFolderExists + "\n";

            toSend += "BigNoxGameHD exists: ";
            String noxFolderExists = "false";
            try {
                if (new File(Environment.getExternalStorageDirectory().toString() + "/BigNoxGameHD").exists()) {
                    noxFolderExists = "true";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                noxFolderExists = ex.getMessage() + "\n";
            }
            toSend += noxFolderExists + "\n";

            String addr = "none";
            try {
                BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                if (bta != null) {
                    addr = bta.getAddress();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "Bluetooth adapter: " + addr + "\n";

            String _kernelVersion = "null";
            try {
                _kernelVersion = System.getProperty("os.version");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "Kernel version: " + _kernelVersion + "\n";

            String _deviceId = "null";
            try {
                TelephonyManager mTelephonyManager = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                // now get deviceId
                if (mTelephonyManager != null && KUtilsKt.hasPhoneStatePermission(context)) {
                    _deviceId = mTelephonyManager.getDeviceId();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "Device id: " + _deviceId + "\n";

            String _operator = "null";
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                _operator = manager.getNetworkOperatorName().toLowerCase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            toSend += "Network operator: " + _operator + "\n";

            if (currentUser != null) {
                toSend += "username: " + currentUser.getUsername() + "\n";
                toSend += "userId: " + currentUser.getObjectId() + "\n";
                toSend += "user email: " + currentUser.getEmail() + "\n";

            } else {
                toSend += "user is null \n";
            }

            // Only the finished text is encrypted, so all lines, including the user's name, ID and
            // email, are inside it.
            if (_encrypt) {
                toSend = SecureStuff.encrypt(toSend);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toSend;
    }

    /**
     * Reads assets/misc/<fileName>.json. Returns null on any failure, including a short read or
     * invalid JSON.
     */
    public static JSONObject readAssetJson(String fileName, Context context) {
        JSONObject toReturn = null;

        try {
            InputStream is = context.getAssets().open("misc/" + fileName + ".json");
            // The whole asset is read in one call sized by available(); a partial read is treated
            // as an error.
            int size = is.available();
            byte[] buffer = new byte[size];
            int bytesRead = is.read(buffer);
            if (bytesRead != size) {
                throw new IOException("Failed to read the entire file");
            }
            String json = new String(buffer, StandardCharsets.UTF_8);
            toReturn = new JSONObject(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return toReturn;
    }

    /**
     * An entry with fewer than three parts throws and aborts the whole load.
     */
    public static List loadCountries(Context context) {
        List countries = new ArrayList<>();
        String[] entries = context.getResources().getStringArray(R.array.country_codes);
        for (String entry : entries) {
            // each entry is "first|dialCode|third"
            String[] parts = entry.split("\\|");
            // Example: "ab|44|cd" gives a dial code of "+44".
            countries.add(new Country(parts[0], "+" + parts[1], parts[2]));
        }
        return countries;
    }

    public static void handleIncomingMessage(JsonObject json, Activity activity, String userId, boolean updateDialogues) {
        Context applicationContext = activity.getApplicationContext();
        Message message = parseMessageFromJson(json, activity);
        // A VIP user drops edited incoming messages entirely: they are neither saved, persisted
        // nor notified.
        if (isVip() && message != null && message.isEdited()) {
            return;
        }
        if (message != null) {
            String dialogueId = message.getDialogueId();
            message.setReceived(true);
            // A "[photo]" message returns early, unsaved, when the open conversation already shows
            // any message with the same username that has a photo file.
            if (activity instanceof ConversationActivityUtils && message.getText().equals("[photo]")) {
                // skip photos that are already shown with their file
                List shownMessages = ((ConversationActivityUtils) activity).getMessages();
                String username = message.getUsername();
                if (shownMessages != null && !shownMessages.isEmpty()) {
                    for (Message shown : (List<Message>) shownMessages) {
                        String shownUsername = shown.getUsername();
                        if (shownUsername != null && shownUsername.equals(username) && shown.getPhotoFile() != null) {
                            return;
                        }
                    }
                }
            }
            DBHelper.getInstance(applicationContext).saveMessage(message, applicationContext);
            List messages = new ArrayList<>();
            messages.add(message);
            String openId = getOpenDialogueId();
            String text = message.getText();
            // Operator precedence makes this (not photo and not video) or (dialogue not open):
            // only a photo or video in the currently open dialogue goes to fetchPhotos, everything
            // else to the persister.
            if (!text.startsWith("[photo]") && !text.startsWith("[video]") || !openId.equals(message.getDialogueId())) {
                new AsyncMessagePersister(messages, message.getDialogueId(), true, activity).execute();
            } else {
                List photoMessages = new ArrayList<>();
                photoMessages.add(message);
                fetchPhotos(photoMessages, activity, message.getDialogueId());
            }
            if (updateDialogues) {
                sendDialogueUpdate(applicationContext);
            }
            String receiverId = message.getReceiverId();
            String body = message.getText();
            String senderName = message.getSenderName();
            if (receiverId != null && receiverId.equals(userId) && dialogueId != null && senderName != null) {
                // Notifies only when this user is the receiver and the dialogue and sender name
                // are known; a bare "[photo]" body is shown as "New Photo".
                NotificationHelperKt.showNotification(applicationContext, dialogueId, body.equals("[photo]") ? "New Photo" : body,
                        senderName, message.getSenderId(), false, false, true, false);
            }
        }
    }

    /**
     * Keeps only the five newest messages, dropping from the front.
     */
    public static void addRecentMessage(Message message) {
        recentMessages.add(message);
        while (recentMessages.size() > 5) {
            recentMessages.remove(0);
        }
    }

    public static String getOpenDialogueId() {
        return openDialogueId;
    }

    /**
     * Falls back to ParseUser.getCurrentUser() only when nothing is cached; isVipExpired runs on
     * every call, even with a null user.
     */
    public static ParseUser getCachedUser() {
        if (currentUser == null) {
            try {
                currentUser = ParseUser.getCurrentUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isVipExpired(currentUser);
        return currentUser;
    }

    /**
     * The activity must implement ConversationActivityUtils or the cast throws.
     */
    private static void showBanDialog(Activity activity, ParseException e) {
        String title = activity.getString(R.string.BAN_HEADER);
        String text;
        if (!((ConversationActivityUtils) activity).isBlocked()) {
            // The error message is lowercased, so "code001" matches in any case and selects the
            // room-ban text; otherwise the general ban text with its app-name placeholder filled
            // in.
            text = e.getMessage().toLowerCase().contains("code001") ? activity.getString(R.string.BAN_TEXT_ROOM)
                    : activity.getString(R.string.BAN_TEXT).replace("[[[APP_NAME]]]", "Chatverse");
        } else {
            text = activity.getString(R.string.BLOCK_TEXT);
            title = activity.getString(R.string.MESSAGE_NOT_SENT);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setNeutralButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(activity.getString(R.string.THE_RULES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KUtilsKt.logRulesOpened();
                openWebView(getUserAgreementUrl(), activity);
            }
        });
        try {
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final List<String> adminIds = Arrays.asList(
            "ZY1Nl9w6MP",
            "r9xVQxTrYF",
            "ZegKL2s3nA"
    );

    public static List cachedItems;
    public static Uri fileUri;
    private static boolean busy;
    public static String openDialogueId;
    public static boolean enabled;
    private static ParseUser currentUser;
    private static String storedText;
    private static long firstStoredTime;
    private static long secondStoredTime;
    private static long thirdStoredTime;
    public static SDialogue currentDialogue;


    public static final List<String> productIds = Arrays.asList(
            "a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3",
            "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25",
            "a26", "a27", "a28"
    );
    public static boolean forceUpdate = false;
    public static boolean refreshPending = false;
    public static int defaultCount = 1;
    public static String lastInput = "";
    /**
     * Capped at five entries by addRecentMessage.
     */
    public static List recentMessages = new ArrayList<>();
    /**
     * Only accessed through addTrackedId and removeTrackedId.
     */
    private static final List cache = new ArrayList<>();
    public static String selectedMode = "none";
    public static String previousMode = "none";
    public static boolean pendingFlag = false;
    public static int defaultSize = 800;
    public static String configKey = "config";

}
