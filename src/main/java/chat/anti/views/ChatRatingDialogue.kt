/*
 * A non-cancelable bottom sheet asks the user to rate a chat by tapping one of four emoji, each
 * tied to a fixed rating. On creation it inflates the layout, fills the header, wires the cancel
 * button and binds every emoji view. Tapping an emoji reports its rating to the listener and then
 * dismisses. Cancel dismisses without calling the listener.
 */
package chat.anti.views

import android.content.Context
import android.view.View
import android.widget.TextView
import com.antiland.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class ChatRatingDialogue(
    context: Context,
    chatName: String?,
    isPrivateChat: Boolean,
    private val ratingListener: OnRatingSelectedListener
) : BottomSheetDialog(context, R.style.DialogTransparentOverlay) {

    /**
     * Ties a layout view id to the text shown in it and the rating reported when it is tapped.
     */
    private data class Emoji(val viewId: Int, val character: String, val rating: Int)

    /**
     * Ratings run from 2 to 5, so the listener never receives a 1 from this dialog.
     */
    private val emojis: Array<Emoji> = arrayOf(
        Emoji(R.id.emojiTv1, "\uD83D\uDE1E", 2),
        Emoji(R.id.emojiTv2, "\uD83D\uDE10", 3),
        Emoji(R.id.emojiTv3, "\uD83D\uDE42", 4),
        Emoji(R.id.emojiTv4, "\uD83D\uDE0D", 5)
    )

    interface OnRatingSelectedListener {
        fun onRatingSelected(rating: Int)
    }

    init {
        setContentView(R.layout.dialogue_chat_rate)
        // Back presses and outside taps do not close the sheet, so only the cancel button or an
        // emoji tap dismisses it.
        setCancelable(false)

        findViewById<TextView>(R.id.chatRateHeader)?.let {
            setHeaderText(it, chatName, isPrivateChat)
        }

        findViewById<TextView>(R.id.chatRateCancelButton)?.setOnClickListener(::onCancelClick)

        // If an id is missing from the layout, findViewById returns null, and that emoji is
        // skipped without an error.
        for (emoji in emojis) {
            bindEmoji(emoji)
        }
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun bindEmoji(emoji: Emoji) {
        findViewById<TextView>(emoji.viewId)?.let {
            it.text = emoji.character
            it.setOnClickListener { view -> onEmojiClick(emoji, view) }
        }
    }

    private fun onEmojiClick(emoji: Emoji, view: View) {
        ratingListener.onRatingSelected(emoji.rating)
        dismiss()
    }

    private fun setHeaderText(view: TextView, chatName: String?, isPrivateChat: Boolean) {
        // Private chats use a different template, but the placeholder is filled the same way.
        val messageTemplateRes = if (isPrivateChat) R.string.PRIVATE_CHAT_RATING else R.string.CHAT_RATING
        val messageTemplate = view.context.getString(messageTemplateRes)
        // Every occurrence of the placeholder is replaced, and a null chat name leaves an empty
        // gap in the text.
        view.text = messageTemplate.replace("[[[ChatName]]]", chatName ?: "")
    }
}
