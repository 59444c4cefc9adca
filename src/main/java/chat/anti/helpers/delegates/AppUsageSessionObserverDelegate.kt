/*
 * Keeps a session-active flag in the rate preferences in step with activity lifecycle callbacks.
 * Resuming any activity sets the flag and remembers that activity's simple class name. Stopping
 * the activity whose name was last remembered clears the flag. So when one activity opens another,
 * the new one resumes before the old one stops, and the session stays alive. Created, started,
 * resumed, stopped and destroyed events are logged with the current state.
 */
package chat.anti.helpers.delegates

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.rate.IRatePrefsManager

class AppUsageSessionObserverDelegate : Application.ActivityLifecycleCallbacks {

  private val ratePrefs: IRatePrefsManager = PrefsRepository.getRatePrefs()
  /**
   * This is null until the first resume, so no stop can end a session before then.
   */
  private var activityName: String? = null

  private fun getActivityName(activity: Activity): String {
    return activity.javaClass.simpleName
  }

  private fun getSessionState() : String = if (ratePrefs.isSessionActive()) "Alive" else "Dead"

  private fun startSession() {
    if (!ratePrefs.isSessionActive()) {
      ratePrefs.setSessionActive(true)
    }
  }

  private fun endSession() {
    if (ratePrefs.isSessionActive()) {
      ratePrefs.setSessionActive(false)
    }
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    Log.d("AppSession", "Activity [${getActivityName(activity)}] Created. Session is ${getSessionState()}")
  }

  override fun onActivityDestroyed(activity: Activity) {
    Log.d("AppSession", "Activity [${getActivityName(activity)}] Destroyed. Session is ${getSessionState()}")
  }

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {
    if (activityName != getActivityName(activity)) {
      activityName = getActivityName(activity)
    }
    startSession()
    Log.d("AppSession", "Activity [${getActivityName(activity)}] Resumed. Session is ${getSessionState()}")
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityStarted(activity: Activity) {
    Log.d("AppSession", "Activity [${getActivityName(activity)}] Started. Session is ${getSessionState()}")
  }

  override fun onActivityStopped(activity: Activity) {
    // Instances of the same class share a name, so stopping either one ends the session.
    if (activityName == getActivityName(activity)) {
      endSession()
    }
    Log.d("AppSession", "Activity [${getActivityName(activity)}] Stopped. Session is ${getSessionState()}")
  }
}
