package chat.anti.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import chat.anti.MainApplication
import chat.anti.helpers.abtest.NewDesignTest
import chat.anti.objects.Message
import chat.anti.repositories.PrefsRepository
import com.antiland.R

inline fun Context.getColorCompat(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)

inline fun Context.getDrawableCompat(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(this, resId)

/**
 * Returns the avatar of the last message whose senderId equals userId, not an id; null when nothing
 * matches or the list is empty.
 */
fun List<Message>.findAvatar(userId: String): Int? {

	val lastMessageOfUser = findLast { message ->
		message.senderId == userId
	}

	return lastMessageOfUser?.avatar
}

fun isRedesign(): Boolean = NewDesignTest.syncDesignSelection()

/**
 * The stored theme label decides: anything but the light label, including none, counts as dark.
 */
fun isDarkTheme(): Boolean =
	PrefsRepository.getInstance().getTheme() != MainApplication.getAppContext().getString(R.string.THEME_TOGGLE_LIGHT)
