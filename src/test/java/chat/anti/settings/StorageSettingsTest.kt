package chat.anti.settings

import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import chat.anti.AppRun
import chat.anti.AppTest
import chat.anti.activities.openSetting
import chat.anti.activities.seed
import chat.anti.activities.signIn
import chat.anti.activities.waitFor
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Storage settings clear the cached profiles of others and ask for the storage permission.
 * "Clear all data" ends the process (System.exit) right after its tap, with no confirmation in
 * between, so it is not tapped here.
 */
class StorageSettingsTest : AppTest() {

    @Test
    fun clearCachedProfilesAndAskForStorage() {
        seed("kim_k", "secret77", "")
        val kim = AppRun.backend.userNamed("kim_k")!!.apply { addProperty("profileName", "Kim") }.get("objectId").asString
        val main = signIn("stor_sam")
        val cache = DBHelper.getInstance(main)
        Utils.fetchUserProfile(kim, main, null, false)
        waitFor { cache.getProfile(kim).displayName == "Kim" }
        assertEquals("Kim", cache.getProfile(kim).displayName)

        val storage = openSetting(main, "storage") as FragmentActivity
        val list = storage.supportFragmentManager.fragments.first() as PreferenceFragmentCompat

        list.findPreference<Preference>("clear_antichat_contacts")!!.performClick()
        waitFor { cache.getProfile(kim).displayName != "Kim" }
        assertNotEquals("Kim", cache.getProfile(kim).displayName)

        list.findPreference<Preference>("request_permissions")!!.performClick()
        assertEquals(4823, shadowOf(storage).lastRequestedPermission.requestCode)
    }
}
