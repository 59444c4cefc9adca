/*
 * Drives a bottom navigation bar: it tints the current item red and the item selected before it
 * grey, opens settings or the user's profile on tap, and shows the current user's avatar in the
 * profile slot. Callers change the selection with selectItem and redraw the avatar with refresh.
 * The constructor loads the avatar, wires the settings tap and colors Chat as the starting item,
 * which also fires onItemSelected once with Chat's label text.
 */
package chat.anti.helpers

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import chat.anti.activities.ProfileView
import chat.anti.settings.SettingsActivity
import chat.anti.views.RoundedImageView
import com.antiland.R
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BottomMenuController(
    private val menuView: View,
    private val onItemSelected: ((String) -> Unit)?
) {
    /**
     * Both start as Chat, so the first updateMenuColors dims Chat and then re-highlights it,
     * leaving it red.
     */
    private var previousItem: BottomMenuItem = BottomMenuItem.Chat
    private var currentItem: BottomMenuItem = BottomMenuItem.Chat

    private val chatIcon: ImageView = menuView.findViewById(R.id.chatMenuItemIcon)
    private val chatText: TextView = menuView.findViewById(R.id.chatMenuItemText)
    private val featuredIcon: ImageView = menuView.findViewById(R.id.featuredMenuItemIcon)
    private val featuredText: TextView = menuView.findViewById(R.id.featuredMenuItemText)
    private val contactsIcon: ImageView = menuView.findViewById(R.id.contactsMenuItemIcon)
    private val contactsText: TextView = menuView.findViewById(R.id.contactsMenuItemText)
    private val settingsIcon: ImageView = menuView.findViewById(R.id.settingsMenuItemIcon)
    private val settingsText: TextView = menuView.findViewById(R.id.settingsMenuItemText)

    val chatItem: View = menuView.findViewById(R.id.chatMenuItem)
    val featuredItem: View = menuView.findViewById(R.id.featuredMenuItem)
    val contactsItem: View = menuView.findViewById(R.id.contactsMenuItem)
    private val settingsItem: View = menuView.findViewById(R.id.settingsMenuItem)

    init {
        loadAvatar()
        setupSettingsClickListener()
        updateMenuColors()
    }

    /**
     * Tapping settings while Settings is already current does nothing instead of starting
     * SettingsActivity again.
     */
    private fun setupSettingsClickListener() {
        settingsItem.setOnClickListener {
            if (currentItem == BottomMenuItem.Settings) return@setOnClickListener

            val intent = Intent(menuView.context, SettingsActivity::class.java)
            menuView.context.startActivity(intent)
        }
    }

    /**
     * Besides coloring, reports the selection to onItemSelected using the text shown on the label,
     * not the enum name.
     */
    private fun highlightItem(icon: ImageView, text: TextView) {
        icon.imageTintList = ColorStateList.valueOf(menuView.resources.getColor(R.color.anti_red))
        text.setTextColor(menuView.resources.getColor(R.color.anti_red))

        onItemSelected?.invoke(text.text.toString())
    }

    private fun dimItem(icon: ImageView, text: TextView) {
        icon.imageTintList = ColorStateList.valueOf(menuView.resources.getColor(R.color.anti_grey))
        text.setTextColor(menuView.resources.getColor(R.color.anti_grey))
    }

    /**
     * Only previousItem is dimmed, so exactly one tinted item stays red as long as the selection
     * changes only through selectItem; Profile has no tinted views, so choosing it dims the old
     * item and highlights nothing.
     */
    private fun updateMenuColors() {
        when (previousItem) {
            BottomMenuItem.Chat -> dimItem(chatIcon, chatText)
            BottomMenuItem.Featured -> dimItem(featuredIcon, featuredText)
            BottomMenuItem.Profile -> { /* Profile is shown by the avatar, which is not tinted */ }
            BottomMenuItem.Contacts -> dimItem(contactsIcon, contactsText)
            BottomMenuItem.Settings -> dimItem(settingsIcon, settingsText)
        }

        when (currentItem) {
            BottomMenuItem.Chat -> highlightItem(chatIcon, chatText)
            BottomMenuItem.Featured -> highlightItem(featuredIcon, featuredText)
            BottomMenuItem.Profile -> { /* Profile is shown by the avatar, which is not tinted */ }
            BottomMenuItem.Contacts -> highlightItem(contactsIcon, contactsText)
            BottomMenuItem.Settings -> highlightItem(settingsIcon, settingsText)
        }
    }

    /**
     * Selecting the current item again sets both fields to it, so that item is dimmed and at once
     * highlighted again, ending red.
     */
    fun selectItem(item: BottomMenuItem) {
        previousItem = currentItem
        currentItem = item
        updateMenuColors()
    }

    /**
     * The profile is read from DBHelper on the calling thread; only building the bitmap and wiring
     * the tap run in a coroutine on the main dispatcher. With no logged-in user or an avatar index
     * of 0 it returns before touching the image or its click listener.
     */
    private fun loadAvatar() {
        val user = ParseUser.getCurrentUser() ?: return
        val avatarIdx = Utils.getAvatarId(user)
        if (avatarIdx == 0) return
        val accsList = DBHelper.getInstance(menuView.context).getProfile(user.objectId).accessories

        CoroutineScope(Dispatchers.Main).launch {
            val imageView = menuView.findViewById<RoundedImageView>(R.id.avatarImageMenuItem)
            val bmp = getAvatar(avatarIdx, accsList, menuView.context, 0.5f, 1, null)
            imageView.setImageBitmap(bmp)

            imageView.setOnClickListener {
                if (currentItem == BottomMenuItem.Profile) return@setOnClickListener
                val intent = Intent(menuView.context, ProfileView::class.java)
                intent.putExtra("userId", user.objectId)
                menuView.context.startActivity(intent)
            }
        }
    }

    /**
     * Runs loadAvatar again, which replaces the image and the click listener set by the previous
     * load.
     */
    fun refresh() {
        loadAvatar()
    }
}
