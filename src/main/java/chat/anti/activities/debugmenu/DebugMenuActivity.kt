/*
 * Debug screen for flipping remote-config overrides and choosing the message transport. Four
 * switches write boolean overrides through RemoteConfigManager.setOverride, and the refreshing
 * flag keeps them from writing while refreshSwitchStates copies the current config values into
 * them. Four radio buttons each write a messageBusConfig PushState override and then call
 * restartApp. The screen also shows the message bus and PubNub counts from MessageBusStatHelper,
 * read each time the switches are refreshed.
 */
package chat.anti.activities.debugmenu

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import chat.anti.RemoteConfigManager
import chat.anti.activities.BaseDesignActivity
import chat.anti.messagebus.MessageBusABHelper
import chat.anti.messagebus.MessageBusStatHelper
import com.antiland.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebugMenuActivity : BaseDesignActivity() {

    /**
     * True only inside refreshSwitchStates; the switch listeners check it so that setting
     * isChecked programmatically does not write overrides.
     */
    private var refreshing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_menu)

        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        findViewById<SwitchCompat>(R.id.toggleDesignSwitcher)
            .setOnCheckedChangeListener { _, isChecked -> onShowDesignSwitcherChanged(isChecked) }

        findViewById<SwitchCompat>(R.id.toggleModeratorBanFix)
            .setOnCheckedChangeListener { _, isChecked -> onModeratorBanFixChanged(isChecked) }

        findViewById<SwitchCompat>(R.id.toggleShowDiscount)
            .setOnCheckedChangeListener { _, isChecked -> onShowDiscountChanged(isChecked) }

        findViewById<SwitchCompat>(R.id.toggleTokenSetLikeIos)
            .setOnCheckedChangeListener { _, isChecked -> onTokenSetLikeIosChanged(isChecked) }

        findViewById<Button>(R.id.debugClear)
            .setOnClickListener { onClearClicked(it) }

        findViewById<RadioButton>(R.id.rbPubNubActive)
            .setOnClickListener { onPubNubActiveClicked(it) }

        findViewById<RadioButton>(R.id.rbMessageBusActive)
            .setOnClickListener { onMessageBusActiveClicked(it) }

        findViewById<RadioButton>(R.id.rbPubNubWithStats)
            .setOnClickListener { onPubNubWithStatsClicked(it) }

        findViewById<RadioButton>(R.id.rbMessageBusWithStats)
            .setOnClickListener { onMessageBusWithStatsClicked(it) }

        // This runs after the listeners are attached. A switch whose state changes here fires its
        // listener, which sets no override while the switches are refreshed.
        refreshSwitchStates()
    }


    private fun resetConfig() {
        RemoteConfigManager.getOverrides()
    }

    private fun refreshSwitchStates() {
        // When no config instance exists, this returns before touching any view, so the switches
        // keep their layout defaults and the counts are not shown.
        val config = RemoteConfigManager.instance ?: return
        refreshing = true

        findViewById<SwitchCompat>(R.id.toggleDesignSwitcher)
            .isChecked = config.isAvailable

        findViewById<SwitchCompat>(R.id.toggleModeratorBanFix)
            .isChecked = config.shouldApplyModeratorBanFix

        findViewById<SwitchCompat>(R.id.toggleShowDiscount)
            .isChecked = config.isTokenDiscountHintEnabled

        findViewById<SwitchCompat>(R.id.toggleTokenSetLikeIos)
            .isChecked = config.isTokenAmountLikeOnIos

        // The counts are read only here, so they update on create and after Clear, not live.
        findViewById<TextView>(R.id.tvMessageBusCount).text =
            "Message bus count: ${MessageBusStatHelper.messageBusCount}"

        findViewById<TextView>(R.id.tvPubnubCount).text =
            "PubNub count: ${MessageBusStatHelper.pubNubCount}"
        refreshing = false
    }

    private fun onShowDesignSwitcherChanged(isChecked: Boolean) {
        if (!refreshing) RemoteConfigManager.setOverride(RemoteConfigManager.Keys.showDesignSwitcher, isChecked)
    }

    private fun onModeratorBanFixChanged(isChecked: Boolean) {
        if (!refreshing) RemoteConfigManager.setOverride(RemoteConfigManager.Keys.applyFixForModeratorBan, isChecked)
    }

    private fun onShowDiscountChanged(isChecked: Boolean) {
        if (!refreshing) RemoteConfigManager.setOverride(RemoteConfigManager.Keys.tokenDiscountHintEnabled, isChecked)
    }

    private fun onTokenSetLikeIosChanged(isChecked: Boolean) {
        if (!refreshing) RemoteConfigManager.setOverride(RemoteConfigManager.Keys.tokenAmountLikeOnIos, isChecked)
    }

    private fun onClearClicked(view: View) {
        // Switch states are re-read after resetConfig so the screen reflects whatever config
        // values hold afterwards.
        resetConfig()
        refreshSwitchStates()
    }

    private fun onPubNubActiveClicked(view: View) {
        // Click listeners fire only on user taps, and refreshSwitchStates never sets the radio
        // buttons, so these handlers need no refreshing guard.
        RemoteConfigManager.setOverride(RemoteConfigManager.Keys.messageBusConfig, MessageBusABHelper.PushState.PubNubActive)
        restartApp()
    }

    private fun onMessageBusActiveClicked(view: View) {
        RemoteConfigManager.setOverride(RemoteConfigManager.Keys.messageBusConfig, MessageBusABHelper.PushState.MessageBusActive)
        restartApp()
    }

    private fun onPubNubWithStatsClicked(view: View) {
        RemoteConfigManager.setOverride(RemoteConfigManager.Keys.messageBusConfig, MessageBusABHelper.PushState.PubNubWithStats)
        restartApp()
    }

    private fun onMessageBusWithStatsClicked(view: View) {
        RemoteConfigManager.setOverride(RemoteConfigManager.Keys.messageBusConfig, MessageBusABHelper.PushState.MessageBusWithStats)

        restartApp()
    }

    private fun restartApp() {
        // This scope is not tied to the activity lifecycle, so the restart still runs if the
        // activity is closed during the one-second delay.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@DebugMenuActivity, "Restarting in 1 sec...", Toast.LENGTH_SHORT).show()
            delay(1_000)
            val packageManager = this@DebugMenuActivity.packageManager
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            // CLEAR_TOP with NEW_TASK starts the launcher activity in a fresh task instead of
            // stacking it on this screen.
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The launch is requested before the process is killed, so the system brings the app
            // back up in a new process.
            this@DebugMenuActivity.startActivity(intent)
            // Kill the current process so the relaunched app starts fresh
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
