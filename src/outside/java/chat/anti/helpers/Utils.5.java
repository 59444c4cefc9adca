package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import chat.anti.SecureStuff;
import chat.anti.conversation.ConversationActivityStarter;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Gift;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Utils {

    public static String countryCode = null;

    private static boolean busy = false;
    private static ProgressDialog progressDialog;
    public static boolean statusFlag;
    private static ParseUser currentUser;
    private static String sessionToken;
    private static long syncTime;
    private static long checkTime;
    public static boolean visibleFlag;
    public static final List accessoryCodes = Arrays.asList(new String[]{"a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3",
            "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25",
            "a26", "a27", "a28"});
    public static boolean refreshFlag = false;
    public static boolean updateFlag = false;
    public static int currentLevel = 1;
    public static String pendingText = "";
    public static String stateLabel = "none";
    public static String modeLabel = "none";
    public static boolean pendingFlag = false;
    public static int maxImageSize = 800;

    /**
     * A null product code returns at once without calling back. On success the callback gets
     * onProgress(""); on failure it gets onSuccess(e) with the ParseException.
     */
    public static void purchaseGift(Activity activity, Gift gift, final CustomCallback callback) {
        Log.i("purchases_test", "processSendingGift called");
        if (gift.getProductCode() == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("product", gift.getProductCode());
        map.put("v", String.valueOf(getAppVersionCode(activity)));

        if (gift.getEncodedPayload() != null) {
            map.put("receiptData", gift.getEncodedPayload());
        }

        map.put("androidFlavor", Utils.getAppName());

        // The gift's thumbnail URL field is sent as the orderId parameter.
        if (gift.getThumbnailUrl() != null) {
            map.put("orderId", gift.getThumbnailUrl());
        }
        Log.i("purchases_test", "making purchase " + gift.getProductCode());

        ParseCloud.callFunctionInBackground("purchaseAntiTokens", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    if (callback != null) {
                        callback.onProgress("");
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(e);
                    }
                }
            }
        });
    }

    /**
     * A missing expiry date counts as not expired. An expired date also sets main flag two in the
     * preferences as a side effect.
     */
    public static boolean isVipExpired(ParseUser user) {
        if (user != null) {
            Date vipExpirationDate = user.getDate("vipExpDate");
            Date currentDate = new Date();
            if (vipExpirationDate != null && currentDate.getTime() > vipExpirationDate.getTime()) {
                PrefsRepository.getInstance().setMainFlagTwo(true);
                return true;
            }
        }
        return false;
    }

    private static final List cache = new ArrayList();

    /**
     * Returns the shared list itself, so changes by callers affect every other reader.
     */
    public static List getCachedItems() {
        return cache;
    }

    public static void promptKarma(Activity activity, int targetKarma, int currentKarma, boolean showBuyKarma) {
        showNotEnoughKarmaDialog(activity, targetKarma, currentKarma, false, false, null, showBuyKarma, null);
    }

    /**
     * Reading the receipts runs off the main thread; the report is prefixed with the cached user's
     * id when one exists.
     */
    public static void sendReceipts(final Activity activity) {
        Thread sendData = new Thread(new Runnable() {
            @Override
            public void run() {
                String receiptsText = DBHelper.getInstance(activity).getDecodedReceipts();
                if (null != receiptsText && !receiptsText.isEmpty()) {
                    ParseObject user = getCachedUser();
                    String data = "";
                    if (user != null) {
                        data += ("user: " + user.getObjectId() + "\n\n");
                    }
                    data += receiptsText;

                    Utils.showBanner(activity);
                    Map<String, String> map = new HashMap<>();
                    map.put("data", data);
                    map.put("androidFlavor", Utils.getAppName());
                    ParseCloud.callFunctionInBackground("sendReceipts", map, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, ParseException e) {
                            if (null == e) {
                                showStatusMessage(activity, "OK", 1);
                            } else {
                                showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 1);
                            }
                            Utils.refreshUi(activity);
                        }
                    });
                } else {
                    Utils.showStatusMessage(activity, "no receipts found", 1);
                }
            }
        });
        sendData.start();
    }

    /**
     * OK and a cancel both report onProgress(""); only the Cancel button reports onSuccess("").
     */
    public static void showConfirmDialog(String title, String message, boolean showCancel, Activity activity, final CustomCallback callback) {
        AlertDialog builder = new AlertDialog.Builder(activity).create();
        if (null != title) {
            builder.setTitle(title);
        }
        if (null != message) {
            // The "[photo]" and "[video]" placeholders are replaced with readable text before
            // display.
            if (message.equals("[photo]")) {
                message = "New Photo";
            }
            if (message.equals("[video]")) {
                message = "New Video";
            }
            builder.setMessage(message);
        }
        builder.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onProgress("");
                        }
                    }
                });
        if (showCancel) {
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    });
        }
        // Back presses and outside touches cannot cancel, so the cancel listener fires only when
        // cancel() is called in code.
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onProgress("");
                }
            }
        });

        // Showing on a finishing activity is skipped, and show() failures are swallowed, so the
        // callback may never fire.
        try {
            if (!activity.isFinishing()) {
                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ends are inclusive: for min 1 and max 3, Math.random() * 3 truncates to 0..2, giving
     * 1..3. max must not be below min.
     */
    public static int randomInRange(final int min, final int max) {
        return min + (int) (Math.random() * ((max - min) + 1));
    }


    public static void showNotEnoughKarmaDialog(final Activity activity, int dbFounderKarma, int dbGuestKarma, boolean silent,
                                                boolean showSendGift, String giftCode, boolean showBuyKarma, final CustomCallback mCustomInterface) {
        String title = activity.getString(R.string.NOKARMA_HEADER);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setIcon(R.mipmap.logo);
        dialog.setTitle(title);

        View dialogContentView = activity.getLayoutInflater().inflate(R.layout.not_enough_karma,
                (ViewGroup) activity.findViewById(R.id.not_enough_karma_root));

        ImageView ok = (ImageView) dialogContentView.findViewById(R.id.ok);
        ImageView horny = (ImageView) dialogContentView.findViewById(R.id.buyKarma);
        TextView selectText = (TextView) dialogContentView.findViewById(R.id.selectText);
        ImageView select = (ImageView) dialogContentView.findViewById(R.id.select);

        TextView textView = (TextView) dialogContentView.findViewById(R.id.text);
        FrameLayout buyKarmaLayout = (FrameLayout) dialogContentView.findViewById(R.id.buyKarmaLayout);
        FrameLayout earnKarmaLayout = (FrameLayout) dialogContentView.findViewById(R.id.earnKarmalayout);

        // True hides the buy-karma layout.
        if (showBuyKarma) {
            buyKarmaLayout.setVisibility(View.GONE);
        }

        // With a founder karma of 0 the explanatory text is left as the layout sets it.
        if (dbFounderKarma != 0) {
            // The text is split on [[[UPPERCASE]]] markers and indexes 0 to 3 are read below, so
            // the string needs at least three markers.
            final String textArray[] = activity.getString(R.string.NOKARMA_TEXT).split("\\[\\[\\[[A-Z]+\\]\\]\\]");

            final String KARMA_SIGN = activity.getString(R.string.KARMASIGN);
            // For example, 500 required and 120 held give 380.
            int karmaDifference = dbFounderKarma - dbGuestKarma;

            // "private" and "minkarma" replace only the leading sentence; the karma values are
            // still filled in after it.
            if (giftCode != null) {
                if (giftCode.equals("private")) {
                    textArray[0] = activity.getString(R.string.MIN_KARMA_TOSTART) + " ";
                } else if (giftCode.equals("minkarma")) {
                    textArray[0] = activity.getString(R.string.YOU_WANT_TO_SET_MINIMUM_KARMA) + " ";
                }
            }

            // Each value is formatted in the locale's currency style with no fraction digits, and
            // the result is passed to stripToNumber before being shown after KARMA_SIGN.
            NumberFormat n = NumberFormat.getCurrencyInstance();
            n.setMaximumFractionDigits(0);

            String strDbGuestKarma = stripToNumber(n.format(dbGuestKarma));
            String strDbFounderKarma = stripToNumber(n.format(dbFounderKarma));
            String strKarmaDifference = stripToNumber(n.format(karmaDifference));

            textView.setText(Html.fromHtml(textArray[0] + "<u> " + KARMA_SIGN + strDbFounderKarma + "</u>" + textArray[1]
                    + "<u> " + KARMA_SIGN + strDbGuestKarma + "</u>" + textArray[2] + "<u> " + KARMA_SIGN + strKarmaDifference + "</u>" + textArray[3]));
        }

        FrameLayout selectLayout = (FrameLayout) dialogContentView.findViewById(R.id.selectLayout);

        // Silent mode also hides the buy layout and shows the select option.
        if (silent) {
            buyKarmaLayout.setVisibility(View.GONE);
            selectLayout.setVisibility(View.VISIBLE);

            if (showSendGift) {
                selectText.setText(R.string.SEND_A_GIFT);
            }

            // mCustomInterface is called here without a null check, so callers passing silent=true
            // must supply it.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCustomInterface.onProgress(1);
                    dialog.cancel();
                }
            });
        }
        dialog.setView(dialogContentView);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });



        earnKarmaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
                dialog.cancel();
                String url = "https://chat-app.example/" + KUtilsKt.getNormalizedLocale() + "/tutorial.htm#karma";
                openWebView(url, activity);
            }
        });

        // Opens the gift screen for the current user's own id; with no current user it shows an
        // error instead. The dialog is closed either way.
        horny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.getCurrentUser() != null ) {
                    openSendGift(false, null, Utils.getCurrentUser().getObjectId(),activity, true, "nekpop");
                } else {
                    showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                }
                dialog.cancel();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setReferrer(String url) {
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            String groupId = uri.getQueryParameter("chat");
            String userId = uri.getQueryParameter("uid");
            String referrerId = null;
            String callbackFunction = null;
            // A "chat" parameter wins over "uid"; with neither, nothing is sent.
            if (groupId != null) {
                callbackFunction = "referrerGroupId";
                referrerId = groupId;
            } else {
                if (userId == null) {
                    return;
                }
                callbackFunction = "referrerId";
                referrerId = userId;
            }

            HashMap<String, String> map = new HashMap<>();
            map.put(callbackFunction, referrerId);
            ParseCloud.callFunctionInBackground("v1:user.setReferrer", map);
        }
    }

    /**
     * The match is a case-insensitive substring test against each trimmed entry. An entry that is
     * blank after trimming matches every non-null message.
     */
    public static boolean containsBannedWord(String message) {
        if (message != null) {
            for (String forbidden : (List<String>) bannedWords) {
                if (message.toLowerCase().contains(forbidden.toLowerCase().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A UUID string is 36 characters with hyphens, so a length of 9 or more can include a hyphen.
     * A length of 0, or of 36 and up, returns the whole UUID.
     */
    public static String randomId(int length) {
        String uuid = UUID.randomUUID().toString();
        return length == 0 || length >= uuid.length() ? uuid : uuid.substring(0, length);
    }

    public static boolean isEmptyText(String text) {
        return cleanText(text).isEmpty();
    }

    public static void restoreLogin(Activity activity) {
        if (activity != null) {
            PrefsRepository repository = PrefsRepository.getInstance();
            String username = repository.getSavedUsername();
            String password = repository.getSavedPassword();
            // A login is attempted only when both a username and a password are saved; otherwise a
            // fresh login starts.
            if (!username.isEmpty() && !password.isEmpty()) {
                loginWithCredentials(username, password, activity);
            } else {
                startFreshLogin(activity);
            }
        }
    }

    /**
     * Only receiver, antiFlood, message, dialogue and photo are copied into a new Messages object,
     * which has no object id.
     */
    public static ParseObject copyMessage(ParseObject original) {
        String receiver = original.getString("receiver");
        boolean antiFlood = original.getBoolean("antiFlood");
        String message = original.getString("message");
        String dialogueId = original.getString("dialogue");
        ParseFile attachment = original.getParseFile("photo");

        ParseObject clone = new ParseObject("Messages");
        clone.put("receiver", receiver);
        clone.put("antiFlood", antiFlood);
        clone.put("message", message);
        clone.put("dialogue", dialogueId);
        if (attachment != null) {
            clone.put("photo", attachment);
        }
        return clone;
    }

    public static Bitmap roundCorners(Bitmap source, int pixels) {
        // Round corners in the resulting bitmap
        Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Bitmap result;
        try {
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);
            // SRC_IN keeps source pixels only where the rounded rectangle was painted, so the
            // paint colour matters only for its opaque alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        result = dest;
        return result;

    }


    public static void openDialogue(SDialogue dialogue, Activity activity) {
        Utils.refreshUi(activity);
        startConversation(dialogue, activity, false, false);
    }

    public static void setDialogueId(String id) {
        countryCode = id;
    }

    /**
     * Counts messages whose checkAdmin() is false; a null list throws.
     */
    public static  int countUnread(List<Message> messages) {
        int result = 0;
        for (Message message : messages) {
            if (!message.checkAdmin()) {
                result++;
            }
        }
        return result;
    }

    public static SpannableString toSpannable(String line) {
        // a trailing space is added to each line
        return new SpannableString(line + " ");
    }

    public static void startConversation(SDialogue dialogue, Activity activity, boolean refreshTopChats, boolean fromNotification) {
        try {
            String guestName = KUtilsKt.replaceGirlEmoji(dialogue.getDisplayName());
            String founder = dialogue.getTag();
            String dialogueId = dialogue.getUserId();
            String foundername = KUtilsKt.trimLeadingSymbols(dialogue.getText());
            String guestId = dialogue.getAvatarUrl();
            String founderId = dialogue.getNickname();
            int guestMessages = dialogue.getMode();
            boolean silent = dialogue.isPinned();
            int publicMsgs = dialogue.getRank();
            int coinsInThread = dialogue.getScore();

            // A pending count is taken only when the score is 1 and a user is set. If the user
            // matches both ids, the founder-side count wins because it is checked last.
            if (coinsInThread == 1 && currentUser != null) {
                try {
                    String myId = currentUser.getObjectId();
                    int myMessages = dialogue.getPosition();
                    int strangerMessages = dialogue.getCount();

                    int value =0;
                    if (guestId != null && guestId.equals(myId)) {
                        value = myMessages;
                    }

                    if (founderId != null && founderId.equals(myId)) {
                        value = strangerMessages;
                    }

                    setPendingCount(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setPendingCount(0);
            }


            Intent intent = new Intent(activity, ConversationActivityStarter.class);
            intent.putExtra("new_dialogue", false);
            intent.putExtra("guestname", guestName);
            intent.putExtra("public", publicMsgs);
            intent.putExtra("private", coinsInThread);
            intent.putExtra("founder", founder);
            intent.putExtra("guestId", guestId);
            intent.putExtra("founderId", founderId);
            intent.putExtra("foundername", foundername);
            intent.putExtra("dialogueId", dialogueId);
            intent.putExtra("from_top_chats", refreshTopChats);
            intent.putExtra("acceptRandoms", guestMessages);
            intent.putExtra("secret", silent);
            intent.putExtra("from_notification", fromNotification);

            if (dialogue.isIgnoreFlood()) {
                intent.putExtra("ignoreFlood", true);
            }
            intent.putExtra("isJoined", dialogue.isSeen());
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentUser(ParseUser user, Activity activity) {
        Utils.currentUser = user;
        // A country is detected and saved only when the user has none yet, so an existing value is
        // never overwritten.
        if (user != null && modeLabel != null && !user.has("country") && activity != null && !activity.isFinishing()) {
            String country = detectCountry(activity);
            if (country != null && !country.isEmpty()) {
                Utils.currentUser.put("country", country);
                Utils.currentUser.saveInBackground();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static byte[] buildGiftImage(String giftCode, String avatarUrl1, String avatarUrl2, Context context, Activity activity, String dbGuestAccessories, String dbFounderAccessories) {
        byte[] byteArray = null;
        try {
            String filename = giftCode;
            // diamond10 shares the image of the plain diamond gift.
            if (filename.equals("diamond10")) {
                filename = "diamond";
            }
            // This is the inverse of the display density, passed on to the bitmap loaders.
            float density = 1.0F / context.getResources().getDisplayMetrics().density;

            Bitmap avatar1 = null;
            List accessories = parseAccessoryString(dbFounderAccessories);

            // The avatar ids must parse as integers; a NumberFormatException is caught below and
            // the method returns null.
            avatar1 = AccessoryUtilsKt.getAvatarLegacy(Integer.parseInt(avatarUrl2), null, activity, density, 1, accessories);
            Bitmap avatar2 = null;
            accessories = parseAccessoryString(dbGuestAccessories);
            avatar2 = AccessoryUtilsKt.getAvatarLegacy(Integer.parseInt(avatarUrl1), null, activity, density, 1, accessories);
            Bitmap gift = BitmapUtilsKt.loadRawBitmap("gift_"+filename, context, density);
            Bitmap preview = BitmapUtilsKt.loadRawBitmap("gift_sent", context, density);
            Bitmap mutableBitmap1 = preview.copy(Bitmap.Config.ARGB_8888, true);

            int height = (int)(mutableBitmap1.getHeight());
            int width = mutableBitmap1.getWidth();
            int avatar1height = (int)(avatar1.getHeight());
            int avatar1width = (int)(avatar1.getWidth());
            int avatar2height = (int)(avatar2.getHeight());
            int avatar2width = (int)(avatar2.getWidth());
            int giftHeight = (int)(gift.getHeight());
            int giftWidth = (int)(gift.getWidth());

            Canvas canvas1 = new Canvas(mutableBitmap1);
            try {
                // The guest avatar sits one tenth of its width from the left edge and the founder
                // avatar the same margin from the right, both centred vertically.
                canvas1.drawBitmap(avatar2, (avatar2width/10) , height/2-avatar2height/2, null);
                canvas1.drawBitmap(avatar1, width-avatar1width-(avatar1width/10) , height/2-avatar1height/2, null);
                // The gift's top is at giftHeight/2 - giftHeight/3; a 90 px gift starts at 45 - 30
                // = 15.
                canvas1.drawBitmap(gift, width/2-giftWidth/2 , giftHeight/2-giftHeight/3, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            ByteArrayOutputStream giftImageStream = new ByteArrayOutputStream();

            boolean isDay = false;
            try {
                isDay = PrefsRepository.getInstance().getMainStringM().equals(context.getString(R.string.THEME_TOGGLE_LIGHT));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The light theme encodes PNG, where Android ignores the quality value; otherwise it
            // encodes JPEG at quality 50.
            if (isDay) {
                mutableBitmap1.compress(Bitmap.CompressFormat.PNG, 50, giftImageStream);
            } else {
                mutableBitmap1.compress(Bitmap.CompressFormat.JPEG, 50, giftImageStream);
            }

            byteArray = giftImageStream.toByteArray();

            preview.recycle();
            gift.recycle();
            mutableBitmap1.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArray;
    }

    /**
     * Pads the hex to eight digits, then groups them in fours from the right; 255 gives "000000ff"
     * and then "0000-00ff". A negative input already has eight hex digits, so no padding is added.
     */
    public static String formatHexGroups(int input) {
        StringBuilder grouped = new StringBuilder();
        String hex = Integer.toHexString(input);
        char[] zeroes = new char[8-hex.length()];
        Arrays.fill(zeroes, '0');
        hex = new String(zeroes) + hex;
        int counter = 0;
        for (int i=hex.length()-1; i>=0; i--) {
            counter++;
            grouped.insert(0, hex.charAt(i));
            if (counter == 4) {
                grouped.insert(0, "-");
                counter = 0;
            }
        }
        // With eight digits the loop always ends by putting a dash in front of the first group, so
        // this removes it.
        if (grouped.toString().startsWith("-")) {
            grouped = new StringBuilder(grouped.substring(1, grouped.length()));
        }
        return grouped.toString();
    }

    /**
     * Opens the installed app if it has a launch intent, otherwise its store page. The progress
     * dialog is hidden on both paths.
     */
    public static void startTask(String packageName, Activity activity) {
        Utils.showProgressDialog(activity, true);

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent launchIntent = activity.getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        activity.startActivity(launchIntent);
                    } else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + packageName));
                        activity.startActivity(marketIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utils.showProgressDialog(activity, false);
            }
        });
        task.start();
    }

    public static void setBusy(boolean busy) {
        Utils.busy = busy;
    }

    /**
     * When cut, the result is exactly max characters including the "..."; "abcdefghij" with max 8
     * gives "abcde...". A max below 3 makes substring throw once the text is longer than max.
     */
    public static String ellipsize(String text, int max) {
        return text.length() > max ? text.substring(0, max - 3) + "..." : text;
    }

    /**
     * Gives "" when the column is absent or not a list.
     */
    public static String getListAsString(ParseObject user, String column) {
        String result = "";
        try {
            Object mData = user.get(column);
            if (mData instanceof List) {
                result = joinWithCommas((List) mData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void openProfile(SProfile profile, Activity activity) {

        int coins = profile.getCoins();

        if (KUtilsKt.hasMinRating(coins)) {
            Utils.fetchMessages(profile.getAvatarUrl(), profile.getDisplayName(), activity, false, false);
        } else {
            KUtilsKt.showMinKarmaToast(activity, coins);
        }
    }

    public static void broadcastDialogueId(String dialogueId, Context activity) {
        Intent intent = new Intent("chat.anti.CONV_SET_ID");
        intent.putExtra("dialogueId", dialogueId);
        // On API levels above 33 the broadcast is limited to this package.
        if (Build.VERSION.SDK_INT > 33) {
            intent.setPackage("com.antiland");
        }
        activity.sendBroadcast(intent);
    }

    public static List decryptAll(List keys) {
        List result = new ArrayList();
        for (String encrypted : (List<String>) keys) {
            result.add(SecureStuff.decrypt(encrypted));
        }
        return result;
    }

    public static List getFilters() {
        return languageCodes;
    }

    public static void sendEmail(String email, Activity activity) {
        String link = "";
        ParseObject user = getCachedUser();
        if (user != null) {
            link = "My link: " + KUtilsKt.buildProfileUrl(user.getObjectId()) + "\n\n\n\n";
        }
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:" + email
                + "?body=" + link);
        emailIntent.setData(data);
        activity.startActivity(emailIntent);
    }

    /**
     * Only text is used. An empty string becomes "_" and null is returned unchanged.
     */
    public static String defaultIfEmpty(String s, String item, boolean b, String text, String dialogueId) {
        if (text != null && text.isEmpty()) {
            text = "_";
        }
        return text;
    }

    static String getToken() {
        return sessionToken;
    }

    /**
     * Returns false both when nothing was deleted and when deletion threw.
     */
    public static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            Log.i("AC_CUSTOM_LOGGING", "Utils" + ".deleteFile()");
            t.printStackTrace();
        }
        return false;
    }

    /**
     * If the first-word extraction is empty but the term is not, the first character of the
     * untrimmed term is used. A null term throws inside the try and is returned as null.
     */
    public static String sanitizeInput(String term) {
        String processed = term;
        try {
            String quickAndDirtyImprovement = extractFirstWord(term.trim());
            if (quickAndDirtyImprovement.isEmpty() && !term.isEmpty()) {
                processed = term.substring(0, 1);
            } else {
                processed = quickAndDirtyImprovement;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processed;
    }
}
