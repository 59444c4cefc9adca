/*
 * Walks the video path from the chat's attachment button to the camera screen and back. The chat
 * opens with four messages. The attachment dialog's video and front choices start
 * CameraViewActivity for a result with the front flag, and the test then builds that activity
 * directly from the same intent. Its result carries no video path, and handing it back to the chat
 * leaves the backend's message count at four.
 */
package chat.anti.conversation

import android.app.Activity
import android.hardware.Camera
import android.widget.ImageView
import android.widget.TextView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.CameraViewActivity
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * In a private chat where both have written, the video camera opens from the attachments; the
 * device has no working camera here (the camera view reports none), so nothing is recorded and
 * nothing is sent.
 */
class RecordVideoTest : AppTest() {

    @Test
    fun openTheVideoCameraOfAPrivateChat() {
        val (me, friend) = users("filmer", "watcher")
        val chatId = dialogue("Watcher", me, friend, true)
        listOf("hi", "how are you").forEach { write("watcher", chatId, it) }
        listOf("hey", "fine").forEach { write("filmer", chatId, it) }
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val chat = openChat(logInAs("filmer"), "Watcher")
        // The four seeded messages are the baseline: the backend must still hold exactly four at
        // the end.
        settle { shownTexts(chat).size == 4 }

        chat.findViewById<ImageView>(R.id.cameraButton).performClick()
        AppRun.idle()
        shownDialog()!!.findViewById<ImageView>(R.id.video).performClick()
        allowMedia(chat)
        shownDialog()!!.findViewById<TextView>(R.id.front).performClick()
        val camera = startedForResult(chat, 341)
        // The front choice must reach the camera screen as a true "front" extra; the false default
        // makes a missing extra fail.
        assertEquals(true, camera.intent.getBooleanExtra("front", false))

        val recorder = Robolectric.buildActivity(CameraViewActivity::class.java, camera.intent).setup().get()
        recorder.findViewById<ImageView>(R.id.camera_button).performClick()
        // The camera button is clicked twice and then back is pressed; with no working camera, the
        // result is OK but has no video_path.
        recorder.findViewById<ImageView>(R.id.camera_button).performClick()
        settle { false }
        recorder.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).resultCode)
        assertFalse(shadowOf(recorder).resultIntent.hasExtra("video_path"))
        // Delivers the recorder's code and intent to the chat as the answer to the same request
        // the chat started.
        shadowOf(chat).receiveResult(camera.intent, shadowOf(recorder).resultCode, shadowOf(recorder).resultIntent)
        settle { false }
        assertEquals(4, AppRun.backend.objects("Messages").size)
    }
}
