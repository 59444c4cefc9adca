/*
 * Builds a single-choice report dialog whose reasons depend on the user's rights, and reports the
 * pick through the callback. The reasons list is filtered once at construction from the base enum,
 * and the labels are produced in the same order. A tapped index is mapped back through that list
 * into the inherited selectedReason. OK passes the selected key to onProgress, Cancel clears the
 * choice, and cancelling the dialog calls onFailure.
 */
package chat.anti.helpers.menudialogue

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import chat.anti.helpers.mediaPreviewText
import chat.anti.interfaces.CustomCallback
import com.antiland.R

class CompliantReasonsMenuAlertDialog(
    isUserSubscribed: Boolean = false,
    isUserChatAdmin: Boolean = false,
    title: String? = null,
    icon: Drawable? = null,
    customCallback: CustomCallback
) : MenuAlertDialog(title, icon, customCallback) {
    /**
     * Admin-level reasons stay only for subscribed users, and ChatModerator ones only for chat
     * admins. For example, an unsubscribed non-admin gets the 10 AllUsers reasons, a subscribed
     * non-admin gets 11 with BOTNET, and a subscribed admin gets all 12, in enum order.
     */
    protected val reasons = Reason.values().filter { isUserSubscribed || it.accessLevel < Reason.ReasonAccessLevel.Admin }
            .filter { isUserChatAdmin || it.accessLevel != Reason.ReasonAccessLevel.ChatModerator }

    /**
     * Both shorter constructors leave title and icon null, so attachTo sets neither.
     */
    constructor(isUserSubscribed: Boolean, customCallback: CustomCallback)
        : this(isUserSubscribed, false, null, null, customCallback)
    constructor(isUserSubscribed: Boolean, isUserChatAdmin: Boolean, customCallback: CustomCallback)
        : this(isUserSubscribed, isUserChatAdmin, null, null, customCallback)

    protected val labelsFactory: (Context) -> Array<CharSequence> = { context ->
        reasons.map { reason ->
            when (reason) {
                // Spam keeps its own label but is tinted with R.color.actionbarcolor.
                Reason.SPAM -> buildColoredText(context, reason.labelResId, R.color.actionbarcolor)
                else -> context.getString(reason.labelResId)
            }
        }.toTypedArray()
    }

    fun attachTo(context: Context): AlertDialog {
        return AlertDialog.Builder(context)
            .apply { title?.let { setTitle(mediaPreviewText(it)) } }
            .apply { icon?.let { setIcon(it) } }
            .setSingleChoiceItems(labelsFactory(context), -1) { _, i ->
                selectedReason = try {
                    reasons[i]
                }
                catch (ex: Exception) {
                    // An index outside the list leaves no reason selected
                    null
                }
            }
            .setPositiveButton(context.getString(R.string.OK)) { dialog: DialogInterface, _: Int ->
                selectedReason?.let {
                    callback.onProgress(it.key)
                } ?: run {
                    // Confirmed without a selected reason: propagate a blank string.
                    callback.onSuccess("")
                }
                dialog.dismiss()
            }
            .setNegativeButton(context.getString(R.string.CANCEL)) { dialog: DialogInterface, _: Int ->
                // Clear the selected reason
                selectedReason = null
                dialog.dismiss()
            }
            .setOnCancelListener { callback.onFailure(Unit) }
            .create()
    }
}
