package chat.anti.conversation

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import chat.anti.AppRun
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

// The steps the chat media tests share, as a user takes them.

/** The dialog shown last, if it still shows. */
internal fun shownDialog(): AlertDialog? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }

/**
 * The user answers the permission disclosure with Yes and allows what the screen asks for; the
 * system then hands the answer back to the screen.
 */
internal fun allowMedia(screen: Activity) {
    AppRun.idle()
    shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    AppRun.idle()
    val request = shadowOf(screen).lastRequestedPermission!!
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    AppRun.idle()
}

/** The next screen the app has started for this result (waiting for it), past the others it started. */
internal fun startedForResult(screen: Activity, requestCode: Int): ShadowActivity.IntentForResult {
    var started: ShadowActivity.IntentForResult? = null
    await {
        started = shadowOf(screen).nextStartedActivityForResult
        while (started != null && started!!.requestCode != requestCode) started = shadowOf(screen).nextStartedActivityForResult
        started != null
    }
    return started!!
}

/**
 * Like waitFor, and lets the main looper's clock run with the real one, so that what the app posts
 * with a delay runs too.
 */
internal fun await(seconds: Int = 10, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    return true
}

/** The user is in the dialogue now, as the presence ping of their device leaves them on the backend. */
internal fun online(username: String, dialogueId: String) {
    AppRun.backend.userNamed(username)!!.apply {
        addProperty("presentIn", dialogueId)
        addProperty("lastPing", java.time.Instant.now().toString())
    }
}

/** The profile names a list of profiles shows, once it shows some. */
internal fun shownProfiles(list: android.widget.ListView): List<String?> {
    await { (list.adapter?.count ?: 0) > 0 }
    return (0 until list.adapter.count).map { (list.adapter.getItem(it) as chat.anti.objects.SProfile).displayName }
}
