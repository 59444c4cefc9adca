// Stand-in for Google Analytics' install-campaign receiver (play-services-analytics, not served on Maven Central). The analytics service is not rebuilt: the receiver takes the broadcast and records nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
