/*
 * Shows the user's blocked list as rows with a name, an avatar and a pair of buttons of which only
 * one is visible at a time. The unblockedIds set is the row state the adapter shares across binds.
 * Each unblock click adds the user to it and each block click removes them, and getView reads it
 * on every bind to pick the button. A click flips the buttons at once and calls the matching
 * network helper. The local database is only updated from that helper's onProgress callback, on a
 * background thread.
 */
package chat.anti.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import chat.anti.asynctasks.AvatarFetcher
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.blockUser as blockUserHelper
import chat.anti.helpers.openProfile
import chat.anti.helpers.runInBackground
import chat.anti.helpers.unblockUser as unblockUserHelper
import chat.anti.interfaces.CustomCallback
import chat.anti.objects.SProfile
import com.antiland.R

class BlockedUsersAdapter(private val activity: Activity, private val userList: List<SProfile>) :
        ArrayAdapter<SProfile>(activity, R.layout.blocked_user_view, userList) {

    /**
     * Ids unblocked while this adapter lives; a recycled row must read its button state from here,
     * not from whatever the reused view last showed. It starts empty, so a new adapter shows every
     * user as blocked.
     */
    private val unblockedIds = HashSet<String>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        // Standard view recycling: a fresh view gets its children looked up once and stored as the
        // tag, and a reused view takes them back from that tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.blocked_user_view, null)
            holder = ViewHolder()
            holder.username = view.findViewById<View>(R.id.username) as TextView
            holder.avatar = view.findViewById<View>(R.id.avatar) as ImageView
            holder.unblockButton = view.findViewById<View>(R.id.unblock) as Button
            holder.blockButton = view.findViewById<View>(R.id.block) as Button
            view.setTag(holder)
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }
        val currentUser = userList[position]
        val currentUserId = currentUser.userId
        val myUser = Utils.getCurrentUser()
        val myId = myUser?.objectId

        holder.username?.text = currentUser.displayName
        // A user with a null id can never be in the set, so the row always shows the unblock
        // button.
        val unblocked = currentUserId != null && unblockedIds.contains(currentUserId)
        holder.unblockButton?.visibility = if (unblocked) View.GONE else View.VISIBLE
        holder.blockButton?.visibility = if (unblocked) View.VISIBLE else View.GONE

        // A new fetch is started on every bind, recycled views included, at the arguments shown.
        AvatarFetcher(holder.avatar, currentUser.avatar, null, activity, 0.3f, 0).execute()
        holder.unblockButton?.setOnClickListener {
            // Unblocking needs both ids; with no current user the click does nothing, not even the
            // button swap.
            if (myId != null && currentUserId != null) {
                unblockUser(myId, currentUserId)
                unblockedIds.add(currentUserId)
                holder.unblockButton?.visibility = View.GONE
                holder.blockButton?.visibility = View.VISIBLE
            }
        }
        holder.blockButton?.setOnClickListener {
            if (currentUserId != null) {
                // Blocking needs only the target id; a null current id is passed straight on to
                // the database call.
                blockUser(currentUserId, myId)
                unblockedIds.remove(currentUserId)
                holder.unblockButton?.visibility = View.VISIBLE
                holder.blockButton?.visibility = View.GONE
            }
        }
        holder.username?.setOnClickListener {
            activity.openProfile(currentUser.userId, currentUser.avatar, true)
        }
        holder.avatar?.setOnClickListener {
            activity.openProfile(currentUser.userId, currentUser.avatar, true)
        }
        return view
    }

    /**
     * Parameters are (mine, target), but the network helper gets only the target and the database
     * gets (target, mine). Keep this order when editing.
     */
    private fun unblockUser(currentUserId: String, userToUnblock: String) {
        unblockUserHelper(userToUnblock, activity, object : CustomCallback() {
            override fun onProgress(result: Any) {
                runInBackground {
                    DBHelper.getInstance(activity).unblockUser(userToUnblock, currentUserId)
                }
            }
        })
    }

    /**
     * The database row is written only if the helper reports progress; the buttons have already
     * flipped by then.
     */
    private fun blockUser(userToBlock: String, currentUserId: String?) {
        blockUserHelper(userToBlock, activity, object : CustomCallback() {
            override fun onProgress(result: Any) {
                runInBackground {
                    DBHelper.getInstance(activity).blockUser(userToBlock, currentUserId)
                }
            }
        })
    }

    class ViewHolder {
        var username: TextView? = null
        var avatar: ImageView? = null
        var unblockButton: Button? = null
        var blockButton: Button? = null
    }

}
