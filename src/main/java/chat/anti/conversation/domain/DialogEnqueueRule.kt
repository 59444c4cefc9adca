/*
 * Predicates on the current dialog that decide whether a new one may be announced. Debounce
 * ignores the dialog and keeps time state; NoActiveDialog only checks for null.
 */
package chat.anti.conversation.domain

import chat.anti.conversation.model.DialogType
import kotlin.time.Duration

fun interface DialogEnqueueRule {
    infix fun allows(type: DialogType?): Boolean

    class Debounce(private val debounceMillis: Duration) : DialogEnqueueRule {
        /**
         * Starts at 0, so the first check passes once the clock is past the window.
         */
        private var lastCheckMillis = 0L

        private fun hasDebounceElapsed(nowMillis: Long): Boolean {
            return (nowMillis - lastCheckMillis) >= debounceMillis.inWholeMilliseconds
        }

        override fun allows(type: DialogType?): Boolean {
            val now = System.currentTimeMillis()
            val allows = hasDebounceElapsed(now)

            // Recorded even on denial: with a 500 ms window, checks at 1000, 1300 and 1600 ms
            // pass, fail, fail.
            lastCheckMillis = now
            return allows
        }
    }

    object NoActiveDialog : DialogEnqueueRule {
        override fun allows(type: DialogType?) = type == null
    }

    companion object {
        val noActiveDialog = NoActiveDialog
    }
}
