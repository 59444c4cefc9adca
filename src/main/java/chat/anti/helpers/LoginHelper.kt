/*
 * Finishes a successful login. handleLogin stores the user and any country, marks registration
 * done, and runs post-login setup and the FCM token upload. launchMainSlider then saves the
 * credentials and replaces this activity with the main slider. After that, the user id is
 * rewritten on a background thread, and favorites are saved; their callback sends the dialogue
 * broadcast through the companion helpers.
 */
package chat.anti.helpers

import android.app.Activity
import android.content.Intent
import chat.anti.activities.MainSliderActivity
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.favorites.FavoritesRepository
import com.parse.ParseUser

class LoginHelper(private val activity: Activity) {

    private val dbHelper: DBHelper = DBHelper.getInstance(activity)

    /**
     * Preferences are written before the activity starts, so the new screen sees autologin and the
     * account, and CLEAR_TOP together with finish() removes the login screen from the back stack.
     */
    private fun launchMainSlider(username: String, password: String, fromLoginSuccess: Boolean) {
        Utils.hideKeyboard(activity)
        val pr = PrefsRepository.getInstance()
        pr.setSentSms(0)
        pr.setAutologin(true)
        pr.setUsername(username)
        pr.setPassword(password)
        pr.addAccount(username)
        val intent = Intent(activity, MainSliderActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("firstLogin", false)
        intent.putExtra("from_login_success", fromLoginSuccess)
        activity.startActivity(intent)
        activity.finish()
    }

    private fun refreshFavorites() {
        FavoritesRepository.getInstance().saveUserFavorites(Utils.getCurrentUser(), {
            onFavoritesSynced(this)
        })
    }

    companion object {
        private fun onFavoritesSynced(helper: LoginHelper) {
            Utils.sendDialoguePopBroadcast(helper.activity)
        }

        /**
         * Deletes the id and then adds it again, so repeated logins leave a single entry; a null
         * user changes nothing.
         */
        private fun saveUserIds(user: ParseUser?, helper: LoginHelper) {
            if (user != null) {
                helper.dbHelper.deleteUser(user.objectId)
                helper.dbHelper.addUser(user.objectId)
            }
        }
    }

    fun handleLogin(user: ParseUser, username: String, password: String) {
        Utils.setCurrentUser(user, activity)
        val pUser = Utils.getCurrentUser()
        val pr = PrefsRepository.getInstance()
        val country = Utils.countryKey
        // Only a non-empty country key is stored; a null or blank key leaves the saved country as
        // it was.
        if (country != null && country.length > 0) {
            pr.setCountry(country)
        }
        pr.markAllRegistrationStepsPassed()
        Utils.initAfterLogin(activity)
        FirebaseHelper.uploadFcmToken()
        launchMainSlider(username, password, true)
        // Runs the database write off the calling thread, after the main slider has already been
        // launched.
        Thread(Runnable { saveUserIds(pUser, this) }).start()
        refreshFavorites()
    }

}
