package chat.anti.conversation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.MediaView
import com.antiland.R
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** A photo another member sends while the chat is open is opened full screen, downloaded from its stored file. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewPhotoTest : AppTest() {

    @Test
    fun openAPhotoFullScreen() {
        val (me, friend) = users("looker", "snapper")
        val group = dialogue("Views", friend, null, false, members = listOf(me, friend))
        write("snapper", group, "look")

        // The photo arrives live, once the looker's device listens on the chat's channel.
        val chat = openChat(logInAs("looker"), "Views")
        settle { AppRun.backend.subscribed(group) }
        val photo = postPhoto("snapper", group, Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        tapMessage(chat, "[photo]")
        val viewer = AppRun.next(chat) as MediaView
        assertEquals(photo, viewer.intent.getStringExtra("messageId"))
        val shown = viewer.findViewById<PhotoView>(R.id.photo)
        settle { shown.drawable is BitmapDrawable }
        val bitmap = (shown.drawable as BitmapDrawable).bitmap
        assertEquals(120, bitmap.width)
        assertEquals(80, bitmap.height)
    }
}
