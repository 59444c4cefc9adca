/*
 * Presents the EULA in one of two forms behind a shared show contract. Alert builds a
 * non-cancelable AlertDialog whose agree button writes the acceptance flag and current version
 * into the EULA prefs before calling onAccept. DialogFragment shows EULAFragment and waits for its
 * "eula_accepted" fragment result, then calls onAccept or onDecline and logs the matching
 * analytics event.
 */
package chat.anti.usecases

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import chat.anti.activities.WebViewActivity
import chat.anti.fragments.EULAFragment
import chat.anti.helpers.AnalyticsHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.getLocaleGroupCode
import chat.anti.helpers.getNormalizedLocale
import chat.anti.helpers.extensions.getCurrentEulaVersion
import chat.anti.repositories.PrefsRepository
import com.antiland.R

sealed interface EULA {
    fun show(activity: AppCompatActivity, onAccept: () -> Unit, onDecline: () -> Unit)

    data object Alert : EULA {
        private fun buildDialog(activity: AppCompatActivity, onAccept: () -> Unit): AlertDialog {
            val dialog = AlertDialog.Builder(activity).apply {
                // The title number is the locale group code raised to at least 18, so a code of 5
                // shows "EULA (18)" and a code of 20 shows "EULA (20)".
                val agreementCodeAppVersion = getLocaleGroupCode(activity).coerceAtLeast(18)
                setTitle("EULA ($agreementCodeAppVersion)")
                setMessage(R.string.EULA_TEXT)

                setNeutralButton(activity.getString(R.string.ALL_RULES) ) { _, _ ->
                    getNormalizedLocale()
                    WebViewActivity.start(activity, Utils.getRulesUrl()!!)
                }
                setPositiveButton(
                    R.string.I_AGREE
                ) { dialog, _ ->
                    val prefsManager = PrefsRepository.getEulaPrefsManager()
                    // The acceptance flag is set even when no current version is available. The
                    // version is stored only when one exists, and it is this stored version that
                    // DoNeedToShowEULA compares against.
                    prefsManager.setAgreementAccepted(true)
                    
                    getCurrentEulaVersion()?.let {
                        prefsManager.setAcceptedAgreementVersion(it)
                    }
                    onAccept()

                    AnalyticsHelper.logEvent("EULA accepted", activity)
                    dialog.dismiss()
                }
            }.setCancelable(false).create()
            return dialog
        }

        override fun show(activity: AppCompatActivity, onAccept: () -> Unit, onDecline: () -> Unit) {
            buildDialog(activity, onAccept).also { 
                if (!it.isShowing) {
                    it.show()
                }
            }
        }
    }

    class DialogFragment : EULA {
        override fun show(activity: AppCompatActivity, onAccept: () -> Unit, onDecline: () -> Unit) {
            val fragment = EULAFragment().apply {
                show(activity.supportFragmentManager, "eula")
            }
            // The listener is bound to the activity's lifecycle. A bundle without the key reads as
            // false and takes the decline path.
            activity.supportFragmentManager.setFragmentResultListener("eula_accepted", activity) { _, bundle ->
                bundle.getBoolean("eula_accepted").also { accepted ->
                    if (accepted) {
                        onAccept()
                        AnalyticsHelper.logEvent("EULA_accepted", activity)
                    } else {
                        onDecline()
                        AnalyticsHelper.logEvent("EULA_declined", activity)
                    }
                }
                // Clearing the listener after the first result stops a later result from firing
                // the callbacks again, and then the fragment is dismissed.
                activity.supportFragmentManager.clearFragmentResultListener("eula_accepted")
                fragment.dismiss()
            }
        }
    }
}
