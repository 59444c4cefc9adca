/*
 * Builds the main settings list from the settings XML and routes taps on each preference to its
 * screen, web page or action. onCreate loads the current user and adjusts a few preferences from
 * the user's humanLink, design tester status and email verification. onPreferenceTreeClick
 * switches on the preference key. The theme entry flips its own title and stores the new value. As
 * a UserCallback, the fragment replaces a null currentUser once Utils.loadCurrentUser delivers
 * one.
 */
package chat.anti.settings

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import chat.anti.activities.Accesories
import chat.anti.activities.DesignSelectorActivity
import chat.anti.activities.MessageColorActivity
import chat.anti.activities.MyLanguagesActivity
import chat.anti.activities.ProfileView
import chat.anti.activities.ReportProblemActivity
import chat.anti.activities.SuperPowersActivity
import chat.anti.activities.debugmenu.DebugMenuActivity
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.abtest.NewDesignTest
import chat.anti.helpers.getNormalizedLocale
import chat.anti.interfaces.UserCallback
import chat.anti.repositories.PrefsRepository

import com.antiland.R
import com.parse.ParseUser

class SettingsFragment : PreferenceFragmentCompat(), UserCallback {
    /**
     * Kept so the theme click can read and flip the title shown to the user.
     */
    private var themeTogglePreference: Preference? = null
    private var currentUser: ParseUser? = null
    private var dbHelper: DBHelper? = null

    /**
     * Left empty; the preferences are added in onCreate instead.
     */
    override fun onCreatePreferences(bundle: Bundle?, str: String?) {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to run before the findPreference calls below, which return null for keys that were
        // not yet added.
        addPreferencesFromResource(R.xml.settings)
        currentUser = Utils.getCurrentUser()
        dbHelper = DBHelper.getInstance(getActivity())
        themeTogglePreference = findPreference<Preference>("theme_toggle")
        val preference = themeTogglePreference
        if (preference != null) {
            // The title shows the stored theme label; with nothing stored it falls back to the
            // dark label.
            var theme = PrefsRepository.getInstance().getTheme()
            if (theme == null) {
                theme = getString(R.string.THEME_TOGGLE_DARK)
            }
            preference.setTitle(theme)
        }
        val parseUser = currentUser
        if (parseUser != null) {
            val str = parseUser.getString("humanLink")
            // custom_link is made visible only when the user has a non-empty humanLink.
            if (str != null && str.length != 0) {
                val customLinkPreference = findPreference<Preference>("custom_link")
                if (customLinkPreference != null) {
                    customLinkPreference.setVisible(true)
                }
            }
        }
        if (NewDesignTest.isDesignTester()) {
            val designTogglePreference = findPreference<Preference>("design_toggle")
            if (designTogglePreference != null) {
                designTogglePreference.setVisible(true)
            }
        }
        // An unverified email marks user settings with an exclamation icon, and a verified one
        // clears it; the check repeats each time the fragment is created.
        if (!Utils.isEmailVerified()) {
            val userSettingsPreference = findPreference<Preference>("user_settings")
            if (userSettingsPreference != null) {
                userSettingsPreference.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_exclamation))
            }
        } else {
            val userSettingsPreference = findPreference<Preference>("user_settings")
            if (userSettingsPreference != null) {
                userSettingsPreference.setIcon(null)
            }
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference.key
        // Computed on every click, though only the web page entries use it, to build localized
        // paths.
        val locale = getNormalizedLocale()
        // Keys without a branch take no action and fall through to the superclass call.
        when (key) {
            "safety_panel" -> Utils.openWebView("https://www.app.example/" + locale + "/safety-panel/", activity)

            "privacy_security" -> startActivity(Intent(activity, SettingsSecurityActivity::class.java))

            "notifications" -> startActivity(Intent(activity, SettingsNotificationsActivity::class.java))

            "user_settings" -> startActivity(Intent(activity, UserSettings::class.java))

            "my_link" -> startActivity(Intent(activity, SettingsMylinkActivity::class.java))

            "languages" -> startActivity(Intent(activity, MyLanguagesActivity::class.java))

            "rules_agreement" -> Utils.openWebView(Utils.getRulesUrl(), activity)

            "me_colors" -> startActivity(Intent(activity, MessageColorActivity::class.java))

            "questions" -> Utils.openWebView("https://www.app.example/" + locale + "/tutorial/", activity)

            "storage" -> startActivity(Intent(activity, SettingsStorageActivity::class.java))

            "report_problem" -> startActivity(Intent(activity, ReportProblemActivity::class.java))

            "warranty" -> Utils.showPrivacyWarning(activity)

            "privacy_policy" -> Utils.openWebView("https://www.app.example/" + locale + "/confidential/", activity)

            "my_profile" -> if (currentUser != null) {
                // The profile screen receives the cached user's object id and avatar as extras.
                val intent = Intent(activity, ProfileView::class.java)
                intent.putExtra("userId", currentUser?.getObjectId())
                intent.putExtra("avatar", currentUser?.getInt("avatar"))
                startActivity(intent)
            } else {
                // With no user loaded, an error is shown and a reload is requested; onUserLoaded
                // caches the result, so a later tap can open the profile.
                Utils.showStatusMessage(activity, getString(R.string.ERROR_TRY_LATER), 2)
                Utils.loadCurrentUser(this)
            }

            "my_super_powers" -> startActivity(Intent(activity, SuperPowersActivity::class.java))

            "custom_link" -> startActivity(Intent(activity, SettingsCustomLinkActivity::class.java))

            "debug_menu" -> startActivity(Intent(activity, DebugMenuActivity::class.java))

            "design_toggle" -> {
                val intent = Intent(activity, DesignSelectorActivity::class.java)
                intent.putExtra("start_screen", "settings")
                startActivity(intent)
            }

            "theme_toggle" -> {
                // Flips on the current title: the light label becomes dark, and any other title
                // becomes light. Example: a title of dark yields light, which is then shown and
                // stored.
                val theme = if ((themeTogglePreference?.title).toString() == getString(R.string.THEME_TOGGLE_LIGHT)) getString(R.string.THEME_TOGGLE_DARK) else getString(R.string.THEME_TOGGLE_LIGHT)
                themeTogglePreference?.setTitle(theme)
                PrefsRepository.getInstance().setTheme(theme)
            }

            "accesories" -> startActivity(Intent(activity, Accesories::class.java))

            "commands" -> Utils.openWebView("https://www.app.example/" + locale + "/commands/", activity)
        }
        // Returned whether or not a key matched, so the base class still sees every click.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onUserLoaded(parseUser: ParseUser) {
        // Only replaces the cached user; no screen is opened automatically.
        currentUser = parseUser
    }
}
