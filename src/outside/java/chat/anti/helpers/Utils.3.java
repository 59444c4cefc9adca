package chat.anti.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import chat.anti.activities.LoginActivity;
import chat.anti.asynctasks.AsyncPNMessageCatcher;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.PriceObject;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Utils {
    /**
     * showModMenu checks these object ids next to the isAdmin flag to show the report entry.
     */
    public static final List adminIds = Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA");
    private static ParseUser currentUser;
    public static String countryCode;
    public static boolean enabled2;
    private static String sessionToken;
    private static long lastSyncTime;
    private static long lastRequestTime;
    private static long lastPollTime;
    public static boolean enabled;
    public static List pendingItems = new ArrayList();
    public static String defaultAccessory = "none";
    private static ProgressDialog progressDialog;
    private static final List countryCodes = Arrays.asList(
            "br", "cl", "co", "eg", "hu", "in", "id", "my", "mx", "ng", "pe", "ph", "pl", "ru", "sa", "za",
            "th", "tr", "ua", "vn");

    /**
     * Fits the bitmap inside a size by size box and keeps its aspect ratio. The long side becomes
     * size, so small images are scaled up as well. For example, 1600×1200 at 800 gives 800×600,
     * and 200×100 gives 800×400.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        double mWidth = bitmap.getWidth();
        double mHeight = bitmap.getHeight();
        double newWidth = size;
        double newHeight = mHeight * newWidth / mWidth;
        // This is the portrait case, where the height computed from the width would leave the box.
        // Height is clamped to size and width shrinks by the same ratio, so 1200×1600 at 800 gives
        // a height of 1066.67 clamped to 800 and a width of 600.
        if (newHeight > newWidth) {
            double scaledWidth = newWidth * newWidth / newHeight;
            newHeight = newWidth;
            newWidth = scaledWidth;
        }
        Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
        // The input bitmap is recycled here, so callers must not draw or reuse it after this call.
        bitmap.recycle();
        return bitmap1;
    }

    /**
     * The template comes from the remote config key "androidURLPatterns", under "groups" or
     * "profiles", with "{id}" replaced. A missing config or key, a non-string template or a null
     * isGroup all land in the catch. That path returns "" and logs to Crashlytics.
     */
    public static String buildHumanLink(Boolean isGroup, String id) {
        try {
            HashMap config = (HashMap) ParseConfig.getCurrentConfig().get("androidURLPatterns");
            Object linkTemplate;
            if (isGroup) {
                linkTemplate = config.get("groups");
            } else {
                linkTemplate = config.get("profiles");
            }
            return ((String) linkTemplate).replace("{id}", id);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Error while human link generation");
            FirebaseCrashlytics.getInstance().recordException(ex);
            return "";
        }
    }

    private static void calculateSubscriptionPrice(Activity activity, String subscriptionType) {
        // This runs off the main thread because it reads prices from the local database.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<PriceObject> priceObjects = DBHelper.getInstance(activity).getPricesByType("subs");
                for (PriceObject priceObject : priceObjects) {
                    String priceObjectLabel = priceObject.getLabel();
                    if (priceObjectLabel == null) continue;
                    // The currency code is set on every row, so the last row read decides it.
                    Utils.setCurrencyCode(priceObject.getCurrency());
                    long amount = priceObject.getPriceAmount();
                    switch (priceObjectLabel) {
                        case "sp1week":
                            Utils.setWeekPrice(amount);
                            break;
                        case "sp12months":
                            Utils.setYearPrice(amount);
                            break;
                        case "sp6months":
                            Utils.setHalfYearPrice(amount);
                            break;
                        case "sp1month":
                            Utils.setMonthPrice(amount);
                            break;
                        case "sp3months":
                            Utils.setQuarterPrice(amount);
                            break;
                    }
                }
                BigDecimal price = getProductPrice(subscriptionType, null);
                try {
                    switch (subscriptionType) {
                        case "sp1week":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getWeekPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp12months":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getYearPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp6months":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getHalfYearPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp1month":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getMonthPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp3months":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getQuarterPrice(), 0, Utils.getCurrencyCode()));
                            break;
                    }
                    String currencyCode = Utils.getCurrencyCode();
                    if (currencyCode != null) {
                        if (!currencyCode.isEmpty()) {
                            currencyCode.toUpperCase();
                        }
                    }
                    price.multiply(new BigDecimal("0.7"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void sendBringToFrontBroadcast(Activity activity) {
        Intent intent = new Intent("chat.anti.BRING_MF_TOFRONT");
        // Above API 33, the intent is limited to the app's own package, so only that package
        // receives the broadcast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        activity.sendBroadcast(intent);
    }

    public static String getAppName() {
        return "antiland";
    }

    public static void autoLogin(final Activity activity, final CustomCallback callback) {

        PrefsRepository repository = PrefsRepository.getInstance();
        String userName = repository.getName();
        String password = repository.getPass();

        // With stored credentials, the login result alone decides, and on failure the callback is
        // never called. Without them, it falls back to loading the cached user.
        if (!userName.isEmpty() && !password.isEmpty()) {
            // The username is lowercased before login, the same as in loginWithCredentials.
            ParseUser.logInInBackground(userName.toLowerCase(), password, new LogInCallback() {
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        Utils.saveCountry(user, activity);
                        if (callback != null) callback.onProgress("");
                    }
                }
            });
        } else {
            Utils.loadCurrentUser(activity, callback);
        }
    }

    public static Bitmap scaleBitmapToDefault(Bitmap bitmap) {
        return scaleBitmap(bitmap, maxImageSize);
    }

    public static Uri bitmapToUri(Bitmap bitmap, Activity activity) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            // A random int in the name keeps earlier files from being overwritten in most cases.
            // Nothing here deletes them.
            File f = new File(activity.getFilesDir(), "Image" + new Random().nextInt() + ".jpeg");
            // openFileOutput writes into getFilesDir() under f's name, so f's absolute path points
            // at the file just written.
            FileOutputStream outStream = activity.openFileOutput(f.getName(), Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, outStream);
            outStream.flush();
            outStream.close();
            String imagePath = f.getAbsolutePath();
            File imgFile = new File(imagePath);
            return Uri.fromFile(imgFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.logMessage("error converting bitmap to uri bitmapToUriConverter");
        } catch (Error ex) {
            ex.printStackTrace();
            Utils.logMessage("error converting bitmap to uri bitmapToUriConverter");
        }
        return null;
    }

    public static String getDeviceId(Context context) {
        String deviceId = buildDeviceId(context);
        // ANDROID_ID is used only when buildDeviceId returns null.
        return deviceId == null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : deviceId;
    }

    public static void logMessage(String message) {
        Log.i("antichat_custom", "\n " + message + " \n");
    }

    // Strips latin, digits, cyrillic, greek and some symbols, and returns the first remaining token
    // when it sits near the start of the text; otherwise the first character of the text.
    public static String extractLeadingSymbol(String text) {
        String result;
        try {
            // A null text makes replaceAll throw, and the catch returns text as given.
            result = text.replaceAll("[a-zA-Z]", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            return text;
        }
        try {
            result = result.replaceAll("[0-9]", "");
            // Covers Ё, ё and the basic Cyrillic letters.
            result = result.replaceAll("[\u0401\u0451\u0410-\u044f]", "");
            // Covers the Greek and Coptic block plus Greek Extended.
            result = result.replaceAll("[\\u0370-\\u03ff\\u1f00-\\u1fff]", "");
            result = result.replaceAll("[!@#$%^&*]", "");
            result = result.trim();
            int spaceIndex = result.indexOf(" ");
            if (spaceIndex > 0) {
                result = result.substring(0, spaceIndex).trim();
            }
            // The stripped token is kept only if it appears within the first four characters of
            // the original. "Hi 😀 there" keeps "😀" at index 3, while "Hello world 😀" falls back to
            // "H".
            if (!result.isEmpty() && (text.indexOf(result) <= 3 || text.isEmpty())) {
                return result;
            }
            // On empty input this substring throws, and the catch then returns the empty stripped
            // string.
            return text.substring(0, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void broadcastMessagePersisted(Context context, String messageId) {
        if (context == null) return;
        Intent intent = new Intent("chat.anti.MESSAGE_PERSISTED");
        intent.putExtra("messageId", messageId);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    public static void clearInstallationUser() {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.put("groupPushes", false);
        // The save result is ignored, so a failed save goes unreported.
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

    public static void loginWithCredentials(String userName, String password, final Activity activity) {
        ParseUser.logInInBackground(userName.toLowerCase(), password, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    String errorText = e.getMessage().toLowerCase();
                    // Only an error whose message mentions both "invalid" and "password" logs the
                    // user out. Network and other failures leave the session in place.
                    if (errorText.contains("invalid") && errorText.contains("password")) {
                        Utils.logoutUser(activity);
                    }

                }
            }
        });
    }

    /**
     * Within this method, currentUser is the profile the menu is for and shadows the static field
     * of the same name. Permissions come from the cached signed-in user.
     */
    public static void showModMenu(SProfile currentUser, final Activity activity, final String dialogue, final String authorId, final CustomCallback callback, final boolean showAdmin) {
        final AlertDialog authorMenuDialog = new AlertDialog.Builder(activity).create();
        if (authorMenuDialog.getWindow() == null) return;
        authorMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        authorMenuDialog.setIcon(R.mipmap.logo);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.mod_menu, (ViewGroup) activity.findViewById(R.id.mode_menu_root));

        LinearLayout plusMod = (LinearLayout) dialogLayout.findViewById(R.id.plusmod);
        LinearLayout minusMod = (LinearLayout) dialogLayout.findViewById(R.id.minusmod);
        LinearLayout privateChat = (LinearLayout) dialogLayout.findViewById(R.id.private_chat);
        LinearLayout reportUser = (LinearLayout) dialogLayout.findViewById(R.id.report_user);
        LinearLayout banUser = (LinearLayout) dialogLayout.findViewById(R.id.ban_user);
        LinearLayout sendGift = (LinearLayout) dialogLayout.findViewById(R.id.send_gift);

        final ParseObject cachedUser = Utils.getCachedUser();
        // Without a cached user, the dialog is never shown and no listeners are set.
        if (cachedUser == null) return;

        boolean currentIsAuthor = authorId != null && authorId.equals(cachedUser.getObjectId());

        // Only the author gets a mod toggle: remove if the target's role is "moderator", add
        // otherwise.
        if (currentIsAuthor) {
            if (currentUser.getRole() != null && currentUser.getRole().equals("moderator")) {
                minusMod.setVisibility(View.VISIBLE);
                plusMod.setVisibility(View.GONE);
            } else {
                minusMod.setVisibility(View.GONE);
                plusMod.setVisibility(View.VISIBLE);
            }
        } else {
            minusMod.setVisibility(View.GONE);
            plusMod.setVisibility(View.GONE);
        }
        boolean isAdmin = cachedUser.getBoolean("isAdmin");

        // A viewer who is not the author, not isAdmin and not in adminIds keeps only private chat
        // and gift. Everyone else sees ban if isAdmin and report otherwise.
        if (!currentIsAuthor && !isAdmin && !Utils.adminIds.contains(cachedUser.getObjectId())) {
            plusMod.setVisibility(View.GONE);
            minusMod.setVisibility(View.GONE);
            reportUser.setVisibility(View.GONE);
            banUser.setVisibility(View.GONE);
        } else {
            if (isAdmin) {
                banUser.setVisibility(View.VISIBLE);
                reportUser.setVisibility(View.GONE);
            } else {
                banUser.setVisibility(View.GONE);
                reportUser.setVisibility(View.VISIBLE);
            }
        }

        privateChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openProfile(currentUser, activity);
                authorMenuDialog.cancel();
            }
        });

        plusMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.addMod(currentUser.getName(), currentUser.getUserId(), dialogue, activity, callback);
                authorMenuDialog.cancel();
            }
        });

        minusMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.removeModerator(currentUser.getName(), currentUser.getUserId(), activity, dialogue, callback);
                authorMenuDialog.cancel();
            }
        });

        reportUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorMenuDialog.cancel();
                String currentDialogue = null;
                // The report form by name is used only when showAdmin is set and the viewer is not
                // an admin. Otherwise the target is reported by id.
                if (!isAdmin) {
                    currentDialogue = "profile_espresso_menu";
                }
                if (showAdmin && currentDialogue != null) {
                    Utils.showReportDialog(currentUser.getName(), dialogue, activity, currentDialogue, "");
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(currentUser.getUserId());
                    Utils.showReportDialog(ids, dialogue, activity, "", "");
                }
            }
        });

        banUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorMenuDialog.cancel();
                String currentDialogue = null;
                if (!isAdmin) {
                    currentDialogue = "profile_espresso_menu";
                }
                if (showAdmin && currentDialogue != null) {
                    Utils.showBlockUserReportDialog(currentUser.getName(), dialogue, activity, currentDialogue, "");
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(currentUser.getUserId());
                    Utils.showBlockUserReportDialog(ids, dialogue, activity, "menu_espresso_mod", "");
                }
            }
        });

        sendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorMenuDialog.cancel();
                Utils.showSendGift(false, dialogue, currentUser.getUserId(), activity, "usr_list");
            }
        });

        authorMenuDialog.setView(dialogLayout);
        authorMenuDialog.show();
    }

    public static void removeModerator(String userName, String userId, Activity activity, String dialogue, CustomCallback callback) {
        showConfirmDialog(activity.getString(R.string.REMOVE_MOD), activity.getString(R.string.REMOVE_MOD) + " " + userName + "?", true, activity,
                new CustomCallback() {
                    @Override
                    public void onProgress(Object result) {
                        super.onProgress(result);
                        // Nothing is sent when userId or dialogue is null, and the progress
                        // indicator is then never shown.
                        if (userId != null && dialogue != null) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("modId", userId);
                            params.put("dialogue", dialogue);
                            Utils.showProgress(activity);
                            ParseCloud.callFunctionInBackground("removeMod", params, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object response, ParseException e) {
                                    // The progress indicator is hidden after success or failure,
                                    // but the caller's callback runs only on success.
                                    if (e == null) {
                                        callback.onProgress("");
                                    }
                                    Utils.hideProgress(activity);
                                }
                            });
                        }
                    }
                });
    }

    public static void processPushNotification(JsonObject json, Activity activity, String group, boolean isPm) {
        try {
            AsyncPNMessageCatcher parseTask = new AsyncPNMessageCatcher(json, activity, group, isPm);
            parseTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getGiftEmoji(String giftType) {
        String giftEmoji = "🎁";
        // A null giftType throws NullPointerException from the string switch. Unknown types return
        // the bare gift box.
        switch (giftType) {
            case "heart":
                giftEmoji += "\u2764\ufe0f";
                break;
            case "rose":
                giftEmoji += "🌹";
                break;
            case "teddy":
                giftEmoji += "🐻";
                break;
            case "diamond":
                giftEmoji += "💎";
                break;
            case "diamond10":
                giftEmoji += "10X💎";
                break;
            case "100diamonds":
                giftEmoji += "100X💎";
                break;
        }
        return giftEmoji;
    }

    public static void confirmLogout(Activity activity) {
        final Activity finalActivity = activity;
        PrefsRepository repository = PrefsRepository.getInstance();
        repository.isLoggedOut(true);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(finalActivity.getString(R.string.LOGOUT_ALERTTXT));
        alert.setIcon(R.mipmap.logo);
        alert.setTitle(finalActivity.getString(R.string.LOGOUT_ALERT));
        alert.setPositiveButton(finalActivity.getString(R.string.OK), (dialog, id) -> {
            onLogoutConfirmed(finalActivity, repository, dialog, id);
        });

        alert.setNegativeButton(finalActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public static void logoutUser(final Activity activity) {
        // Logout work runs on a background thread, and only the switch to the login screen goes
        // back to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.clearInstallationUser();
                    ParseUser.logOut();
                    PrefsRepository prefsRepository = PrefsRepository.getInstance();
                    prefsRepository.isPushable(false);
                    prefsRepository.setLanguage("");
                    prefsRepository.isOnline(false);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // CLEAR_TASK with NEW_TASK empties the back stack, so the login
                                // screen becomes the only activity left.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.finish();
                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        thread.start();
    }

    public static void showBlockConfirmDialog(String userId, Activity activity) {
        final AlertDialog mDialog = new AlertDialog.Builder(activity).create();

        mDialog.setTitle(R.string.BLOCK);
        mDialog.setMessage(activity.getString(R.string.BLOCK_ARE_YOU_SURE));

        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BlockHelperKt.blockUser(userId, activity, null);
            }
        });

        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.dismiss();
            }
        });
        mDialog.setCancelable(true);
        mDialog.show();
    }

    public static List findServiceEmails(String text) {
        List emails = new ArrayList<>();
        // Splits on whitespace and keeps every word containing either domain, ignoring case. Words
        // stay in their original case with any attached punctuation, and empty text gives an empty
        // list.
        for (String word : text.split("\\s+")) {
            if (word.toLowerCase().contains("@mail-one.example") || word.toLowerCase().contains("@mail-two.example")) {
                emails.add(word);
            }
        }
        return emails;
    }

    // Drops every word that contains one of the filtered words, and a trailing "new".
    public static String removeFilteredWords(String text) {
        StringBuilder builder = new StringBuilder();
        // Words are split on single spaces, and matching is a substring check, so a filtered word
        // with punctuation attached is still dropped whole. Every copy of a matched word goes,
        // because the second pass compares by equals.
        String[] words = text.split(" ");
        List matchedWords = new ArrayList<>();
        for (Object item : filteredWords) {
            String filtered = ((String) item).toLowerCase();
            // This whole-text check skips the per-word scan for filters that don't occur in the
            // text.
            if (text.toLowerCase().contains(filtered)) {
                for (String word : words) {
                    if (word.toLowerCase().contains(filtered)) {
                        matchedWords.add(word);
                    }
                }
            }
        }
        for (String word : words) {
            if (!matchedWords.contains(word)) {
                builder.append(word.trim());
                builder.append(" ");
            }
        }
        StringBuilder result = new StringBuilder(builder.toString().trim());
        if (result.toString().toLowerCase().equals("new")) {
            result = new StringBuilder();
        }
        // This check ignores case and works on characters, so the last three characters are cut
        // even when they end a longer word. "hello renew" becomes "hello re".
        if (result.toString().toLowerCase().endsWith("new")) {
            try {
                result = new StringBuilder(result.substring(0, result.length() - 3));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result.toString();
    }

    // Turns the digits of each id into letters, each followed by a random digit.
    public static List encodeIds(List ids) {
        List encodedIds = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String digits = (String) ids.get(i);
            if (digits != null) {
                digits = digits.replaceAll("[^0-9]", "");
            }
            StringBuilder builder = new StringBuilder("ui");
            // A null id becomes "none", and an id without digits becomes just "ui".
            if (digits == null) {
                builder = new StringBuilder("none");
            } else {
                for (int position = 0; position < digits.length(); position++) {
                    try {
                        // The index is the digit plus its position in the 52-letter table, so
                        // "a12" gives 'b' then 'd', e.g. "uib7d3". Once digit plus position passes
                        // 51, charAt throws, the catch swallows it, and that digit is left out.
                        builder.append("abcdefghijklmnopqrstuvxywzabcdefghijklmnopqrstuvxywz"
                                .charAt(Integer.parseInt(String.valueOf(digits.charAt(position))) + position));
                        // A random digit follows each letter, so the same id encodes differently
                        // on every call, and results can't be matched against earlier ones as
                        // strings.
                        builder.append((int) (Math.random() * 10.0));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            encodedIds.add(builder.toString());
        }
        return encodedIds;
    }

    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final List productIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");

    public static boolean canUseCameraStorage = false;

    public static boolean canCallVideo = false;

    public static int apiVersion = 1;

    public static String pendingText = "";

    public static boolean enableFilter = true;
    public static boolean forceUpdate = false;
    public static boolean isCancelled = false;
    /**
     * The box side in pixels that scaleBitmapToDefault passes to scaleBitmap.
     */
    public static int maxImageSize = 800;
}
