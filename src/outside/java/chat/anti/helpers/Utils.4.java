package chat.anti.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import chat.anti.activities.AntiCoinStore;
import chat.anti.activities.MainSliderActivity;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Language;
import chat.anti.objects.Message;
import chat.anti.objects.MessageColor;
import chat.anti.objects.RegistrationException;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
	public static boolean enabled = false;
    public static SDialogue currentDialogue;
	public static final List adminIds = Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA");
	public final static List productIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");
	public static boolean debugMode = false;
	public static boolean canUseCameraStorage = false;
	public static boolean canCallVideo = false;
	public static int apiVersion = 1;
	public static List pendingItems = new ArrayList<>();
	public static String currentMode = "none";
	public static int defaultDuration = 800;
	private static boolean enableFilter = false;
    private static long lastSyncTime = 0;
	private static ParseUser currentUser;
	private static final String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	public static void startRandomChat(final Activity a)
	{
		DBHelper dbh = DBHelper.getInstance(a);
		final AlertDialog dialog = new AlertDialog.Builder(a).create();
		dialog.setIcon(R.mipmap.logo);
		dialog.setTitle(a.getString(R.string.CREATING));
		dialog.setMessage(a.getString(R.string.RANDOM_CHAT_ALERTTXT));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.getString(R.string.OK), (dialog1, which) -> dialog.hide());
        // currentUser must already be set, or this throws before any request is made. At most 20
        // recent dialogue ids are sent.
        List<String> recents = dbh.getRecentDialogueIds(currentUser.getObjectId(), 20);
        Map<String, Object> fParams = new HashMap<>();
		fParams.put("platform", "android");
		if(recents != null) fParams.put("myLastChats", recents);
		try {
			PackageInfo pInfo = a.getPackageManager().getPackageInfo("com.antiland", 0);
			fParams.put("appversion", pInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		fParams.put("v", String.valueOf(getAppVersionCode(a)));
		fParams.put("androidFlavor", getAppName());
		ParseCloud.callFunctionInBackground("startRandomChat", fParams, new FunctionCallback<Object>() {
			@Override
            public void done(final Object object, final ParseException e) {
				if(e != null) {
					try {
						dialog.cancel();
					} catch (Exception excc)
					{
						excc.printStackTrace();
					}
					handleParseError(e, a);
					return;
				}
				ParseObject dialogue = null;
				// The function may return either a ParseObject or a plain map. A map must carry
				// "objectId", or toString throws. Any other result leaves dialogue null, and
				// nothing further happens.
				if(object instanceof ParseObject)
				{
					dialogue = (ParseObject) object;
				} else if(object instanceof HashMap)
				{
					HashMap map = (HashMap) object;
					dialogue = new ParseObject("Dialogues");
					if(map.containsKey("guestname")) dialogue.put("guestname", map.get("guestname"));
					if(map.containsKey("guestId")) dialogue.put("guestId", map.get("guestId"));
					if(map.containsKey("acceptRandoms")) dialogue.put("acceptRandoms", map.get("acceptRandoms"));
					if(map.containsKey("avatar")) dialogue.put("guestAvatar", map.get("avatar"));
					dialogue.setObjectId(map.get("objectId").toString());
				}
				ParseObject finalDialogue = dialogue;
				if(finalDialogue != null) {
					final String objectId = finalDialogue.getObjectId();
					long miliseconds = PrefsRepository.getInstance().getMainLongC();
					// Fields the server already set are kept, and only missing ones get local
					// defaults.
					if (!finalDialogue.has("updatedAtByClient"))
						finalDialogue.put("updatedAtByClient", new Date(miliseconds));
					if (!finalDialogue.has("founderId"))
						finalDialogue.put("founderId", getCurrentUser().getObjectId());
					finalDialogue.put("private", true);
					saveDialogueLocally(finalDialogue, a, true, new CustomCallback() {
						@Override
						public void onProgress(Object _object) {
							super.onProgress("");
							// The callback arrives on saveDialogueLocally's worker thread, so the
							// dialog has to be hidden on the UI thread.
							a.runOnUiThread(() -> {
								if (dialog.isShowing()) {
									dialog.hide();
								}
							});
							Utils.openStoredDialogue(objectId, a, false);
							sendBringToFrontBroadcast(a);
						}
					});
				}
			}
        });
			// The dialog is shown after the request has been started. The callback only hides or
			// cancels it later.
			try {
				dialog.show();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	public static int getGiftPrice(String name)
	{
		switch (name)
		{
			case "rose": return 1000;
			case "teddy": return 3000;
			case "heart": return 5000;
			case "diamond": return 10000;
			case "diamond10": return 90000;
			// Unknown gift names get a price no balance is expected to reach. "diamond10" costs
			// 90000, which is less than ten times 10000.
			default: return 999999999;
		}
	}
	public static boolean isEmailVerified()
	{
		if(currentUser == null) return false;
		return currentUser.getBoolean("emailIsVerified");
	}

	public static void processChatsInBackground(final Activity a, final List<String> filterChats, final boolean priority, final boolean processCache, final CustomCallback callback)
	{
		// The banner is shown on the caller's thread before the worker starts. The worker casts
		// the activity to MainSliderActivity, so any other activity throws there, and
		// chatsProcessed runs off the UI thread.
		if(priority) {
			Utils.showBanner(a);
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				DBHelper dbHelper = DBHelper.getInstance(a);
				List<String> result;
				// processCache only has an effect when a filter list is given; with no filter,
				// every cached chat is used.
				if(filterChats != null) {
					result = filterChats;
					if (processCache) {
						result = dbHelper.getCachedChatsFromList(filterChats);
					}
				} else {
					result = dbHelper.getCachedChats();
				}
				((MainSliderActivity)a).chatsProcessed(result, callback, priority, false);
			}
		})).start();
	}
	/**
	 * Validates an email address using a built-in [Patterns] regex.
	 *
	 * @param email The email address to validate.
	 * @return true if the email is valid, false otherwise.
	 */
	public static boolean isValidEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static List<String> getRecentChats()
	{
	    // This returns the shared static list itself, so changes by the caller affect
	    // pendingItems.
	    return pendingItems;
	}
	public static void showFriendRequestDialog(final Activity activity) {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(activity.getString(R.string.NEW_FRIEND_REQUEST));
		dialog.setMessage(activity.getString(R.string.YOU_HAVE_NEW_FRIEND_REQUESTS));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.OK), (dialogInterface, i) -> dialogInterface.cancel());
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.FRIENDS), (dialogInterface, i) -> {
			if(activity instanceof MainSliderActivity) ((MainSliderActivity) activity).showContacts();
        });
		try {
			dialog.show();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void registerIpAddress(final Activity a)
	{
		IPUtils.fetchIpAddress(a, new CustomCallback() {
			@Override
			public void onSuccess(Object _object) {
				// onSuccess is the failure path of fetchIpAddress here. It retries the whole fetch
				// every 10 seconds until an address arrives through onProgress.
				Log.i("RETRYING_IPS", "error getting ip");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						registerIpAddress(a);
					}
				}, 10000);
			}
			@Override
			public void onProgress(Object _object) {
				if(_object instanceof String){
					saveDevice((String) _object, a, getCurrentUser());
				}
			}
		});
	}

	/**
	 * Verifies the email for login or registration, retrying the server check once on failure.
	 *
	 * @param email The email address to check.
	 * @param a The Activity context.
	 * @param callback The callback to handle the result.
	 */
	public static void verifyEmailOrRetry(final String email, final Activity a, final CustomCallback callback) {
		// Debuggable builds skip the server check entirely. A null email, on the other hand, never
		// invokes the callback at all.
		if (isDebuggable(a)) {
			callback.onProgress("");
		} else if (email != null) {
			// In this callback convention, onProgress means the address passed and onSuccess means
			// it failed. A failure is retried exactly once, and only the second failure reaches
			// the caller as onSuccess.
			checkEmailWithServer(email, new CustomCallback() {
				@Override
				public void onProgress(Object _object) {
					callback.onProgress("");
				}

				@Override
				public void onSuccess(Object _object) {
					checkEmailWithServer(email, new CustomCallback() {
						@Override
						public void onSuccess(Object _object) {
							callback.onSuccess("");
						}

						@Override
						public void onProgress(Object _object) {
							callback.onProgress("");
						}
					});
				}
			});
		}
	}

	/**
	 * Extracts chat links and web links from a string.
	 *
	 * @param input The string to search for links.
	 * @return A list of found links.
	 */
	public static List<String> extractChatLinks(String input) {
		List<String> links = new ArrayList<>();
		String[] words = input.split("\\s+");

		for (String word : words) {
			// Each prefix is 30 or 31 characters long, so the length checks demand a 10-character
			// id after "uid=" or "chat=". The input must not be null.
			boolean isChatLinkWithParam = word.contains("https://share.go2.example?uid=") && word.length() == 40;
			boolean isChatLinkWithParam2 = word.contains("https://share.go2.example?chat=") && word.length() == 41;
			boolean isWebUrl = Patterns.WEB_URL.matcher(word).matches();

			if (isChatLinkWithParam || isChatLinkWithParam2 || isWebUrl) {
				links.add(word);
			}
		}

		return links;
	}

	public static String stripToNumber(String input) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			String h = String.valueOf(input.charAt(i));
			// Only ASCII digits, commas and dots survive. For example, "$1,234.50" becomes
			// "1,234.50".
			if (h.matches("[0-9,\\.]")) {
				result.append(h);
			}
		}
		return result.toString();
	}

	public static void saveDevice(String ip, Context a, ParseUser user)
	{
		// The guard checks the cached currentUser, while the saved record uses the user argument.
		if(currentUser == null) {
			FirebaseCrashlytics.getInstance().log("Error saving device. User is null");
			FirebaseCrashlytics.getInstance().recordException(new RegistrationException("User is null"));
			return;
		}
		String deviceId = Utils.getDeviceIdentifier(a);
		BluetoothAdapter BA = BluetoothAdapter.getDefaultAdapter();
		boolean hasBluetooth = BA != null;
		ParseObject o = new ParseObject("Devices");
		o.put("user", user);
		o.put("deviceId", deviceId);
		List<String> ips = new ArrayList<>();
		ips.add(ip);
		o.put("ips", ips);
		o.put("ids", encodeUserIds(ips));
		o.put("hasBluetooth", hasBluetooth);
		o.put("package", "com.antiland");
        o.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if(e != null)
				{
					FirebaseCrashlytics.getInstance().recordException(new RegistrationException(user.getObjectId() + "Parse exception: " + e.getMessage()));
				}
			}
		});
	}

	public static void checkEmailWithServer(String email, final CustomCallback callback)
	{
		final Map<String, Object> fParams = new HashMap<>();
		fParams.put("email", email);
		ParseCloud.callFunctionInBackground("validateEmail", fParams, new FunctionCallback<Object>() {
			@Override
            public void done(final Object object, final ParseException e) {
				// A call without error is reported through onProgress, and any ParseException
				// through onSuccess. Callers must read the two methods the other way round from
				// their names.
				if(e == null)
				{
					callback.onProgress("");
				} else
				{
					callback.onSuccess("");
				}
			}
		});
	}

	/**
	 * This collects the usernames of live messages.
	 */
	public static List<String> filterMessageTexts(List<Message> messages) {
		List<String> texts = new ArrayList<>();
		for (Message m : messages) {
			boolean isLive = m.isLive();
			String text = m.getUsername();
			if (isLive) {
				texts.add(text);
			}
		}
		return texts;
	}

	public static List<Language> normalizeLanguages(List<Language> languages) {
		List<Language> normalizedLanguages = new ArrayList<>();
		for (Language language : languages) {
			Language normalized = normalizeLanguage(language);
			// Order is preserved, and the first occurrence of each normalized language wins.
			if (!chat.anti.objects.Language.Companion.containsLanguage(normalizedLanguages, normalized)) {
				normalizedLanguages.add(normalized);
			}
		}
		return normalizedLanguages;
	}
	public static void linkInstallationToUser(Activity a)
	{
        a.getApplicationContext();
		ParseUser currentUser = getCachedUser();
		if(currentUser != null)
		{
			ParseInstallation iObj = ParseInstallation.getCurrentInstallation();
			iObj.put("user", currentUser);
			iObj.put("groupPushes", false);
			// Save errors are ignored.
			iObj.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {

				}
			});
		}
	}

	public static boolean checkMessageLimit()
	{
		// Users under 17 are never limited, and neither are callers with no user. With msgCount 50
		// and configS 50, an adult is over the limit.
		if(currentUser != null) {
			int age = currentUser.getInt("age");
			boolean underLimit = currentUser.getInt("msgCount") < ParseConfig.getCurrentConfig().getInt("configS");
			return age >= 17 ?
					underLimit :
					true;
		} else {
			return true;
		}
	}

	public static String collectDebugLog(Context c, Runtime r, String tag) {
		String result = "";
		try {
			Process process = r.exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// A null tag keeps every logcat line.
				if(tag == null || line.contains(tag))
				{
					log.append("\n").append(line);
				}
			}
			result = "=====LOG DATA BELOW=====\n" + log;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The user header is prepended even when reading logcat failed and result is still empty.
		ParseUser user = getCachedUser();
		if(user != null) {
			try {
				String userId = user.getObjectId();
				String name = user.getString("profileName");
				String deviceInfo = buildDeviceInfo(c, false);
				result = "userId: " + userId + "\n" + "profileName: " + name + "\n" + "device data: \n" + deviceInfo + "\n" + result;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String extractDigits(String input) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char character = input.charAt(i);
			if (Character.isDigit(character)) {
				// Character.isDigit also accepts non-ASCII digits. getNumericValue writes them as
				// ASCII, so a digit from another script still counts once.
				digits.append(Character.getNumericValue(character));
			}
		}
		return digits.toString();
	}

	public static void saveDialogueLocally(final ParseObject dialogue, final Context a, final boolean e, final CustomCallback callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				DBHelper dbh = DBHelper.getInstance(a.getApplicationContext());
				List<ParseObject> dialogues = new ArrayList<>();
				dialogues.add(dialogue);
				// When e is false, "hide" is passed as the user id. When e is true but no user is
				// cached, the save is skipped, yet the broadcast and callback still run.
				String currentUserId = e ? (getCurrentUser() != null ? getCurrentUser().getObjectId() : null) : "hide";
				if(currentUserId != null) {
					dbh.saveDialoguesFromParse(dialogues, currentUserId, false, false);
				}
				sendDialoguePopBroadcast(a);
				// The callback fires on this worker thread, not on the UI thread.
				if(callback != null) callback.onProgress("");
			}
		}).start();
	}

	public static boolean isStrongPassword(String password) {
		if (password == null || password.isEmpty()) {
			return false;
		}
		// The minimum length is 6, and the four listed common passwords are rejected even when
		// they meet it.
		if (password.length() < 6) {
			return false;
		}
		if(hasNoFormatting(password)) {
			return false;
		}
		if (isBlank(password)) {
			return false;
		}
		if (password.equals("123456") || password.equals("password") ||
				password.equals("12345678") || password.equals("qwerty") ){
			return false;
		}
		return true;
	}

	public static int getMessageColor(Context c, Message m) {
		int color = getColorForText(m.getSenderId(), c);
		// Priority runs from admin colour, to the dummy colour for a missing username, to the
		// per-sender colour.
		if(m.getUsername() == null) color = c.getResources().getColor(R.color.msgDummy);
		if(m.checkAdmin())
		{
			color = c.getResources().getColor(R.color.gift_sender);
		}
		return color;
	}

	// Helper function to normalize a single language
	private static Language normalizeLanguage(Language language) {
		String originalCode = language.getName();
		if (originalCode == null) {
			return language;
		}

		// This mutates the passed object in place. Both Chinese variants become "zh", so
		// normalizeLanguages keeps only the first of them.
		String normalizedCode = originalCode.equals("zh-Hans") || originalCode.equals("zh-Hant") ? "zh" : originalCode;
		language.setName(normalizedCode);
		return language;
	}

    public static void notifyUserLoaded(UserCallback callback, ParseUser u)
	{
        callback.onUserLoaded(u);
        // This reads the static currentUser rather than u, so currentUser must be set.
        // enableFilter keeps its old value when the field is absent.
        if(currentUser.has("customChar")) enableFilter = currentUser.getBoolean("customChar");
    }

	public static void checkPermissions(Context a)
	{
		boolean readContactsPermission =
				a.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		boolean cameraPermission = a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean audioPermission = a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		boolean storagePermission2 = hasStoragePermission2(a);
		debugMode = readContactsPermission;
		// Both storage checks and the camera must be granted. Video calls need camera, storage and
		// audio instead.
		canUseCameraStorage = cameraPermission && hasStoragePermission(a) && storagePermission2;
		canCallVideo = cameraPermission && hasStoragePermission(a) && audioPermission;
	}

	public static List<MessageColor> loadMessageColors(Context c) {
		String[] resMsgColors = c.getResources().getStringArray(R.array.message_colors);
		List<MessageColor> messageColors = new ArrayList<>();

		for (String msgColor : resMsgColors) {
			// A resource value such as "0xFF00AA" becomes "#FF00AA", and other values pass through
			// unchanged.
			String formattedColor = msgColor.startsWith("0x") ? "#" + msgColor.substring(2) : msgColor;
			messageColors.add(new MessageColor(formattedColor, false));
		}

		return messageColors;
	}

	public static void showNotEnoughKarmaDialog(final Activity activity, int price, int balance, String currencyName)
	{
		boolean karma = currencyName.equals("karma");
		String currencyString = activity.getString(karma ? R.string.KARMASIGN : R.string.ANTITOKEN);
		String errorString = activity.getString(R.string.ERROR);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
		final AlertDialog a = dlgAlert.create();
		a.setIcon(R.mipmap.logo);
		a.setTitle(errorString);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.not_enough_karma, activity.findViewById(R.id.not_enough_karma_root));
		ImageView okBtn = dialogLayout.findViewById(R.id.ok);
		ImageView earnKarmaBtn = dialogLayout.findViewById(R.id.earnKarma);
		ImageView buyKarmaBtn = dialogLayout.findViewById(R.id.buyKarma);
		ImageView getTokensBtn = dialogLayout.findViewById(R.id.getTokens);
		TextView textLabel = dialogLayout.findViewById(R.id.text);
		FrameLayout buyKarmaFrame = dialogLayout.findViewById(R.id.buyKarmaLayout);
        FrameLayout earnKarmaFrame = dialogLayout.findViewById(R.id.earnKarmalayout);
        FrameLayout getTokensFrame = dialogLayout.findViewById(R.id.getTokensLayout);
		// With price 0, the text and the frame visibility stay as the layout defines them.
		if(price != 0){
			String notEnoughKarmaText = activity.getString(R.string.NOKARMA_TEXT);
			String regex = "\\[\\[\\[[A-Z]+\\]\\]\\]";
			// NOKARMA_TEXT must hold exactly three [[[UPPERCASE]]] markers so it splits into four
			// pieces. split drops trailing empty strings, so a text that ends in a marker yields
			// fewer pieces, and texts[3] throws.
			String[] texts = notEnoughKarmaText.split(regex);
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			formatter.setMaximumFractionDigits(0);
			// The currency format adds grouping, and stripToNumber then removes the symbol. In a
			// US locale, price 1000 and balance 400 give "1,000", "400" and "600". stripToNumber
			// also drops a minus sign, so a negative lack shows without it.
			String priceS = stripToNumber(formatter.format(price));
			String balanceS = stripToNumber(formatter.format(balance));
			String lackS = stripToNumber(formatter.format(price - balance));

			String recoveredText = texts[0] + "<u> " + priceS + currencyString + "</u>" + texts[1] + "<u> " + balanceS + currencyString + "</u>" + texts[2] + "<u> " + lackS + currencyString + "</u>" + texts[3];

			textLabel.setText(Html.fromHtml(recoveredText));
            if (karma) {
                buyKarmaFrame.setVisibility(View.VISIBLE);
                earnKarmaFrame.setVisibility(View.VISIBLE);
                getTokensFrame.setVisibility(View.GONE);
			}
			else {
                buyKarmaFrame.setVisibility(View.GONE);
                earnKarmaFrame.setVisibility(View.GONE);
                getTokensFrame.setVisibility(View.VISIBLE);
			}
		}
		a.setView(dialogLayout);

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a.cancel();
			}
		});


		earnKarmaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
				a.cancel();
				String link = "https://portal.example/" + KUtilsKt.getNormalizedLocale() + "/tutorial.htm#karma";
				openWebView(link, activity);
			}
		});

		buyKarmaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getCurrentUser() != null)
				{
					openSendGift(false, null, getCurrentUser().getObjectId(), activity, true, "nekpop");
				} else
				{
					Utils.showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
				}
				a.cancel();
			}
		});

		// Unlike the other buttons, this one leaves the dialog open.
		getTokensBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(activity, AntiCoinStore.class);
				activity.startActivity(myIntent);
			}
		});
		try {
			a.show();
		}catch (Exception exc){
			exc.printStackTrace();
		}
	}

	public static void sendComplaintRequest(String dId, String mId, final String violator, final boolean hasPhoto, String reason, final Activity a, CustomCallback callback)
	{
		final CustomCallback fCallback = callback;
		// Missing ids report failure through onSuccess without sending anything.
		if(dId == null || mId == null || violator == null)
		{
			if(fCallback != null) fCallback.onSuccess("");
			return;
		}
		Utils.showBanner(a);
		HashMap<String, Object> fParams = new HashMap<>();
		fParams.put("dialogueId", dId);
		fParams.put("messageId", mId);
		fParams.put("violatorId", violator);
		fParams.put("v", String.valueOf(getAppVersionCode(a)));
		// The hasPhoto flag is sent under the key "private".
		fParams.put("private", hasPhoto);
		if(reason != null) fParams.put("reason", reason);
		fParams.put("androidFlavor", getAppName());
		ParseCloud.callFunctionInBackground("sendComplaint", fParams, new FunctionCallback<Object>() {
			@Override
			public void done(Object o, ParseException e) {
				if(e == null)
				{
					if(fCallback != null) fCallback.onProgress("");
				} else {
					if(fCallback != null) fCallback.onSuccess("");
					Utils.handleParseError(e, a);
				}
				Utils.refreshUi(a);
			}
		});
	}

	public static boolean isValidUsername(String uName) {
		// Check if username contains only alphanumeric characters and underscores
		boolean isAlphanumericOrUnderscore = uName.matches("[A-Za-z0-9_]+");

		// Check if the entire username is not composed of numbers
		String n = extractDigits(uName);
		// The regex above already allows only ASCII, so equal lengths mean the name is all digits;
		// "12345" is rejected and "user1" passes. A null name throws, and an empty one fails the
		// regex.
		boolean isNotAllNumbers = n.length() == uName.length() ? false : true;

		// Combine the checks
		return isAlphanumericOrUnderscore && isNotAllNumbers;
	}

    public static int getAvatarId(ParseUser u)
	{
		// Priority runs from a non-zero exclusiveAvatar, to premiumAvatar for VIP users who have
		// one, to the base avatar.
		int avatar = u.getInt("avatar");
		avatar = ((u.getBoolean("isVIP")) && u.has("premiumAvatar")) ? u.getInt("premiumAvatar") : avatar;
		avatar = ((u.has("exclusiveAvatar")) && u.getInt("exclusiveAvatar") != 0) ? u.getInt("exclusiveAvatar") : avatar;
		return avatar;
	}

	public static void showKarmaPrompt(Activity a, int price, int karma, String currency){
		Utils.showNotEnoughFundsDialog(a, price, karma, false, false, currency, false, null);
	}
}
