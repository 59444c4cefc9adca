/*
 * Shows the blocked users returned by the getBlockedUsers cloud function as a list. onCreate
 * inflates the layout, stores the list view and starts loadBlockedUsers, which shows a progress
 * indicator and calls the function with an empty parameter map. The background callback goes to
 * the companion's handleBlockedUsersResult. That function turns each returned map into an SProfile
 * and passes the list to showBlockedUsers, which wraps it in a BlockedUsersAdapter.
 */
package chat.anti.settings

import android.os.Bundle
import android.view.View
import android.widget.ListView

import chat.anti.activities.BaseDesignActivity
import chat.anti.adapters.BlockedUsersAdapter
import chat.anti.helpers.Utils
import chat.anti.objects.SProfile

import com.antiland.R
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class BlockedUsersActivity : BaseDesignActivity() {

    /**
     * Assigned in onCreate before loading starts; showBlockedUsers skips setting the adapter while
     * it is still null.
     */
    private var listView: ListView? = null

    private fun loadBlockedUsers() {
        Utils.showProgress(this)
        val params = LinkedHashMap<String, String>()
        val activity = this
        // The activity is captured so the companion function, which has no instance of its own,
        // can reach it when the background call returns.
        ParseCloud.callFunctionInBackground<Any>("getBlockedUsers", params, FunctionCallback { obj, parseException -> handleBlockedUsersResult(activity, obj, parseException) })
    }

    private fun showBlockedUsers(list: List<SProfile>) {
        val adapter = BlockedUsersAdapter(this, list)
        // Copied to a local because the property is mutable, so the null check and the setAdapter
        // call see the same value.
        val listView = this.listView
        if (listView != null) {
            listView.setAdapter(adapter)
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_users)
        listView = findViewById<View>(android.R.id.list) as ListView
        loadBlockedUsers()
    }

    companion object {
        /**
         * Results arrive untyped, so the list and its maps are read through unchecked casts.
         */
        @Suppress("UNCHECKED_CAST")
        private fun handleBlockedUsersResult(activity: BlockedUsersActivity, obj: Any?, parseException: ParseException?) {
            if (parseException == null) {
                // A result that is not a list, with no error, shows nothing and reports nothing.
                if (obj is List<*>) {
                    val rawUsers = obj as ArrayList<*>
                    val profiles = ArrayList<SProfile>()
                    for (rawUser in rawUsers) {
                        val user = rawUser as HashMap<String, Any?>
                        // Each entry needs a String userId, a String profilename and an Int
                        // avatar; if any cast fails, for example on a missing key, the exception
                        // is printed and only that user is skipped.
                        try {
                            val userId = user["userId"] as String
                            val userProfileName = user["profilename"] as String
                            val userAvatar = user["avatar"] as Int
                            val userProfile = SProfile()
                            userProfile.displayName = userProfileName
                            userProfile.userId = userId
                            userProfile.avatar = userAvatar
                            profiles.add(userProfile)
                        } catch (exc: Exception) {
                            exc.printStackTrace()
                        }
                    }
                    // With no valid profiles no adapter is set, so the list keeps whatever it
                    // showed before.
                    if (!profiles.isEmpty()) {
                        activity.showBlockedUsers(profiles)
                    }
                }
            } else {
                Utils.handleParseError(parseException, activity)
            }
            // Reached on success, error and non-list results alike, so the indicator from
            // loadBlockedUsers is always dismissed.
            Utils.hideProgressDialog(activity)
        }
    }
}
