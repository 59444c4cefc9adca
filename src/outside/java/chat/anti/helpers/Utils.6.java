package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import chat.anti.SecureStuff;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.Profile;
import chat.anti.activities.ProfileView;
import chat.anti.activities.RegThree;
import chat.anti.conversation.ConversationActivityStarter;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SDialogue;
import chat.anti.settings.UserSettings;

import com.antiland.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.parse.ParseException;
import com.parse.ParseUser;
import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Utils {
    public static Uri fileUri;
    public static SDialogue currentDialogue;
    public static final List productIds = Arrays.asList(new String[]{"a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3",
            "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25",
            "a26", "a27", "a28"});
    public static boolean featureFlag = false;
    public static int defaultSize = 800;
    public static String configName = "config";
    private static final List countryCodes = Arrays.asList(new String[]{"br", "cl", "co", "eg", "hu", "in", "id", "my", "mx", "ng",
            "pe", "ph", "pl", "ru", "sa", "za", "th", "tr", "ua", "vn"});

    public static boolean enabled;
    public static boolean canUseCameraStorage = false;

    public static boolean canCallVideo = false;

    public static int apiVersion = 1;

    public static String lastMessage = "";

    public static List pendingItems = new ArrayList<>();

    private static ParseUser currentUser;

    public static String defaultAccessory = "none";

    private static ProgressDialog progressDialog;

    /**
     * Handles clicks on the links.
     *
     * @param link A link that we should handle. It can be any type of link.
     */
    public static void handleLink(String link, Activity activity) {
        if (link == null) return;

        UrlHelper urlHelper = UrlHelper.INSTANCE;

        if (urlHelper.isWebViewLink(link))  {
            openWebView(link, activity);
        } else if (urlHelper.isAppLink(link)) {
            // The task check must come before the plain user-id check, because a task link also
            // has a user id. Links that are neither web-view nor app links are ignored.
            if (urlHelper.hasUserId(link) && urlHelper.isTaskLink(link)) {
                startTask(urlHelper.extractId(link), activity);
            } else if (urlHelper.hasUserId(link)) {
                String userId = urlHelper.extractId(link);
                Intent i = new Intent(activity, ProfileView.class);
                i.putExtra("userId", userId);
                activity.startActivity(i);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                activity.startActivity(Intent.createChooser(i, link));
            }
        }
    }

    public static int pendingCount;

    public static void setPendingCount(int count) {
        pendingCount = count;
    }

    static ParseUser getCurrentUser() {
        return currentUser;
    }

    public static void leaveDialogue(String dialogueId, Activity activity) {
        // Does nothing when no user is cached, not even the local removal.
        if (currentUser != null){
            DBHelper.getInstance(activity).removeDialogue(dialogueId, currentUser.getObjectId());
            refreshDialogues(activity);

            // Only from group info does leaving also close the screen and go back to the main
            // slider, clearing activities above it.
            if (activity instanceof GroupInfoActivity) {
                activity.finish();
                Intent i =  new Intent(activity, MainSliderActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
            }
        }
    }

    /**
     * Get a price of a product from our list. If the user's country is in the discounted list, the price is halved.
     * @param productId In-App product id.
     * @param userCountry Country of the user.
     * @return Price of the product.
     */
    public static BigDecimal getProductPrice(String productId, String userCountry) {
        // Unknown product ids leave the price at zero, and zero stays zero after halving.
        // productId must not be null, because a switch on a null String throws
        // NullPointerException.
        BigDecimal price = new BigDecimal(0);
        boolean isDevelopingCountry = false;
        try {
            if (userCountry != null) {
                // Lower-casing first lets "BR" and "br" both match the lower-case country list.
                isDevelopingCountry = countryCodes.contains(userCountry.toLowerCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        switch (productId) {
            case "rose":
                price = new BigDecimal("0.69");
                break;
            case "teddy":
                price = new BigDecimal("2.09");
                break;
            case "sp1week":
            case "heart":
                price = new BigDecimal("3.49");
                break;
            case "sp1month":
            case "diamond":
                price = new BigDecimal("6.99");
                break;
            case "sp3months":
                price = new BigDecimal("17.49");
                break;
            case "sp6months":
                price = new BigDecimal("44.49");
                break;
            case "sp12months":
                price = new BigDecimal("55.99");
                break;
            case "diamond10":
                price = new BigDecimal("62.99");
                break;
        }

        // Dividing by 2 always gives an exact decimal, so divide() without a scale cannot throw
        // here; the scale grows instead, e.g. 3.49 becomes 1.745 and 0.69 becomes 0.345.
        if (isDevelopingCountry) {
            return price.divide(new BigDecimal(2));
        } else {
            return price;
        }
    }

    /**
     * Opens the given URL with an ACTION_VIEW intent.
     * @param url Link to open.
     */
    public static void openViewIntent(String url, Activity activity) {
        Intent launchNextActivity;
        launchNextActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(launchNextActivity);
    }

    public static void showKeyboard(View view, Activity activity) {
        try {
            view.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager)  activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public static void deleteFile(String path, Context context) {
        try {
            // On API 29 and above the static fileUri is deleted and path is ignored, so fileUri
            // must point at the same file.
            if (Build.VERSION.SDK_INT >= 29) {
                context.getContentResolver().delete(fileUri, null, null);
            } else {
                new File(path).delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            Log.i("AC_CUSTOM_LOGGING", "Utils.deleteFile()");
            t.printStackTrace();
        }
    }

    private static String buildDeviceId(Context context) {
        // Fallback strings make sure there is always something to hash when an id cannot be read.
        String deviceID = "NoTelephonyId";
        String androidID = "NoAndroidId";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && KUtilsKt.hasPhonePermission(context)) {
                String tmpId = tm.getDeviceId();
                if (tmpId != null) {
                    deviceID = tmpId;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String tmpAndroid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (tmpAndroid != null) {
                androidID = tmpAndroid;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Only hash codes of the ids go into the result, joined as android part, then
            // telephony part.
            String androidCode = formatHexGroups(androidID.hashCode());
            String telephonyCode = formatHexGroups(deviceID.hashCode());

            String resultId = androidCode + "-" + telephonyCode;
            return resultId;
        } catch (Exception deafultEx) {
            return "0000-0000-1111-1111";
        }
    }

    public static void openDialogueLinks(String text, Activity activity) {
        // Chat links take precedence, and emails are only looked at when the text has no link. One
        // match opens at once, and several open a chooser.
        List urls = extractChatLinks(text);
        if (!urls.isEmpty()){
            if (urls.size() == 1) {
                Utils.handleLink((String) urls.get(0), activity);
            } else {
                showLinksDialog(urls, null, null, activity, new CustomCallback() {
                    @Override
                    public void onProgress(Object progress) {
                        if (progress instanceof String) {
                            handleLink((String) progress, activity);
                        }
                    }
                });
            }
        } else {
            List emails = extractEmails(text);
            if (!emails.isEmpty()) {
                if (emails.size() == 1) {
                    Utils.sendEmail((String) emails.get(0), activity);
                } else {
                    showLinksDialog(emails, null, null, activity, new CustomCallback() {
                        @Override
                        public void onProgress(Object progress) {
                            if (progress instanceof String) {
                                sendEmail((String) progress, activity);
                            }
                        }
                    });
                }
            }
        }
    }

    public static void handleInAppNotification(JsonObject data, Context context, String userId) {
        String messageType = null;
        if (data.has("type")) {
            try {
                messageType = data.get("type").getAsString();
            } catch (Exception jsonEx) {
                jsonEx.printStackTrace();
            }
        }

        Log.i("PUSH_REC", "inapp notif received " + data);

        String message = null;
        String dialogueId = null;
        String nickname = null;
        int avatar = 0;

        // Returns after logging, so payloads without a readable type are still logged.
        if (messageType == null) return;

        switch (messageType) {
            case "join_notification":
                try {
                    if (data.has("dialogueId")) {
                        // toString() on a JSON string element keeps its surrounding quotes, so
                        // they are stripped by hand. Any exception here is only logged, and fields
                        // read before it keep their values.
                        String preliminary = data.get("dialogueId").toString();
                        if (preliminary.charAt(0) == '\"' && preliminary.charAt(preliminary.length() -1) == '\"') {
                            preliminary = preliminary.substring(1, preliminary.length() - 1);
                        }

                        dialogueId = preliminary;
                    }
                    if (data.has("message")) {
                        String preliminary = data.get("message").toString();
                        if (preliminary.charAt(0) == '\"' && preliminary.charAt(preliminary.length() -1) == '\"') {
                            preliminary = preliminary.substring(1, preliminary.length() - 1);
                        }

                        message = preliminary;
                    }
                    if (data.has("dialogueName")) {
                        String preliminary = data.get("dialogueName").toString();
                        if (preliminary.charAt(0) == '\"' && preliminary.endsWith("\"")) {
                            preliminary = preliminary.substring(1, preliminary.length() - 1);
                        }

                        nickname = preliminary;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "mention":
            case "private_notification":
                String senderId = null;
                try {
                    if (data.has("message")) message = data.get("message").getAsString();
                    if (data.has("dialogueId")) dialogueId = data.get("dialogueId").getAsString();
                    if (data.has("title")) nickname = data.get("title").getAsString();
                    if (data.has("senderId")) senderId = data.get("senderId").getAsString();
                    if (data.has("avatar")) avatar = data.get("avatar").getAsInt();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reading the block list needs both ids; without either, the sender counts as not
                // blocked.
                boolean hasBlocked = senderId != null && userId != null && DBHelper.getInstance(context).getBlockedUserIds(userId).contains(senderId);
                boolean isBanned = currentUser != null && senderId != null && dialogueId != null;

                // The dialogue status is updated before the block check, so a blocked sender still
                // updates it but gets no notification.
                if (isBanned) {
                    updateDialogueStatus(currentUser.getObjectId(), dialogueId, avatar, context);
                }

                if (hasBlocked) return;
                break;
        }

        // Only shown when all three fields were found, so an unknown type or a partial payload
        // shows nothing. The join flag tells the helper which of the two kinds this is.
        if (nickname != null && message != null && dialogueId != null) {
            NotificationHelperKt.showDialogueNotification(context, dialogueId, message, nickname, avatar, false, messageType.equals("join_notification"), true, false);
        }
    }

    static long getLastFetchTime() {
        // Returns lastRequestTime.
        return lastRequestTime;
    }

    public static String formatPrice(long price, int divider, String priceCurrencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Currency.getInstance throws for a code that is not an ISO 4217 currency, so
        // priceCurrencyCode must be a valid code.
        format.setCurrency(Currency.getInstance(priceCurrencyCode));

        // The price comes in millionths of the currency unit and divider splits it further, e.g.
        // 4990000 with divider 3 gives 4.99 / 3 ≈ 1.6633 before currency formatting. A divider of
        // 0 means no split.
        double unformattedValue = price / 1000000d;
        if (divider != 0) unformattedValue = unformattedValue / divider;

        return format.format(unformattedValue);
    }

    public static List getAccessoryNames(ParseUser user) {
        List accessoryNames = new ArrayList<>();

        Object userMarkList = user.get("accessories");
        if (userMarkList instanceof List) {
            for (String mark : (List<String>) userMarkList) {
                if (mark == null) continue;

                // Skips "none" and any one-character mark, which cannot hold both a prefix and a
                // name.
                if (mark.equals("none") || mark.length() <= 1) continue;

                String preliminaryMark = mark.replace("\"", "");
                // The prefix is taken after quotes are removed but before the "x2"/"x3" markers
                // are dropped, e.g. "\"e5x2\"" becomes "e5" and then "acc_eyes_5". Prefixes other
                // than e, h and c are kept unchanged.
                String prefix = preliminaryMark.substring(0, 1);
                preliminaryMark = preliminaryMark.replace("x2", "");
                preliminaryMark = preliminaryMark.replace("x3", "");

                switch (prefix) {
                    case "e":
                        preliminaryMark = "acc_eyes_" + preliminaryMark.substring(1);
                        break;
                    case "h":
                        preliminaryMark = "acc_hat_" + preliminaryMark.substring(1);
                        break;
                    case "c":
                        preliminaryMark = "acc_mouth_" + preliminaryMark.substring(1);
                        break;
                }

                accessoryNames.add(preliminaryMark);
            }
        }

        return accessoryNames;
    }

    public static void startNewDialogue(Activity activity, String guestName, String identifier, boolean fromContact, int needed, boolean disableFreshDialogue) {
        hideKeyboard(activity);

        Intent intent = new Intent(activity, ConversationActivityStarter.class);
        intent.putExtra("new_dialogue", true);
        guestName = KUtilsKt.sanitizeName(guestName);
        intent.putExtra("guestname", guestName);

        // Contacts are sent by username under "username", others by id under "guestId".
        if (fromContact) {
            intent.putExtra("username", identifier);
            intent.putExtra("fromcontact", true);
        } else {
            intent.putExtra("guestId", identifier);
        }

        intent.putExtra("private", 1);
        intent.putExtra("needed", needed);
        intent.putExtra("temp_dialogue", true);
        intent.putExtra("disable_fresh_dialogue", disableFreshDialogue);
        // Needs a cached user, otherwise getObjectId() fails.
        String userId = getCachedUser().getObjectId();
        intent.putExtra("founderId", userId);

        activity.startActivity(intent);
    }

    public static void openForcedLogin(Activity activity) {
        Intent intent = new Intent(activity, RegThree.class);
        intent.putExtra("force_login", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Finishes the caller after starting login, so back does not return to it.
        activity.finish();
    }

    static long getLastPushTime() {
        // Returns lastSyncTime2.
        return lastSyncTime2;
    }

    private static long lastSyncTime;
    private static long lastSyncTime2;

    private static long lastPollTime;

    private static long lastAlertTime;

    private static long lastRequestTime;

    public static List encodeAll(List items) {
        List encodedItems = new ArrayList<>();
        // Keeps the input order, one encoded item per input item; items must be Strings.
        for (String item : (List<String>) items) {
            encodedItems.add(SecureStuff.encode(item));
        }
        return encodedItems;
    }

    /**
     * @return Return a string link to user agreement
     */
    public static String getUserAgreementUrl() {
        String resultUrl = "https://messenger.example/" + KUtilsKt.getLanguageCode() + "/useragreement";

        return resultUrl;
    }

    public static void shareText(String caption, String link, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, caption);
        intent.putExtra(Intent.EXTRA_TEXT, link);

        Intent shareIntent = Intent.createChooser(intent,  activity.getString(R.string.INVITE_FRIENDS_TITLE));
        // The chooser is started in a new task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    public static void showScreenshotNotification(Activity activity, JsonObject params) {
        ScreenshotMessageParser parser = new ScreenshotMessageParser(params);
        String nickname = parser.getNickname();
        String dialogueId = parser.getDialogueId();
        int avatar = parser.getAvatar();
        String messageType = parser.getType();
        String message;
        // Any type other than the screenshot type is treated as a screen recording.
        if (messageType.equals("dialogue.presence.screenShot")) {
            message = activity.getString(R.string.SCREENSHOT_TAKEN);
            message = message.replace("[[[Nickname]]]", nickname);
        } else {
            message = activity.getString(R.string.SCREENRECORDING_TAKEN);
            message = message.replace("[[[Nickname]]]", nickname);
        }

        NotificationHelperKt.showPresenceNotification(activity, nickname, message, dialogueId, avatar, 1, null, false, false,true, true, true, true);
    }

    static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static List expandChineseLocales(List languages) {
        List resultLanguages = new ArrayList<>();
        if (languages == null) return resultLanguages;

        for (String code: (List<String>) languages) {
            // Only the exact code "zh" is split into both scripts; "zh-CN" and other codes pass
            // through unchanged. A null list gives an empty list.
            if (code.equals("zh")) {
                resultLanguages.add("zh-Hans");
                resultLanguages.add("zh-Hant");
            } else {
                resultLanguages.add(code);
            }
        }

        return resultLanguages;
    }

    public static int getAppVersionCode(Context context) {
        // Returns 0 when the package info cannot be read.
        int code = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.antiland", 0);
            code = packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return  code;
    }

    public static void openPrivacyPolicy(Activity activity) {
        String url = "https://messenger.example/" + KUtilsKt.getLanguageCode() + "/confidential/";
        openWebView(url, activity);
    }


    public  static void showAlert(String title, String msg, Activity activity) {
        // Show Alert
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(R.mipmap.logo);

        if (title != null) alertDialog.setTitle(title);
        if (msg != null) alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // An exception from show() is only logged, and no alert appears.
        try {
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static long getLastPollTime() {
        return lastPollTime;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        boolean result = false;

        boolean externalStorageAvailable = false;
        result = false;
        // Only a mounted state counts as writable; read-only media counts as available but not
        // writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            result = false;

        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
            result = false;
        }

        KUtilsKt.logDebug(String.format("external storage writable %b, available %b", result, externalStorageAvailable));
        return result;
    }

    public static String getAppVersionName(Context context) {
        // Returns an empty string when the package info cannot be read.
        String ver = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.antiland", 0);
            ver = packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ver;
    }

    public static void showConfirmDialog(boolean spendActive, String identifier, String username, Activity activity, String isPrivate){
        openSendGift(spendActive, identifier, username, activity, false, isPrivate);
    }

    public static void showBanner(Context context) {
        // Same as showProgressDialog with false.
        showProgressDialog(context, false);
    }

    static long getLastUpdateTime() {
        // Returns lastAlertTime.
        return lastAlertTime;
    }

    /**
     * Runs on a new thread, so the listener is called off the UI thread. A null or "none" url
     * gives no callback at all.
     */
    public static void downloadBytes(final String url, CustomCallback listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                if (url != null && !url.equals("none")) {
                    try {
                       data = IOUtils.toByteArray(new URL(url).openStream());
                    } catch (FileNotFoundException fnfEx) {
                        fnfEx.printStackTrace();
                        if (listener != null) {
                            listener.onSuccess("fnf " + url);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onSuccess("exc " + url);
                        }
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        if (listener != null) {
                            listener.onSuccess("oome " + url);
                        }
                    }

                    if (data != null){
                        if (listener != null) {
                            listener.onProgress(data);
                        }
                    }
                }
            }
        }).start();

    }
    /**
     * e.getMessage() must not be null, because it is lower-cased and searched on every path. The
     * branches are checked in order, so a message matching an earlier text rule never reaches the
     * code checks below it.
     */
    public static void handleParseError(ParseException e, final Activity activity){
        Log.i("PARSE_ERROR", e.getCode() + ": " + e.getMessage());
        String lowerErrorMessage = e.getMessage().toLowerCase();
        KUtilsKt.logWithTag(lowerErrorMessage, "PARSE_SERVER_ERROR");
        // Logging happens before this return, so errors raised while the activity is closing are
        // still recorded.
        if (activity == null || activity.isFinishing()) return;

        if (e.getMessage().toLowerCase().contains("CODE100".toLowerCase())) {
            showStatusMessage(activity, activity.getString(R.string.INCORRECT_NUMBER), 2);
        } else {
            if (e.getMessage().toLowerCase().contains("code30")) {
                promptKarma(activity, 0, 0, false);
            } else {
                // Inside UserSettings, code 209 does not relogin. It falls through to the message
                // checks, where the last branch stays silent for 209.
                if (e.getCode() == 209 && !(activity instanceof UserSettings)) {
                    loginFromPrefs(activity);
                } else if (e.getCode() == 137) {
                    logoutUser(activity);
                } else if (!e.getMessage().equals("invalid login parameters") && !e.getMessage().contains("already taken")) {
                    if (e.getMessage().contains("undefined")) {
                        loginFromPrefs(activity);
                    } else if (e.getMessage().contains("cannot be cast")) {
                        logoutUser(activity);
                    } else if (activity instanceof ConversationActivityUtils) {
                        if (lowerErrorMessage.contains("code001") || lowerErrorMessage.contains("code002")) {
                            showBanDialog((Activity) activity, e);
                        } else if (lowerErrorMessage.contains("code003")) {
                            ((ConversationActivityUtils) activity).clearMessages();
                            sendBanScreenBroadcast(activity);
                        } else {
                            showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                        }
                    } else if (activity instanceof Profile) {
                        if (lowerErrorMessage.contains("once per month")) {
                            showAlert(null, "You can change age not more than once per month", activity);
                        }
                    } else {
                        if (e.getCode() != 209) {
                            showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                            FirebaseCrashlytics.getInstance().log("UNKNOWN PARSE ERROR. Code: " + e.getCode() + ", msg: " + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(new Exception("UNKNOWN PARSE ERROR"));
                        }
                    }
                } else {
                    showStatusMessage(activity, activity.getString(R.string.WRONG_PASSWORD_TRY_ANOTHER), 3);
                }
            }
        }
    }

}
