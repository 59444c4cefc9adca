/*
 * Follows a gallery photo through the chat's send steps. The attachment dialog starts a
 * GET_CONTENT request once media access is allowed. The test answers it with a 300×200 PNG written
 * to external storage and offered through the app's FileProvider. The chat then starts the
 * cropper, which the test builds and confirms directly before handing its result back to the chat.
 * The preview dialog's positive button sends. The stored message must have placeholder text, the
 * group id and an uploaded photo whose downloaded image is square. Native graphics mode makes the
 * bitmaps really encode and decode.
 */
package chat.anti.conversation

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.FileProvider
import chat.anti.AppRun
import chat.anti.AppTest
import com.antiland.R
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL

/** A photo picked from the gallery, cropped square, previewed and sent to a group is uploaded with its message. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendPhotoTest : AppTest() {

    @Test
    fun pickCropPreviewAndSendAPhoto() {
        val (me, friend) = users("painter", "viewer")
        val group = dialogue("Sketches", friend, null, false, members = listOf(me, friend))
        val chat = openChat(logInAs("painter"), "Sketches")

        // The attachment dialog's gallery asks for the media permissions first.
        chat.findViewById<ImageView>(R.id.cameraButton).performClick()
        shownDialog()!!.findViewById<ImageView>(R.id.gallery).performClick()
        allowMedia(chat)
        val gallery = startedForResult(chat, 3)
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)

        // The user picks a 300×200 picture.
        val picked = File(Environment.getExternalStorageDirectory(), "Pictures/AntiChat/beach.png")
        // Creates the folders first, because the output stream cannot open a file in a directory
        // that does not exist.
        picked.parentFile!!.mkdirs()
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, picked.outputStream())
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(chat, chat.getString(R.string.FILE_PROVIDER), picked)))

        // It is padded square for the cropper, which crops it 1:1.
        val crop = startedForResult(chat, 203)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // Finds the cropper's confirm button among all views of its window by the platform OK
        // label and clicks it.
        views(cropper.window.decorView).filterIsInstance<Button>().first { it.text == chat.getString(android.R.string.ok) }.performClick()
        shadowOf(chat).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        // The preview asks before sending; OK uploads the photo and saves the message with it.
        settle { shownDialog()?.findViewById<ImageView>(R.id.image) != null }
        shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        settle { AppRun.backend.objects("Messages").isNotEmpty() }
        val message = AppRun.backend.objects("Messages").single()
        assertEquals("[photo]", message["message"].asString)
        assertEquals(group, message["dialogue"].asString)
        val photo = BitmapFactory.decodeStream(URL(message["photo"].asJsonObject["url"].asString).openStream())
        assertEquals(photo.width, photo.height)
        // A 300×200 picture cropped square must come back with equal sides at least as long as the
        // shorter side, 200.
        assertTrue(photo.width >= 200)
    }
}
