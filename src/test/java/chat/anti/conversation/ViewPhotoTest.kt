package chat.anti.conversation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.VideoView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.MediaView
import com.antiland.R
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * A photo another member sends while the chat is open is opened full screen, downloaded from its
 * stored file; a video plays from a temporary file that goes when its screen closes.
 */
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

        postMedia("snapper", group, ByteArray(64) { it.toByte() }, "video.mp4", "video/mp4", "[video]")
        tapMessage(chat, "[video]")
        val player = Robolectric.buildActivity(MediaView::class.java, shadowOf(chat).nextStartedActivity).setup()
        val video = shadowOf(player.get().findViewById<VideoView>(R.id.video))
        settle { video.videoPath != null }
        val file = File(video.videoPath)
        assertTrue(file.exists())
        player.pause().stop().destroy()
        assertFalse(file.exists())
    }
}
