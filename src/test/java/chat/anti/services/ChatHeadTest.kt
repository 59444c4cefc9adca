package chat.anti.services

import android.content.Context
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.test.platform.app.InstrumentationRegistry
import chat.anti.AppRun
import chat.anti.activities.signIn
import chat.anti.helpers.ChatHeadHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * With a chat head up and the overlay permission given, the main screen starts the chat-head
 * service, which puts its trash window over other apps; without the permission it stops it again.
 */
class ChatHeadTest : chat.anti.AppTest() {

    @Test
    fun theMainScreenStartsAndStopsTheChatHeads() {
        val main = signIn("fay")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Nothing in the app adds a chat head (only opening its chat takes one off): one is put up
        // here as the missing part would.
        ChatHeadHelper.chatHeads.add("dlgFay01")
        ShadowSettings.setCanDrawOverlays(true)
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnResume(main)

        val start = app.allStartedServices.single { it.component?.className == ChatHeadService::class.java.name }
        val service = Robolectric.buildService(ChatHeadService::class.java, start).create().startCommand(0, 1)
        assertTrue(ChatHeadService.running)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(main.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val trash = windows.views.single { it is ViewGroup && it.getChildAt(0) is ImageView }

        while (app.nextStoppedService != null) continue
        ShadowSettings.setCanDrawOverlays(false)
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnResume(main)
        assertEquals(ChatHeadService::class.java.name, app.nextStoppedService.component!!.className)
        AppRun.idle()
        service.destroy()
        assertFalse(ChatHeadService.running)
        assertFalse(windows.views.contains(trash))
        assertTrue(ChatHeadHelper.chatHeads.isEmpty())
    }
}
