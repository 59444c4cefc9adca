/*
 * Drives a bug report from Settings to the backend: WorkManager is started by hand, a description
 * is typed, the storage permission granted, six screenshots picked of which five are kept, and the
 * report sent. The upload runs in the background, so the test keeps announcing a connected Wi-Fi
 * network to registered callbacks while waiting up to 20 s for the Feedback object. It then checks
 * the subject, the body, the deviceId and that each stored file's bytes equal the picked
 * screenshot's.
 */
package chat.anti.activities

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * A bug report from settings with screenshots (at most 5), sent by FeedbackUploadWorker
 * through WorkManager: the files saved as ParseFiles, then sendFeedback.
 */
class ReportProblemTest : AppTest() {

    @Test
    fun bugReportWithFiveScreenshotsReachesTheServer() {
        // On a device the app runs in its main process, and the androidx.startup provider of the
        // merged manifest starts WorkManager.
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val main = signIn("rep_rui")
        val report = openSetting(main, "report_problem") as ReportProblemActivity

        report.findViewById<View>(R.id.problemBug).performClick()
        AppRun.idle()
        val description = "The chat list stays empty after I come back from a call"
        report.findViewById<EditText>(R.id.problemDescription).setText(description)

        // The first tap asks for the storage permission; once granted, the picker opens.
        report.findViewById<View>(R.id.problemScreenshotButton).performClick()
        // No system dialog runs, so the requested permission is granted on the shadow application
        // and its result is delivered to the activity by hand; the activity then starts the
        // picker.
        val asked = shadowOf(report).lastRequestedPermission
        shadowOf(report.application).grantPermissions(*asked.requestedPermissions)
        report.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(report).nextStartedActivityForResult

        // Each file has its own length and byte value (100 + i bytes of value i), so every upload
        // can be matched to its source.
        val shots = (1..6).map { i ->
            File.createTempFile("shot$i", ".png").apply { writeBytes(ByteArray(100 + i) { i.toByte() }) }
        }
        val picked = ClipData.newRawUri("shots", Uri.fromFile(shots[0]))
        shots.drop(1).forEach { picked.addItem(ClipData.Item(Uri.fromFile(it))) }
        // The six files return as one multi-item ClipData; the screen keeps five and toasts "Max
        // 5".
        shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        AppRun.idle()
        assertEquals("Max 5", ShadowToast.getTextOfLatestToast())
        // Once five are attached, another tap is refused with the differently worded toast "Max:
        // 5".
        report.findViewById<View>(R.id.problemScreenshotButton).performClick()
        assertEquals("Max: 5", ShadowToast.getTextOfLatestToast())

        report.findViewById<View>(R.id.problemSendButton).performClick()
        AppRun.idle()
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.problemThankYou).visibility)

        // Calling connected() on each round also reaches network callbacks registered after the
        // previous round.
        waitFor(20_000) { connected(); AppRun.backend.objects("Feedback").isNotEmpty() }
        val feedback: JsonObject = AppRun.backend.objects("Feedback").single()
        // The subject is "BUG: " plus the first 30 characters and "...": here "The chat list stays
        // empty afte".
        assertEquals("BUG: " + description.take(30) + "...", feedback.get("subject").asString)
        assertEquals(description, feedback.get("body").asString)
        assertEquals(AppRun.backend.userNamed("rep_rui")!!.get("objectId").asString, feedback.get("deviceId").asString)
        val files = feedback.getAsJsonArray("files").map { it.asJsonObject }
        // After the last dash the names run contactUsMail_0 to contactUsMail_4 in pick order; the
        // sixth shot never appears.
        assertEquals((0..4).map { "contactUsMail_$it" }, files.map { it.get("name").asString.substringAfterLast("-") })
        for (i in 0..4) assertArrayEquals(Files.readAllBytes(shots[i].toPath()), URL(files[i].get("url").asString).readBytes())
    }

    /** The device's network answers the callbacks that wait for it (the upload needs a connection). */
    private fun connected() {
        // Builds capabilities with internet, validated and Wi-Fi, then calls onAvailable and
        // onCapabilitiesChanged on a copy of every registered callback, so callbacks that change
        // the list do not disturb the loop.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        for (callback in shadowOf(connectivity).networkCallbacks.toList()) {
            callback.onAvailable(connectivity.activeNetwork!!)
            callback.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities)
        }
    }

    /**
     * Unlike the other helpers named waitFor, this one returns nothing and does not fail on
     * timeout; the assertions after it catch that.
     */
    private fun waitFor(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            AppRun.idle()
            Thread.sleep(50)
        }
    }
}
