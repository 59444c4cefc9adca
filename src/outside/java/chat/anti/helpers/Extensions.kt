package chat.anti.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import chat.anti.helpers.abtest.NewDesignTest
import chat.anti.objects.Message

inline fun Context.getColorCompat(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)

inline fun Context.getDrawableCompat(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(this, resId)

/**
 * Returns the score of the last message whose senderId equals userId, not an id; null when nothing
 * matches or the list is empty.
 */
fun List<Message>.findLastMessageId(userId: String): Int? {

	val lastMessageOfUser = findLast { message ->
		message.senderId == userId
	}

	return lastMessageOfUser?.score
}

fun isNewDesignEnabled(): Boolean = NewDesignTest.syncDesignSelection()
