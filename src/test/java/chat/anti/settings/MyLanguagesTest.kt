package chat.anti.settings

import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import chat.anti.AppRun
import chat.anti.AppTest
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

/** J57: my languages from settings are saved on the account on leaving; with none ticked, English. */
class MyLanguagesTest : AppTest() {

    @Test
    fun tickedLanguagesAreSavedAndNoneMeansEnglish() {
        val main = signIn("lang_lou")
        val account = AppRun.backend.userNamed("lang_lou")!!
        val german = Utils.getSupportedLanguages().indexOf("de")

        val first = openLanguages(main)
        shadowOf(first.findViewById<ListView>(android.R.id.list)).performItemClick(german)
        first.onBackPressed()
        waitFor { account.has("userLangs") }
        assertEquals(JsonArray().apply { add("de") }, account.get("userLangs"))

        // Opened again it shows German ticked; unticked, nothing is left, so English is saved.
        val second = openLanguages(main)
        shadowOf(second.findViewById<ListView>(android.R.id.list)).performItemClick(german)
        second.onBackPressed()
        waitFor { account.get("userLangs") != JsonArray().apply { add("de") } }
        assertEquals(JsonArray().apply { add(JsonPrimitive("en")) }, account.get("userLangs"))
    }

    private fun openLanguages(main: MainSliderActivity): MyLanguagesActivity {
        shadowOf(main).clickMenuItem(R.id.settings)
        val settings = AppRun.next(main) as FragmentActivity
        (settings.supportFragmentManager.fragments.first() as PreferenceFragmentCompat)
            .findPreference<Preference>("languages")!!.performClick()
        return AppRun.next(settings) as MyLanguagesActivity
    }
}
