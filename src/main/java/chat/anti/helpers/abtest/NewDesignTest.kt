/*
 * Decides whether the user is a new-design tester and keeps the server's record of the chosen
 * design in step with local state. syncDesignSelection takes the value from the local useNewDesign
 * preference for testers, or from remote config otherwise. When that value differs from the last
 * one sent, saveSelectedDesign posts it to a Parse cloud function on the IO dispatcher and records
 * it locally only on success.
 */
package chat.anti.helpers.abtest

import android.content.Context
import android.os.Bundle
import android.util.Log
import chat.anti.RemoteConfigManager
import chat.anti.helpers.getDottedVersion
import chat.anti.repositories.PrefsRepository
import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.ParseCloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NewDesignTest {
    private val prefsRepository by lazy { PrefsRepository.getInstance() }
    private val remoteConfigManager by lazy { RemoteConfigManager.getInstance() }
    /**
     * Set while a save is running, so overlapping calls are dropped. It is cleared on both success
     * and failure so later saves can run.
     */
    private var isSaving = false

    @JvmStatic
    fun isDesignTester(): Boolean {
        // A null RemoteConfigManager counts as unavailable.
        return prefsRepository.testcase || (remoteConfigManager?.isAvailable() ?: false)
    }

    @JvmStatic
    fun logDesignTesterEvent(context: Context) {
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_NAME, "is_design_tester")
        }
        FirebaseAnalytics.getInstance(context)
            .logEvent("is_design_tester", bundle)
    }

    @JvmStatic
    fun saveSelectedDesign(isNewDesign: Boolean) {
        if (isSaving) return
        isSaving = true
        CoroutineScope(Dispatchers.IO).launch {
            kotlin.runCatching {
                // For example, true gives "normal-true".
                val design = "normal-$isNewDesign"
                val appVersion = getDottedVersion()
                val params = mapOf("version" to "android/antiland/$appVersion", "design" to design)
                ParseCloud.callFunction<String?>("v2:profile.me.contentSettings", params)
            }.onFailure {
                isSaving = false
                Log.e("DesignHelper", it.stackTraceToString())
            }.onSuccess {
                // Stored as "true" or "false", the same form that syncDesignSelection compares
                // against.
                prefsRepository.lastSentDesignVariant = isNewDesign.toString()
                isSaving = false
                Log.i("DesignHelper", "Saved successfully $isNewDesign")
            }
        }
    }

    @JvmStatic
    fun setDesignTesterUserProperty(context: Context, userId: String?) {
        userId ?: return
        val instance = FirebaseAnalytics.getInstance(context)
        instance.setUserId(userId)
        instance.setUserProperty("is_design_tester", "true")
        CoroutineScope(Dispatchers.IO).launch {
            // Not awaited, so this method returns before remote config is initialized.
            remoteConfigManager?.initializeAsync()
        }
    }

    @JvmStatic
    fun isNewDesignEnabled(): Boolean {
        // With testcase off, isDesignTester reduces to remote config availability. So this is true
        // only when testcase is false and remote config is available.
        return isDesignTester() && !prefsRepository.testcase
    }

    @JvmStatic
    fun syncDesignSelection(): Boolean {
        var serverValue = remoteConfigManager?.isNewDesignEnabled() ?: false
        if (isDesignTester()) {
            serverValue = prefsRepository.useNewDesign
        }
        val savedDesignSelection: CharSequence? = prefsRepository.lastSentDesignVariant
        // For example, a last sent value of "false" with serverValue true gives "true" != "false",
        // so it saves. A null or empty record always saves.
        val shouldSave = savedDesignSelection.isNullOrEmpty() || savedDesignSelection != "$serverValue"
        if (shouldSave) saveSelectedDesign(serverValue)
        return serverValue
    }
}
