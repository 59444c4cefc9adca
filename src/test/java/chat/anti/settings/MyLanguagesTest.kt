/*
 * Ticks a language in the my-languages list from settings and checks that leaving the screen saves
 * it to the account's userLangs. On a second visit it unticks the language and checks that the
 * empty choice is saved as English. The list position is the language's index in
 * Utils.getSupportedLanguages(), so the same position toggles German both times.
 */
package chat.anti.settings

import android.widget.ListView
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.openSetting
import chat.anti.activities.MainSliderActivity
import chat.anti.activities.MyLanguagesActivity
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import chat.anti.helpers.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.antiland.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** My languages from settings are saved on the account on leaving; with none ticked, English. */
class MyLanguagesTest : AppTest() {

    @Test
    fun tickedLanguagesAreSavedAndNoneMeansEnglish() {
        val main = signIn("lang_lou")
        val account = AppRun.backend.userNamed("lang_lou")!!
        val german = Utils.getSupportedLanguages().indexOf("de")

        val first = openLanguages(main)
        shadowOf(first.findViewById<ListView>(android.R.id.list)).performItemClick(german)
        // Leaving with back is what triggers the save, so the wait comes after it.
        first.onBackPressed()
        waitFor { account.has("userLangs") }
        assertEquals(JsonArray().apply { add("de") }, account.get("userLangs"))

        // Opened again it shows German ticked; unticked, nothing is left, so English is saved.
        val second = openLanguages(main)
        shadowOf(second.findViewById<ListView>(android.R.id.list)).performItemClick(german)
        second.onBackPressed()
        // Waits for any value other than the first save, then asserts that it is exactly ["en"].
        waitFor { account.get("userLangs") != JsonArray().apply { add("de") } }
        assertEquals(JsonArray().apply { add(JsonPrimitive("en")) }, account.get("userLangs"))
    }

    private fun openLanguages(main: MainSliderActivity): MyLanguagesActivity {
        return openSetting(main, "languages") as MyLanguagesActivity
    }
}
