/*
 * Shows a single-choice dialog of eight fixed report reasons and turns the user's pick into a
 * callback. The labels are built in the same order as the reasons list, so a tapped row index maps
 * straight back to a Reason. That Reason is held in the inherited selectedReason until a button is
 * pressed. OK sends the chosen key to onProgress, Cancel only clears the choice, and backing out
 * of the dialog calls onFailure.
 */
package chat.anti.helpers.menudialogue

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import chat.anti.interfaces.CustomCallback
import com.antiland.R

class ChatDeletionMenuAlertDialog(title: String? = null, icon: Drawable? = null, customCallback: CustomCallback) :
    MenuAlertDialog(title, icon, customCallback) {
    /**
     * Sets which reasons from the base enum are shown and in what order. ANNOYING_ABOUTME, BOTNET,
     * CLUB_RULES and SEXUALLY_EXPLICIT are left out, and row i of the dialog is reasons[i].
     */
    protected val reasons = listOf(
        Reason.ANNOYING, Reason.CP,
        Reason.UNDER_AGE, Reason.PERSONAL, Reason.FAKE, Reason.PORNOGRAPHY,
        Reason.ANNOYING_NICK, Reason.SPAM
    )

    constructor(title: String?, customCallback: CustomCallback) : this(title, null, customCallback)

    protected val labelsFactory: (Context) -> Array<CharSequence> = { context ->
        reasons.map { reason ->
            if (reason == Reason.SPAM)
                // The spam row uses R.string.REPORT_SPAM_AND_BLOCK instead of its own label,
                // tinted black.
                buildColoredText(context, R.string.REPORT_SPAM_AND_BLOCK, R.color.black)
            else
                context.getString(reason.labelResId)
        }.toTypedArray()
    }

    fun attachTo(context: Context): AlertDialog {
        return AlertDialog.Builder(context)
            .apply { title?.let { setTitle(it) } }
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
