package chat.anti

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * Runs the app as the host does: the backend stand-in on this machine (start it in @BeforeClass,
 * before Robolectric creates the application), the launcher from the manifest, and the screens
 * each one hands on to.
 */
object AppRun {
    lateinit var backend: Backend

    fun startBackend() {
        backend = Backend.start(0)
        System.setProperty("parse_server_url", backend.url())
    }

    fun stopBackend() = backend.stop()

    /**
     * What a device's process does and Robolectric does not: Firebase and Picasso start from their
     * content providers, and an uncaught exception on a background thread (Firebase's offline services throw
     * on theirs) does not end the JVM through Crashlytics' handler, which exits when no default
     * handler is set.
     */
    fun startHostServices() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isNotEmpty()) return
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught in ${thread.name}: $e") }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
    }

    fun launcherIntent(): Intent {
        val app: Application = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    /** Runs the main looper (and what it posts) until nothing is left to do. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity of the intent, then each activity it starts while it finishes. */
    fun launch(first: Intent): Activity {
        startHostServices()
        var intent = first
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            idle()
            val next = shadowOf(activity).nextStartedActivity
            if (next == null || !activity.isFinishing) return activity
            intent = next
        }
    }

    /** The screen that the given one has started since the last look, followed the same way. */
    fun next(from: Activity): Activity? = shadowOf(from).nextStartedActivity?.let { launch(it) }

    fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
