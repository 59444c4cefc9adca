/*
 * Answers every feature question the app asks the server's Parse config, with debug-menu overrides
 * checked first. Each getter goes through value(), which loads the stored overrides once, returns
 * an override if the key has one, and otherwise reads the Parse client's current config. flag(),
 * json() and the enum getters then turn that raw value into a boolean, a JSONObject or a constant,
 * falling back to a default when it is missing or unreadable. The override map is static and only
 * touched under the class lock, and initializeAsync refreshes the config the getters read.
 */
package chat.anti;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.Parse;
import com.parse.ParseConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import chat.anti.helpers.abtest.GalleryTestIteration;
import chat.anti.helpers.video.VideoConfig;
import chat.anti.helpers.video.VideoLimits;
import chat.anti.messagebus.MessageBusABHelper;
import chat.anti.objects.AppRateConfig;
import chat.anti.objects.BanInfoCacheConfig;

/**
 * Feature flags and settings the server hands out, read from the Parse config under the names in
 * {@link Keys}. A flag the config does not hold is off; a setting it does not hold keeps the
 * default of its type. Overrides set from the debug menu win over the config and are kept in the
 * "remote_config_overrides" preferences.
 */
public class RemoteConfigManager {

    /**
     * Each constant's value is its own name, which is also the name of the entry in the Parse
     * config and in the override preferences.
     */
    public static final class Keys {
        public static final String showDesignSwitcher = "showDesignSwitcher";
        public static final String applyFixForModeratorBan = "applyFixForModeratorBan";
        public static final String tokenDiscountHintEnabled = "tokenDiscountHintEnabled";
        public static final String tokenAmountLikeOnIos = "tokenAmountLikeOnIos";
        public static final String messageBusConfig = "messageBusConfig";
        public static final String eulaEnabled = "eulaEnabled";
        public static final String newEulaPopupEnabled = "newEulaPopupEnabled";
        public static final String showEulaOnLogin = "showEulaOnLogin";
        public static final String googleLoginEnabled = "googleLoginEnabled";
        public static final String skipPhoneStep = "skipPhoneStep";
        public static final String passRegEventEnabled = "passRegEventEnabled";
        public static final String historyV2Enabled = "historyV2Enabled";
        public static final String videoCompressionEnabled = "videoCompressionEnabled";
        public static final String newScrollBehaviour = "newScrollBehaviour";
        public static final String newDesignEnabled = "newDesignEnabled";
        public static final String galleryTestIteration = "galleryTestIteration";
        public static final String videoLimits = "videoLimits";
        public static final String videoConfig = "videoConfig";
        public static final String appRateConfig = "appRateConfig";
        public static final String banInfoCacheConfig = "banInfoCacheConfig";
    }

    /**
     * Name of the private SharedPreferences file that persists overrides across restarts.
     */
    private static final String OVERRIDES = "remote_config_overrides";
    /**
     * In-memory copy of the overrides, filled from the preferences on first use; every access
     * happens while holding the RemoteConfigManager class lock.
     */
    private static final Map<String, Object> overrides = new HashMap<>();
    /**
     * Stays false while the preferences cannot be opened, so loading is tried again on the next
     * call.
     */
    private static boolean overridesLoaded = false;

    /**
     * Created eagerly; both accessors below return this one object.
     */
    public static final RemoteConfigManager instance = new RemoteConfigManager();

    public static RemoteConfigManager getInstance() {
        return instance;
    }

    public static RemoteConfigManager getSharedInstance() {
        return instance;
    }

