package chat.anti

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A test of the app against the backend stand-in, started before Robolectric creates the application. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = AppRun.startBackend()

        @AfterClass
        @JvmStatic
        fun stopBackend() = AppRun.stopBackend()
    }
}
