/*
 * Stores the install referrer from the broadcast extras, then passes the broadcast on to Google
 * Analytics and logs the referrer.
 */
package chat.anti.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import chat.anti.helpers.AnalyticsHelper
import chat.anti.repositories.PrefsRepository
import com.google.android.gms.analytics.AnalyticsReceiver

class ReferralReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        var referrer = "none"

        if (bundle != null) {
            // A missing key keeps "none"; an empty value is logged but not stored.
            referrer = bundle.getString("referrer") ?: referrer

            if (referrer.isNotEmpty()) {
                PrefsRepository.getInstance().referralCode = referrer
            }
        }

        AnalyticsReceiver().onReceive(context, intent)
        AnalyticsHelper.logEvent("install event, ref: $referrer", context)
    }

}
