/*
 * Shows the DialogFragment EULA when remote config enables the new popup, and otherwise the Alert,
 * including when no config instance exists.
 */
package chat.anti.usecases

import androidx.appcompat.app.AppCompatActivity
import chat.anti.RemoteConfigManager

object RequestEULA  {
    private fun chooseEula(): EULA {
        return if (RemoteConfigManager.getInstance()?.isNewEulaPopupEnabled() == true) {
            EULA.DialogFragment()
        } else {
            EULA.Alert 
        }
    }

    @JvmStatic
    fun show(activity: AppCompatActivity, onAccept: () -> Unit, onDecline: () -> Unit) {
        chooseEula().show(activity, onAccept, onDecline)
    }
}