    /**
     * Boolean values are stored as booleans and everything else as String.valueOf(value). After a
     * restart a non-Boolean override therefore reads back as a string, which flag(), json() and
     * the enum getters all accept. For example, setOverride(skipPhoneStep, "true") makes
     * shouldSkipPhoneStep() return true through Boolean.parseBoolean.
     */
    public static synchronized void setOverride(String key, Object value) {
        loadOverrides();
        overrides.put(key, value);
        SharedPreferences prefs = overridePrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
            // commit writes synchronously, so the override is on disk before this returns.
            editor.commit();
        }
    }

    /** The debug menu's reset: drops every override and hands back the ones that were set. */
    public static synchronized Map<String, Object> getOverrides() {
        loadOverrides();
        Map<String, Object> dropped = new HashMap<>(overrides);
        overrides.clear();
        SharedPreferences prefs = overridePrefs();
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
        return dropped;
    }

    /** Fetches the config again in the background; the flags read the new values once it lands. */
    public void initializeAsync() {
        try {
            // Any exception is printed and swallowed; the getters keep reading whatever config is
            // current.
            ParseConfig.getInBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAvailable() {
        // Reads the showDesignSwitcher flag.
        return flag(Keys.showDesignSwitcher);
    }

    public boolean shouldApplyModeratorBanFix() {
        return flag(Keys.applyFixForModeratorBan);
    }

    /** The same flag, for callers that read it as a property. */
    public boolean getShouldApplyModeratorBanFix() {
        return shouldApplyModeratorBanFix();
    }

    public boolean isTokenDiscountHintEnabled() {
        return flag(Keys.tokenDiscountHintEnabled);
    }

    public boolean isTokenAmountLikeOnIos() {
        return flag(Keys.tokenAmountLikeOnIos);
    }

    public boolean isEulaEnabled() {
        return flag(Keys.eulaEnabled);
    }

    public boolean isNewEulaPopupEnabled() {
        return flag(Keys.newEulaPopupEnabled);
    }

    public boolean shouldShowEulaOnLogin() {
        return flag(Keys.showEulaOnLogin);
    }

    public boolean isGoogleLoginEnabled() {
        return flag(Keys.googleLoginEnabled);
    }

    public boolean isGoogleSignInEnabled() {
        // Reads the same key as isGoogleLoginEnabled, so the two always agree.
        return flag(Keys.googleLoginEnabled);
    }

    public boolean shouldSkipPhoneStep() {
        return flag(Keys.skipPhoneStep);
    }

    public boolean isPassRegEventEnabled() {
        return flag(Keys.passRegEventEnabled);
    }

    public boolean isHistoryV2Enabled() {
        return flag(Keys.historyV2Enabled);
    }

    public boolean isVideoCompressionEnabled() {
        return flag(Keys.videoCompressionEnabled);
    }

    public boolean isNewScrollBehaviour() {
        return flag(Keys.newScrollBehaviour);
    }

    public boolean isNewDesignEnabled() {
        return flag(Keys.newDesignEnabled);
    }

    /** Unknown or missing names give PubNubActive, the message bus's own default. */
    public MessageBusABHelper.PushState getMessageBusState() {
        Object value = value(Keys.messageBusConfig);
        try {
            return MessageBusABHelper.PushState.valueOf(String.valueOf(value));
        } catch (Exception e) {
            return MessageBusABHelper.PushState.PubNubActive;
        }
    }

    /**
     * The stored text must match a constant name exactly (valueOf is case-sensitive); anything
     * else, including a missing value, gives Disabled.
     */
    public GalleryTestIteration getGalleryTestIteration() {
        try {
            return GalleryTestIteration.valueOf(String.valueOf(value(Keys.galleryTestIteration)));
        } catch (Exception e) {
            return GalleryTestIteration.Disabled;
        }
    }

    public VideoLimits getVideoLimits() {
        JSONObject json = json(Keys.videoLimits);
        VideoLimits defaults = new VideoLimits();
        if (json == null) {
            return defaults;
        }
        // Each field falls back to the default object's value on its own. For example,
        // {"maxSide":720} changes only maxSide and keeps the default duration and bitrate.
        return new VideoLimits(json.optLong("maxDurationMs", defaults.getMaxDurationMs()),
                json.optInt("maxSide", defaults.getMaxSide()),
                json.optInt("maxBitrate", defaults.getMaxBitrate()));
    }

    public VideoConfig getVideoConfig() {
        JSONObject json = json(Keys.videoConfig);
        VideoConfig defaults = new VideoConfig();
        if (json == null) {
            return defaults;
        }
        // As with the video limits, a missing "width" or "durationMs" keeps the default's value.
        return new VideoConfig(json.optInt("width", defaults.getWidth()),
                json.optLong("durationMs", defaults.getDurationMs()));
    }

    /** Null when the config holds none or it does not parse. */
    public AppRateConfig getAppRateConfig() {
        JSONObject json = json(Keys.appRateConfig);
        if (json == null) {
            return null;
        }
        try {
            return AppRateConfig.Companion.fromJson(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Null when the config holds none or it does not parse. */
    public BanInfoCacheConfig getBanInfoCacheConfig() {
        JSONObject json = json(Keys.banInfoCacheConfig);
        return json == null ? null : BanInfoCacheConfig.Companion.fromJson(json.toString());
    }

    /**
     * A Boolean is returned as is; any other value counts as true only if its text is "true",
     * ignoring case. So "TRUE" gives true, while "1", "yes" and null give false.
     */
    private boolean flag(String key) {
        Object value = value(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Accepts the three forms a config or override value can take: a Map, a JSONObject, or JSON
     * text. Text that fails to parse is printed and gives null, as does any other type.
     */
    private JSONObject json(String key) {
        Object value = value(key);
        try {
            if (value instanceof Map) {
                return new JSONObject((Map<?, ?>) value);
            }
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            if (value instanceof String) {
                return new JSONObject((String) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Object value(String key) {
        // Only the override lookup is under the class lock; the Parse read below runs outside it.
        synchronized (RemoteConfigManager.class) {
            loadOverrides();
            if (overrides.containsKey(key)) {
                // An override wins even when its stored value is null.
                return overrides.get(key);
            }
        }
        try {
            return ParseConfig.getCurrentConfig().get(key);
        } catch (Exception e) {
            // no Parse client yet
            return null;
        }
    }

    /**
     * Always called while holding the class lock, from setOverride, getOverrides or value().
     */
    private static void loadOverrides() {
        if (overridesLoaded) {
            return;
        }
        SharedPreferences prefs = overridePrefs();
        if (prefs != null) {
            overrides.putAll(prefs.getAll());
            overridesLoaded = true;
        }
    }

    private static SharedPreferences overridePrefs() {
        try {
            // Any exception from getting the application context, such as before Parse has been
            // set up, gives null, and callers then skip persisting or loading.
            return Parse.getApplicationContext().getSharedPreferences(OVERRIDES, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }
}
