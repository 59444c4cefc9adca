/*
 * Persists the app's main user settings in one SharedPreferences instance. Most members map to a
 * single key written through the base class's putAndApply or applyValues helpers. Push channels
 * and accounts are kept as comma-joined strings, and group opens as a Gson JSON string, so each
 * read re-parses the stored text and each change rewrites the whole value. The interface overrides
 * near the end are thin aliases that forward to the named properties, so many keys are reachable
 * under two names. Counters are incremented by a read followed by a write through their property
 * accessors.
 */
package chat.anti.repositories.prefs.main

import android.content.SharedPreferences
import chat.anti.repositories.prefs.PrefsManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Every accessor reads the preferences on each call and nothing is cached in fields, so a change
 * written elsewhere through the same SharedPreferences shows up on the next read.
 */
class MainPrefsManager(preferences: SharedPreferences) : PrefsManager(preferences),
    IMainPrefsManager {

    /**
     * Used only to convert the group_opens map, in getGroupOpens and setGroupOpens.
     */
    private val gson = Gson()

    override fun setAvatar(value: Int) = preferences.putAndApply("avatar", value)

    /**
     * A missing key or a stored null both yield an empty string, never null.
     */
    override val country: String
        get() = preferences.getString("country", "") ?: ""

    override fun setCountry(value: String) = preferences.putAndApply("country", value)

    override fun setLanguage(value: String) = preferences.putAndApply("language", value)

    /**
     * The date the previous fetch of pvs happened
     */
    var lastPvFetch: Long
        get() = preferences.getLong("lastPVfetch", 0L)
        set(value) = preferences.putAndApply("lastPVfetch", value)

    /**
     * Launch counter
     */
    override var launch: Int
        get() = preferences.getInt("launch", 0)
        set(value) = preferences.putAndApply("launch", value)

    /**
     * The ++ calls the getter and then the setter, so a stored 4 becomes 5; the first call after
     * install reads the default 0 and writes 1.
     */
    override fun incrementLaunch() {
        launch++
    }

    var seenOnboarding: Boolean
        get() = preferences.getBoolean("seen_onboarding", false)
        set(value) = preferences.putAndApply("seen_onboarding", value)

    fun setLastRun(value: Long) = preferences.putAndApply("last_run", value)

    override var enableNotificationSpamFilter: Boolean
        get() = preferences.getBoolean("enable_notificataion_spam_filter", false)
        set(value) = preferences.putAndApply("enable_notificataion_spam_filter", value)


    override fun setSentSms(value: Int) {
        // A negative count fails here with IllegalArgumentException before anything is written;
        // zero is accepted.
        require(value >= 0)
        preferences.putAndApply("sentSms", value)
    }

    /**
     * A list with all push channels the user subscribed to
     */
    override fun getSubscribedPushChannels(): List<String> =
        preferences.getString("subscribed_push_channels_list", "")?.split(
            ","
        )?.filter { it.isNotEmpty() } ?: listOf()


    /**
     * Channel names must not contain commas, because the getter splits on them. An empty list is
     * stored as an empty string, which the getter filters back to an empty list.
     */
    private fun setSubscribedPushChannels(value: List<String>) =
        preferences.putAndApply("subscribed_push_channels_list", value.joinToString(","))

    /**
     * Writes only when the channel is new: with "a,b" stored, adding "c" stores "a,b,c", while
     * adding "a" writes nothing.
     */
    fun addSubscribedPushChannel(channel: String) {
        if (!getSubscribedPushChannels().contains(channel)) {
            setSubscribedPushChannels(getSubscribedPushChannels() + channel)
        }
    }

    /**
     * Kotlin's list minus drops the first matching entry, and since additions skip duplicates this
     * removes the channel entirely. Removing a channel that is absent writes nothing.
     */
    fun removeSubscribedPushChannel(channel: String) {
        if (getSubscribedPushChannels().contains(channel)) {
            setSubscribedPushChannels(getSubscribedPushChannels() - channel)
        }
    }

    /**
     * Checks if we already subscribed to that push channel
     */
    fun isSubscribedToPushChannel(channel: String) =
        getSubscribedPushChannels().contains(channel)

    /**
     * Splits the comma-joined string as stored. A missing key yields an empty list, and blank
     * entries are not filtered out.
     */
    override fun getAccounts(): List<String> =
        preferences.getString("accounts", null)?.split(",") ?: listOf()

    private fun setAccounts(value: List<String>) =
        preferences.putAndApply("accounts", value.joinToString(","))

    override fun addAccount(newAcc: String) {
        // The appended list is built before the membership check but is written only when newAcc
        // is not yet stored, so this method never adds a duplicate.
        val accounts = getAccounts().plus(newAcc)
        if (!getAccounts().contains(newAcc))
            setAccounts(accounts)
    }

    override fun resetRatingDefaults() {
        // All six keys are written in one applyValues call: the flags go to false, the counters
        // and last-show time go to 0, and forceAutoLogin goes to true.
        preferences.applyValues(
            "rated" to false,
            "hideRef" to false,
            "forceAutoLogin" to true,
            "launchedTimes" to 0,
            "app_rate_show_count" to 0,
            "app_rate_last_show" to 0
        )
    }

    /**
     * How often the SP expired alert has been seen
     */
    var seenSpExpiredAlert: Int
        get() = preferences.getInt("seenSPexpiredAlert", 0)
        /**
         * With a private setter, the count changes only through incrementSeenSpExpiredAlert and
         * resetSeenSpExpiredAlert.
         */
        private set(value) = preferences.putAndApply("seenSPexpiredAlert", value)

    fun incrementSeenSpExpiredAlert() {
        seenSpExpiredAlert++
    }

    /**
     * Resets the counter
     */
    fun resetSeenSpExpiredAlert() {
        seenSpExpiredAlert = 0
    }

    /**
     * Read-only here; no method in this class writes the testcase key.
     */
    override val testcase: Boolean
        get() = preferences.getBoolean("testcase", false)

    /**
     * A missing retnot string reads as empty, which is also the value markRetnotShown writes to
     * clear it.
     */
    override var retnotType: String
        get() = preferences.getString("retnot_type", "") ?: ""
        set(value) = preferences.putAndApply("retnot_type", value)

    override var retnotMessage: String
        get() = preferences.getString("retnot_message", "") ?: ""
        set(value) = preferences.putAndApply("retnot_message", value)

    override var retnotTitle: String
        get() = preferences.getString("retnot_title", "") ?: ""
        set(value) = preferences.putAndApply("retnot_title", value)

    override var retnotHours: Long
        get() = preferences.getLong("retnot_hours", 0)
        set(value) = preferences.putAndApply("retnot_hours", value)

    /**
     * Counts how often the retnot notification was shown
     */
    override var retnotShown: Int
        get() = preferences.getInt("retnot_shown", 0)
        set(value) = preferences.putAndApply("retnot_shown", value)

    fun incrementRetnotShown() {
        retnotShown++
    }

    override var useNewDesign: Boolean
        get() = preferences.getBoolean("use_new_design", false)
        set(value) = preferences.putAndApply("use_new_design", value)


    /**
     * Defaults to true, so the super button counts as enabled until false is stored;
     * isSuperpowerEnabled returns this value.
     */
    var showSuperButton: Boolean
        get() = preferences.getBoolean("show_super_button", true)
        set(value) = preferences.putAndApply("show_super_button", value)

    override var showDesignSwitcher: Boolean
        get() = preferences.getBoolean("show_design_switcher", false)
        set(value) = preferences.putAndApply("show_design_switcher", value)

    /**
     * Assigning null stores an empty string, so the getter returns null only while the key has
     * never been written.
     */
    override var lastSentDesignVariant: String?
        get() = preferences.getString("last_sent_design_variant", null)
        set(value) = preferences.putAndApply("last_sent_design_variant", value ?: "")

    var themeToggle: String?
        get() = preferences.getString("theme_toggle", null)
        set(value) {
            // Assigning null is ignored and the previous theme is kept; getTheme and getThemeName
            // both return this stored value.
            if (value != null) preferences.putAndApply(
                "theme_toggle",
                value
            )
        }

    /**
     * Timestamp of the last dialogue time constraint
     */
    var lastDialogueTimeConstraint: Long
        get() = preferences.getLong("last_dialogue_timeconstraint", 0L)
        set(value) = preferences.putAndApply("last_dialogue_timeconstraint", value)

    /**
     * How often has this Notification already shown?
     */
    var retentionNotificationUnregistered: Int
        get() = preferences.getInt("retention_notification_unregistered", 0)
        set(value) = preferences.putAndApply("retention_notification_unregistered", value)

    /**
     * Timestamp stored when the user's age was changed
     */
    var ageChanged: Long
        get() = preferences.getLong("age_changed", 0)
        set(value) = preferences.putAndApply("age_changed", value)

    /**
     * Reads and then writes the count; resetRetentionNotificationUnregistered sets it back to 0.
     */
    fun incrementRetentionNotificationUnregistered() {
        retentionNotificationUnregistered++
    }

    /**
     * Does the user know the love cost?
     */
    var knowsLoveCost: Boolean
        get() = preferences.getBoolean("knows_love_cost", false)
        set(value) = preferences.putAndApply("knows_love_cost", value)


    /**
     * How often has the user seen each group
     */
    override fun getGroupOpens(): Map<String, Any> {
        val jsonResponse = preferences.getString("group_opens", "") ?: ""
        // Blank or missing JSON skips parsing and falls through to the empty map.
        val groupOpens: Map<String, Any>? = if (jsonResponse.isNotBlank()) {
            val token = object : TypeToken<Map<String, Any>>() {}.type
            try {
                // Gson turns JSON numbers held as Any into Double, so a stored count of 3 comes
                // back as 3.0, and callers must convert it before using it as an Int.
                gson.fromJson<Map<String, Any>>(jsonResponse, token)
            } catch (e: Exception) {
                // Malformed JSON is treated as no data, so a corrupt value reads as an empty map
                // until the next setGroupOpens overwrites it.
                null
            }
        } else null
        // This also covers Gson returning null for the JSON text null, so callers always receive a
        // non-null map.
        return groupOpens ?: mutableMapOf()
    }

    /**
     * Serialises the whole map and replaces the stored JSON; there is no per-group update, so
     * callers read, change and write back the full map.
     */
    override fun setGroupOpens(value: Map<String, Any>) =
        preferences.putAndApply("group_opens", gson.toJson(value))

    /** Indicates if firstname has been clicked. */
    var firstNameClick: Boolean
        get() = preferences.getBoolean("firstNameClick", false)
        set(value) = preferences.putAndApply("firstNameClick", value)

    // The settings above under the names the app calls them by.
    override fun addChannel(channel: String) = addSubscribedPushChannel(channel)
    override fun removeChannel(channel: String) = removeSubscribedPushChannel(channel)
    override fun setTheme(value: String) { themeToggle = value }
    override fun getTheme(): String? = themeToggle
    /**
     * Returns the same stored theme_toggle value as getTheme.
     */
    override fun getThemeName(): String? = themeToggle
    override fun setIntroSeen(value: Boolean) { seenOnboarding = value }
    override fun isIntroSeen(): Boolean = seenOnboarding
    override fun isSuperpowerEnabled(): Boolean = showSuperButton
    override fun isLoveConfirmed(): Boolean = knowsLoveCost
    override fun setLoveConfirmed(value: Boolean) { knowsLoveCost = value }
    /**
     * The pause time is stored under the last_run key through setLastRun.
     */
    override fun setLastPauseTime(value: Long) = setLastRun(value)
    /**
     * The powers dialog show count is the seenSpExpiredAlert counter, which
     * incrementPowersDialogShowCount raises and clearMainData resets.
     */
    override fun getPowersDialogShowCount(): Int = seenSpExpiredAlert
    override fun incrementPowersDialogShowCount() = incrementSeenSpExpiredAlert()
    /**
     * Only the seenSpExpiredAlert counter is reset; no other main setting is cleared.
     */
    override fun clearMainData() = resetSeenSpExpiredAlert()

    /**
     * A shown retention notification is counted and its stored text dropped, so it is not
     * scheduled again.
     */
    override fun markRetnotShown() {
        // The counter is raised before the three text keys are emptied; retnotHours keeps its
        // stored value.
        incrementRetnotShown()
        preferences.applyValues("retnot_message" to "", "retnot_title" to "", "retnot_type" to "")
    }

    override fun resetRetentionNotificationUnregistered() {
        retentionNotificationUnregistered = 0
    }

    /** Last sync of the dialogue list; it also dates dialogues that the client creates. */
    override fun setLastDialogueSync(value: Long) { lastDialogueTimeConstraint = value }
    /**
     * Both this and getLastUpdateTime return the last dialogue sync time; neither reads a separate
     * clock.
     */
    override fun getClientTime(): Long = lastDialogueTimeConstraint
    override fun getLastUpdateTime(): Long = lastDialogueTimeConstraint
    /**
     * Due once 60,000 ms have passed: after a sync at 1,000,000 it is false at 1,059,999 and true
     * at 1,060,000. The default 0 makes it due on first use, and a stored time in the future gives
     * false.
     */
    override fun shouldSyncDialogues(): Boolean = System.currentTimeMillis() - lastDialogueTimeConstraint >= 60_000L

    /** Time of the last counted chat notification, for the daily notification count. */
    override fun getLastChatNotification(): Long = preferences.getLong("last_chat_notification", 0L)
    override fun setLastChatNotification(value: Long) = preferences.putAndApply("last_chat_notification", value)

    /** Counts the confirmations of a running VIP subscription; every fifth may offer the super powers dialog. */
    override fun getPowersDialogCounter(): Int = preferences.getInt("powers_dialog_counter", 0)
    /**
     * Reads and then writes the counter: a stored 4 becomes 5, and a missing key starts from 0, so
     * the first confirmation stores 1.
     */
    override fun onVipConfirmed() = preferences.putAndApply("powers_dialog_counter", getPowersDialogCounter() + 1)

    override fun setMainFlagTwo(value: Boolean) = preferences.putAndApply("vip_expired", value)
    override fun setRegProgress(value: Int) = preferences.putAndApply("reg_progress", value)
    override fun setMainOpened(value: Boolean) = preferences.putAndApply("main_opened", value)
    override fun setAnotherVersionClosedAt(value: Long) = preferences.putAndApply("another_version_closed_at", value)
    override fun setPushable(value: Boolean) = preferences.putAndApply("pushable", value)
    override fun setOnline(value: Boolean) = preferences.putAndApply("online", value)
}
