/*
 * Hosts SettingsFragment and, in the redesigned layout, a bottom menu that leads back to the main
 * slider. onCreate picks the layout and the fragment container from isRedesign. The older design
 * places the fragment in android.R.id.content, while the redesign uses settingsFragmentContainer
 * and wires the bottom menu. The options menu shows the app version, and repeated taps on that
 * item open SecretMenuActivity.
 */
package chat.anti.settings

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import chat.anti.activities.BaseDesignActivity
import chat.anti.activities.MainSliderActivity
import chat.anti.helpers.BottomMenuController
import chat.anti.helpers.BottomMenuItem
import chat.anti.helpers.MainActivityFragment
import chat.anti.helpers.MainActivityNavigationHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.isRedesign

import com.antiland.R
import com.flurry.android.FlurryAgent

class SettingsActivity : BaseDesignActivity() {
    /**
     * A plain field that is not saved in the bundle, so recreating the activity restarts the
     * count.
     */
    private var versionTapCount = 0

    private fun setupBottomMenu() {
        val bottomMenuContainer = findViewById<View>(R.id.bottomMenuContainer)
        // The tab callback is ignored; each item gets its own click listener below instead.
        val bottomMenuController = BottomMenuController(bottomMenuContainer) { tab: String -> /* no-op on settings screen */ }
        val navigationHelper = MainActivityNavigationHelper(this)
        bottomMenuController.selectItem(BottomMenuItem.Settings)
        // Each tab saves its target fragment with the navigation helper before the main slider is
        // started.
        bottomMenuController.chatItem.setOnClickListener {
            navigationHelper.saveFragment(MainActivityFragment.MyChats)
            openMainSlider()
        }
        bottomMenuController.featuredItem.setOnClickListener {
            navigationHelper.saveFragment(MainActivityFragment.FeaturedChats)
            openMainSlider()
        }
        bottomMenuController.contactsItem.setOnClickListener {
            navigationHelper.saveFragment(MainActivityFragment.Contacts)
            openMainSlider()
        }
    }

    private fun openMainSlider() {
        val intent = Intent(this, MainSliderActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainSliderActivity in the task and closes
        // the activities above it, including this one, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    @Deprecated("Deprecated in Java")
    public override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (!isRedesign()) {
            setContentView(R.layout.activity_settings)
        } else {
            setContentView(R.layout.activity_settings_r)
        }
        // isRedesign is read three times and must give the same answer each time; otherwise the
        // fragment would target a container that the chosen layout lacks.
        if (!isRedesign()) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        } else {
            supportFragmentManager.beginTransaction().replace(R.id.settingsFragmentContainer, SettingsFragment()).commit()
        }
        if (isRedesign()) {
            setupBottomMenu()
        }
        FlurryAgent.logEvent("Settings_DidAppear")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        try {
            // A failed version lookup, or a missing item, is caught and printed so the menu still
            // inflates.
            menu.findItem(R.id.version).setTitle(Utils.getAppVersionName(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The secret menu opens after 25 taps on the version item
        if (menuItem.itemId == R.id.version) {
            versionTapCount++
            if (versionTapCount >= 25) {
                // The count is reset on opening, so every later visit to the secret menu needs
                // another 25 taps.
                versionTapCount = 0
                startActivity(Intent(this, SecretMenuActivity::class.java))
            }
        }
        // Version taps are still passed to the superclass.
        return super.onOptionsItemSelected(menuItem)
    }

}
