package chat.anti

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start. Run by hand (README) it prints the texts of the screen it lands on and
 * writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    @Test
    fun aNewUserLandsOnRegistration() {
        val screen = AppRun.launch(AppRun.launcherIntent())
        println("Screen: ${screen.javaClass.name}")
        AppRun.visibleTexts(screen.window.decorView).forEach { println("  $it") }
        AppRun.screenshot(screen, File("target/start.png"))
        assertTrue(screen.javaClass.name, screen is chat.anti.activities.RegOne)
    }
}
