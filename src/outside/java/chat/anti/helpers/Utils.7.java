package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import chat.anti.activities.SendGiftActivity;
import chat.anti.activities.WebViewActivity;
import chat.anti.adapters.LinksAdapter;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.AccesorieObject;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    public static final List<String> adminIds = Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA");
    public static final List<String> productIds = Arrays.asList("a7","a2","a8","a6","a1","a4","a5","a10","a9","a3","a11","a12","a13","a14","a15","a16","a17","a18","a19","a20","a21","a22","a23","a24","a25","a26","a27","a28");

    private static String sessionToken;

    private static long lastSyncTime;
    private static long lastSyncTime2;
    private static long lastRequestTime;

    public static void openSendGift(boolean from_private, String dialogueId, String receiversId, Activity activity, boolean buyingSession, String from) {
        if(receiversId != null) {
            Intent i = new Intent(activity, SendGiftActivity.class);
            i.putExtra("dialogue", dialogueId);
            i.putExtra("receiversId", receiversId);
            i.putExtra("from", from);
            i.putExtra("from_private", from_private);
            i.putExtra("buyingSession", buyingSession);
            // The result comes back to the activity's onActivityResult with request code 503.
            activity.startActivityForResult(i, 503);
        } else {
            showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context, boolean cancelable) {
        try {
            // At most one spinner is tracked at a time; while one is showing, further calls do
            // nothing.
            if(progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.setCancelable(cancelable);
                progressDialog.setTitle(context.getString(R.string.PROCESSING));
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The chat id is stored in the sessionToken field.
     */
    static void setCurrentChatId(String chatId) {
        Utils.sessionToken = chatId;
    }

    public static boolean enabled;
    public static boolean enabled2;
    public static SDialogue currentDialogue;
    public static boolean debugMode = false;
    public static int apiVersion = 1;
    private static final List cache = new ArrayList<>();
    private static ParseUser currentUser;
    public static String status = "none";
    public static String defaultAccessory = "none";
    public static boolean forceUpdate = false;
    public static boolean optionalUpdate = false;

    public static void fetchDialogue(final String dialogueId, final Context context, final boolean saveLocally, final CustomCallback callback) {
        if(dialogueId == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("dialogueId", dialogueId);
        data.put("v", String.valueOf(getAppVersionCode(context)));
        data.put("androidFlavor", getAppName());
        ParseCloud.callFunctionInBackground("getDialogue", data, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e == null) {
                    ParseObject dialogue = null;
                    // Only a HashMap result is read. For any other result type the callback is
                    // never invoked.
                    if(result instanceof HashMap) {
                        HashMap map = (HashMap) result;

                        dialogue = new ParseObject("Dialogues");
                        if(map.containsKey("guestname")) dialogue.put("guestname",  map.get("guestname"));
                        if(map.containsKey("foundername")) dialogue.put("foundername", map.get("foundername"));
                        if(map.containsKey("guestId"))dialogue.put("guestId", map.get("guestId"));
                        if(map.containsKey("private")) dialogue.put("private", map.get("private"));
                        if(map.containsKey("public")) dialogue.put("public", map.get("public"));
                        if(map.containsKey("objectId")) dialogue.setObjectId(map.get("objectId").toString());
                        if(map.containsKey("founderId")) dialogue.put("founderId", map.get("founderId").toString());
                        if(map.containsKey("founderAvatar"))dialogue.put("founderAvatar", map.get("founderAvatar"));
                        if(map.containsKey("guestAvatar")) dialogue.put("guestAvatar", map.get("guestAvatar"));
                        if(map.containsKey("lastmessage")) dialogue.put("lastmessage", map.get("lastmessage").toString());
                        if(map.containsKey("secret")) dialogue.put("secret", map.get("secret"));
                        if(map.containsKey("groupAdmins")) dialogue.put("groupAdmins", map.get("groupAdmins"));
                        if(map.containsKey("lang")) dialogue.put("lang", map.get("lang"));
                        if(map.containsKey("flags")) dialogue.put("flags", map.get("flags"));
                        if(map.containsKey("humanLink")) dialogue.put("humanLink", map.get("humanLink"));
                    }

                    if(dialogue != null) {
                        long clientTime = PrefsRepository.getInstance().getClientTime();
                        // The object is built fresh from the map above and that key is never
                        // copied, so the client time is always applied here.
                        if(!dialogue.has("updatedAtByClient")) dialogue.put("updatedAtByClient", new Date(clientTime));
                        // Falls back to the requested id when the reply carries no objectId, so
                        // the callback always gets a non-null id.
                        final String id = dialogue.getObjectId() != null ? dialogue.getObjectId() : dialogueId;
                        saveDialogueLocally(dialogue, context, saveLocally, new CustomCallback() {
                            @Override
                            public void onProgress(Object id1) {
                                if(callback!=null) callback.onProgress(id);
                            }
                        });
                    }
                } else if(callback!=null) {
                    callback.onSuccess("");
                }
            }
        });
    }

    public static boolean hasMessageFromSender(List<Message> messages, String senderId) {
        for (Message message : messages) {
            String id = message.getSenderId();
            // A null senderId never matches, so the result is then false.
            if (id != null && id.equals(senderId)) return true;
        }
        return false;
    }

    public static void openWebView(String link, Activity activity) {
        Intent i = new Intent(activity, WebViewActivity.class);
        i.putExtra("link", link);
        activity.startActivity(i);
    }

    public static void showLinksDialog(List links, String title, String message, Activity activity, final CustomCallback callback) {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        if(title != null) alert.setTitle(title);
        if(message != null) alert.setMessage(message);
        alert.setIcon(R.mipmap.logo);
        LinksAdapter adapter = new LinksAdapter(activity, links);
        View layout = activity.getLayoutInflater().inflate(R.layout.links_popup, null);
        ListView listView = (ListView) layout.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        alert.setView(layout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(callback != null) {
                    // Only String items reach the callback. The dialog closes on any item click,
                    // even with no callback.
                    Object item = parent.getItemAtPosition(position);
                    if(item instanceof String) callback.onProgress((String) item);
                }
                alert.cancel();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setCurrentUser(ParseUser parseUser) {
        Utils.currentUser = parseUser;
    }

    public static boolean openStoredDialogue(String dialogueId, Activity activity, boolean isBuyingSession) {
        List<SDialogue> dialogues = DBHelper.getInstance(activity).getDialoguesById(dialogueId, null);
        boolean finalRes = false;
        if(dialogues != null && !dialogues.isEmpty()) {
            SDialogue d = dialogues.get(0);
            if(d!=null) {
                finalRes = true;
                // Returns true only when the first stored match exists and a conversation was
                // started with it.
                startConversation(d, activity, true, isBuyingSession);
            }
        }

        return finalRes;
    }

    public static boolean hasUnreadMessageFromSender(List<Message> messages, String senderId) {
        for (Message message : messages) {
            String id = message.getSenderId();
            // Same as hasMessageFromSender, but read messages are skipped.
            if (!message.isRead() && id != null && id.equals(senderId)) return true;
        }
        return false;
    }

    public static synchronized List buildAccessoryList(List<String> accessoriesString) {
        List<AccesorieObject> accesories = new ArrayList<>();
        if(accessoriesString == null || accessoriesString.isEmpty()) return accesories;
        String hat = "0", eyes = "0", mouth = "0";
        for(int i=0; i<accessoriesString.size();i++) {
            String accessory = accessoriesString.get(i);
            if(accessory == null || accessory.equals("none") || accessory.length()<=1) {

            } else {
                // Quotes and any "x2"/"x3" text are removed before reading the key, e.g.
                // "\"h12x2\"" gives hat "12".
                accessory = accessory.replace("\"", "").replace("x2", "").replace("x3","");
                String key = accessory.substring(0, 1);
                // Keys other than h, e and c are ignored. A later entry for the same key
                // overwrites an earlier one.
                switch (key) {
                    case "h":
                        hat = accessory.substring(1);
                        break;
                    case "e":
                        eyes = accessory.substring(1);
                        break;
                    case "c":
                        mouth = accessory.substring(1);
                        break;
                }
            }
        }
        // A non-empty input always yields exactly three objects, in hat, eyes, mouth order, with
        // "0" for any slot not found. A null or empty input yields an empty list.
        accesories.add(new AccesorieObject(null, hat, "acc_hat"));
        accesories.add(new AccesorieObject(null, eyes, "acc_eyes"));
        accesories.add(new AccesorieObject(null, mouth, "acc_mouth"));
        return accesories;
    }

    public static void showPrivacyWarning(final Activity activity) {
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.logo);
        alert.setTitle(activity.getString(R.string.WONT_SEE_MY_PHONE));
        // The [[[APP_NAME]]] placeholder in the string resource is filled in here.
        alert.setMessage(activity.getString(R.string.ANONIMITY_WARRANTY_TXT).replace("[[[APP_NAME]]]", "ChatApp"));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.SETTINGS_PRIVACY), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openWebView("https://chatapp.example/"+ KUtilsKt.getNormalizedLocale()+"/confidential", activity);
                dialog.cancel();
            }
        });
        alert.show();
    }

    static void setProgressDialog(ProgressDialog progressDialog) {
        Utils.progressDialog = progressDialog;
    }

    public static Bitmap decodeSampledBitmap(Context context, Uri filePath) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inDither = false;
        options.inJustDecodeBounds = true;
        // Bounds-only pass: with inJustDecodeBounds set, nothing is allocated and only outWidth
        // and outHeight are filled in.
        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(filePath), null, options);

        // Must be cleared before the real decode, or it would return null again.
        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        int maxDim = width > height ? width : height;
        // maxImageSize is the divisor below, so it must stay positive; it is read on every call,
        // so changing it affects later decodes only.
        if (maxDim > Utils.maxImageSize) {
            // Integer division gives the factor, e.g. 2400 / 800 = 3. BitmapFactory rounds
            // inSampleSize down to a power of two, so 3 acts as 2 and a 2400 px side comes out
            // near 1200 px, above maxImageSize. Sides up to 800 keep factor 1.
            sampleSize = maxDim / Utils.maxImageSize;
        }
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        // A second stream is opened because the first pass has already consumed the first one.
        InputStream is = context.getContentResolver().openInputStream(filePath);
        bitmap = BitmapFactory.decodeStream(is, null, options);
        return bitmap;
    }

    public static void hideKeyboard(Activity activity) {
        try {
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                if (view != null)
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<String> extractAccessoryCodes(List<String> slots) {
        List<String> out = new ArrayList<>();
        // Inverse of buildAccessoryList's naming. "acc_hat_5" becomes "h5", and slots that are
        // absent stay at code 0. The result always has three entries in hat, eyes, mouth order.
        String hat = "h0", eyes = "e0", mouth = "c0";
        for(String accesory : slots) {
            if(accesory == null) continue;
            if(accesory.startsWith("acc_hat")) {
                hat = accesory.replace("acc_hat_", "h");
            } else if(accesory.startsWith("acc_eyes")) {
                eyes = accesory.replace("acc_eyes_", "e");
            } else if(accesory.startsWith("acc_mouth")) {
                mouth = accesory.replace("acc_mouth_", "c");
            }
        }
        out.add(hat);
        out.add(eyes);
        out.add(mouth);
        return out;
    }

    public static void showTextInputDialog(final String title, final Activity activity, final CustomCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.logo);
        if(title!=null) builder.setMessage(title);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.edittext_dialog, (ViewGroup) activity.findViewById(R.id.edittextdialog_root));
        final EditText input = (EditText) layout.findViewById(R.id.textfield);
        builder.setView(layout);
        builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = input.getText().toString();
                // Empty input is reported as onSuccess(""), exactly like Cancel, so callers can't
                // tell the two apart. The callback must be non-null.
                if(!text.isEmpty()) callback.onProgress(text);
                else callback.onSuccess("");
                dialogInterface.cancel();
            }
        });

        builder.setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                callback.onSuccess("");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Focus is requested after show(), once the view is attached.
        input.requestFocus();
    }

    static void setLastRequestTime(long time) {
        Utils.lastRequestTime = time;
    }

    public static void fetchUserProfile(final String userId, final Activity activity, final CustomCallback callback, final boolean forceRefresh) {
        if(userId == null) return;

        Map<String, String> data = new HashMap<>();
        data.put("userId", userId);
        data.put("v", String.valueOf(getAppVersionCode(activity)));
        data.put("androidFlavor", getAppName());

        // With no current user set, nothing is fetched and the callback is never called.
        if(currentUser!=null) {
            final String my_id = currentUser.getObjectId();

            // Empty or "none" ids show an error instead of calling the server, and the callback is
            // not invoked.
            if (!userId.isEmpty() && !userId.equals("none")) {
                if (my_id != null && my_id.equals(userId)) {
                    loadCurrentUser(activity, new CustomCallback() {
                        @Override
                        public void onProgress(Object object2) {
                            if (object2 instanceof ParseUser) {
                                final SProfile profile = profileFromUser((ParseUser) object2);
                                // forceRefresh zeroes karma both on the callback's copy and on the
                                // copy saved locally.
                                if(forceRefresh) profile.setKarma(0);
                                if(getCurrentUser()!=null) DBHelper.getInstance(activity).saveProfileAsync(profile, getCurrentUser().getObjectId());
                                if(callback!=null) callback.onProgress(profile);
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            if (callback != null) callback.onSuccess("");
                        }
                    });
                } else {
                    ParseCloud.callFunctionInBackground("getUserData", data, new FunctionCallback<Map>() {
                        public void done(Map data, ParseException e) {
                            if (e == null) {
                                final SProfile profile = parseProfile(data);
                                profile.setAvatarUrl(userId);
                                if(forceRefresh) profile.setKarma(0);
                                // The local save runs off the callback thread, so it may finish
                                // after the callback below has already received the profile.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //save locally
                                        if(getCurrentUser()!=null) DBHelper.getInstance(activity).saveProfileAsync(profile, getCurrentUser().getObjectId());
                                    }
                                }).start();

                                if (callback != null)
                                    callback.onProgress(profile);
                            } else {
                                // On a server error the callback gets onSuccess(""), the same
                                // signal the own-profile path gives through loadCurrentUser.
                                handleParseError(e, activity);
                                if (callback != null) {
                                    callback.onSuccess("");
                                }
                            }
                        }
                    });
                }
            } else {
                showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                Log.i("AC_ERROR", "userId is incorrect");
            }
        }
    }

    private static List<Message> filterPhotoMessages(List<Message> messages, String myId) {
        List<Message> output = new ArrayList<>();
        try {
            for (Message item : messages) {
                String senderId = item.getSenderId();
                // Photo messages are kept only when they were sent by myId; all other messages are
                // kept. Any exception, such as a null text, ends the loop and returns the messages
                // collected so far.
                boolean isPhoto = item.getText().equals("[photo]");
                boolean my = senderId != null && senderId.equals(myId);

                if (isPhoto) {
                    if (my) output.add(item);
                } else {
                    output.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    public static String encodeText(String text) {
        StringBuilder out = new StringBuilder();
        // Null or empty text gives "". Otherwise each char is mapped on its own, so the output has
        // one piece per input char.
        if(text!= null && !text.isEmpty()) for(int x=0;x<text.length();x++) out.append(letterToFlagEmoji(text.charAt(x)));
        return out.toString();
    }

    public static List applyAccessoryColors(List accessories, int[] colors) {
        int count = accessories.size();
        int count2 = colors.length;
        // Colour index 0 goes to the hat, 1 to the eyes and 2 to the mouth. Slots whose index is
        // past the end of colors keep their order. With an empty array nothing is assigned, but
        // the list is still sorted.
        if(count2> 0) {
            for (int i = 0; i < count; i++) {
                AccesorieObject a = (AccesorieObject) accessories.get(i);
                String slot = a.getSlot();
                if(slot== null) continue;
                // Only exact slot names become a single letter that a case matches; anything else
                // falls through and keeps its current order.
                slot = slot.replace("acc_hat", "h").replace("acc_eyes", "e").replace("acc_mouth", "c");
                switch (slot) {
                    case "h":
                        a.setOrder(colors[0]);
                        break;
                    case "e":
                        if(colors.length>1) a.setOrder(colors[1]);
                        break;
                    case "c":
                        if(colors.length>2) a.setOrder(colors[2]);
                        break;
                }
            }
        }

        //bubble sort
        for(int i = 0; i < count; i++) {
            for(int j=1; j < count - i; j++) {
                AccesorieObject a = (AccesorieObject) accessories.get(j - 1);
                AccesorieObject b = (AccesorieObject) accessories.get(j);
                if(a.getOrder() > b.getOrder()) {
                    //swap elements
                    accessories.set(j-1, b);
                    accessories.set(j, a);
                }
            }
        }

        return accessories;
    }

    /**
     * Writes lastSyncTime2; setLastSyncTime writes lastSyncTime.
     */
    static void setLastPollTime(long time) {
        Utils.lastSyncTime2 = time;
    }

    public static void fetchProfile(final String userId, final Activity activity, final CustomCallback callback) {
        final DBHelper dbHelper = DBHelper.getInstance(activity);
        SProfile p = dbHelper.getProfile(userId);
        // A cached profile is used unless its display name is "Anonymous", which forces a server
        // fetch. The callback must be non-null on every path.
        if(p!=null && !p.getDisplayName().equals("Anonymous")) {
            callback.onProgress(p);
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("userId", userId);
            ParseCloud.callFunctionInBackground("getUserData", data, new FunctionCallback<Map>() {
                public void done(Map data, ParseException e) {
                    if (e == null) {
                        SProfile profile = parseProfile(data);
                        // Saved with an empty owner id, unlike fetchUserProfile, which passes the
                        // current user's id.
                        dbHelper.saveProfileAsync(profile, "");
                        callback.onProgress(profile);
                    } else {
                        // Failure is reported as onSuccess(null) rather than the "" other fetch
                        // methods use.
                        callback.onSuccess(null);
                    }
                }
            });
        }
    }

    private static void broadcastRefresh() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getProgressDialog() != null) {
                        getProgressDialog().cancel();
                        getProgressDialog().dismiss();
                    }
                    // Clearing the field lets the next showProgressDialog build a fresh dialog.
                    setProgressDialog(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static List parseAccessoryString(String accessoryRaw) {
        List<AccesorieObject> out = null;
        // Null input gives null. Any other input gives a list, which may be empty.
        if(accessoryRaw == null) return out;
        // Strips quotes and brackets and splits on commas, e.g. ["h3","e2"] gives acc_hat "3" and
        // acc_eyes "2". Entries are not trimmed.
        String[] arr = accessoryRaw.replace("\"", "").replace("[", "").replace("]", "").split(",");
        out = new ArrayList<>();
        if(arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == null || arr[i].equals("none") || arr[i].length()<=1) continue;
                //acc_hat acc_eyes acc_mouth
                String accesoryStripped = arr[i].replace("\"", "");
                String key = accesoryStripped.substring(0, 1);
                String value = accesoryStripped.substring(1, accesoryStripped.length());

                switch (key) {
                    case "h":
                        key = "acc_hat";
                        break;
                    case "e":
                        key = "acc_eyes";
                        break;
                    case "c":
                        key = "acc_mouth";
                        break;
                }

                AccesorieObject am = new AccesorieObject(null, value, key);
                out.add(am);
            }
        }

        return out;
    }

    public static int maxImageSize = 800;

    public static List<SDialogue> sortDialogues(List<SDialogue> dialogues, String myId) {
        List<SDialogue> output = new ArrayList<>();

        //step 1.1 normal
        List<SDialogue> normal = new ArrayList<>();

        //step 1.2 unanswered
        List<SDialogue> unanswered = new ArrayList<>();

        for(SDialogue d : dialogues) {
            //step 1 search for unanswered my dialogues
            boolean mine = d.getAvatarUrl()!= null && d.getAvatarUrl().equals(myId) && d.getLevel() == 1;
            if(d.getNickname()!= null && d.getNickname().equals(myId) && d.getPriority()==1) mine = true;

            // Level 1 with priority 1 counts as mine whatever the ids are, so the two checks above
            // add nothing for such dialogues.
            if(d.getLevel() == 1 && d.getPriority() == 1) mine = true;

            // Only dialogues that are mine and have no replies move to the front. Both groups keep
            // their input order, and every input dialogue appears exactly once in the output.
            if(d.getReplyCount() == 0 && mine) {
                unanswered.add(d);
            } else {
                normal.add(d);
            }
        }

        output.addAll(unanswered);
        output.addAll(normal);

        return output;
    }

    static void setLastSyncTime(long time) {
        Utils.lastSyncTime = time;
    }
}
