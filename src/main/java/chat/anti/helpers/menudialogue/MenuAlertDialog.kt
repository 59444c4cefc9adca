/*
 * Holds what the report dialogs share: the title, icon and callback they are built with, and the
 * Reason enum whose key is handed to the callback. It also holds the selectedReason that
 * subclasses set on a tap and clear on cancel, and a helper that colors a whole label. Subclasses
 * choose which reasons to list and build the AlertDialog themselves.
 */
package chat.anti.helpers.menudialogue

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import chat.anti.interfaces.CustomCallback
import com.antiland.R

/**
 * Base class for containing reasons
 */
abstract class MenuAlertDialog(protected val title: String?, protected val icon: Drawable?,
                               protected val callback: CustomCallback) {
    /**
     * Each constant pairs the key sent on confirm with its label resource. accessLevel defaults to
     * AllUsers, so only BOTNET and CLUB_RULES are restricted.
     */
    enum class Reason(val key: String, @StringRes val labelResId: Int, val accessLevel: ReasonAccessLevel = ReasonAccessLevel.AllUsers) {
        ANNOYING("annoying", R.string.BAN_ANNOYING),
        CP("cp", R.string.BAN_CP),
        UNDER_AGE("underage", R.string.BAN_UNDERAGE),
        SPAM("spam", R.string.BAN_SPAM),
        PERSONAL("personal_data", R.string.BAN_PERSDATA),
        FAKE("fake", R.string.BAN_FAKE),
        PORNOGRAPHY("genitals", R.string.BAN_PORN),
        ANNOYING_NICK("annoying_nick", R.string.BAN_ANNOYING_NICK),
        ANNOYING_ABOUTME("annoying_aboutme", R.string.BAN_ABOUT_ME),

        BOTNET("botnet", R.string.BAN_BOTNET, ReasonAccessLevel.Admin ),
        CLUB_RULES("club_rules", R.string.CLUB_RULES, ReasonAccessLevel.ChatModerator),

        SEXUALLY_EXPLICIT("sexually_explicit", R.string.BAN_SEX_EXPLICIT);

        /**
         * Ordering follows the numeric level, not declaration order: AllUsers 0 < ChatModerator 50
         * < Admin 100.
         */
        sealed class ReasonAccessLevel(private val level: Int): Comparable<ReasonAccessLevel> {
            data object Admin: ReasonAccessLevel(100)
            data object AllUsers: ReasonAccessLevel(0)
            data object ChatModerator: ReasonAccessLevel(50)

            override operator fun compareTo(other: ReasonAccessLevel) = level.compareTo(other.level)
        }
    }

    protected var selectedReason: MenuAlertDialog.Reason? = null

    /** Wraps a given text with the color attribute, returns a SpannableString with the given color attribute. */
    protected fun buildColoredText(context: Context, @StringRes textResId: Int, @ColorRes colorResId: Int) =
            context.getString(textResId)
                    .let { string ->
                        SpannableString(string)
                                .apply {
                                    // The span runs from 0 to the string's length, so the whole
                                    // label is colored. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span
                                    // from extending onto text inserted at either edge.
                                    setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), 0, string.length,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                    }
}
