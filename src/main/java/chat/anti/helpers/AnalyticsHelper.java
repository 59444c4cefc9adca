/*
 * Each event is first written to Logcat and then passed to Firebase, its parameters turned into a
 * Bundle of strings. init switches collection on, and every Firebase call sits in a try block
 * whose exception is logged as a warning.
 */
package chat.anti.helpers;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Logs app events to Firebase Analytics (and to the log). A failing analytics call never
 * reaches the caller.
 */
public class AnalyticsHelper {

    private static final String TAG = "AnalyticsHelper";

    public static void init(Application application) {
        try {
            FirebaseAnalytics.getInstance(application).setAnalyticsCollectionEnabled(true);
        } catch (Exception e) {
            Log.w(TAG, "analytics not available", e);
        }
    }

    public static void logEvent(String event, Context context) {
        logEvent(event, null, context);
    }

    public static void logEvent(String event, Map<String, ?> params, Context context) {
        // The log line is the event name alone, or the name followed by the map's text form, e.g.
        // "login {method=mail}".
        Log.i(TAG, params == null ? event : event + " " + params);
        try {
            // The bundle stays null when there are no params, so the event is sent without
            // parameters.
            Bundle bundle = null;
            if (params != null) {
                bundle = new Bundle();
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    // String.valueOf turns every value into text, so 3 becomes "3" and a null
                    // value becomes "null".
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        } catch (Exception e) {
            Log.w(TAG, "analytics not available", e);
        }
    }

    /**
     * Identical to the three-argument logEvent.
     */
    public static void logEventWithParams(String event, Map<String, ?> params, Context context) {
        logEvent(event, params, context);
    }
}
