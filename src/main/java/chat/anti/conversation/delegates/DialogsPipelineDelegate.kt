/*
 * Decides when dialogs are announced, one at a time, under an injected rule. submitDialog
 * announces a dialog at once if the rule accepts the current dialog, and otherwise queues it.
 * processNextDialog later takes the oldest queued one under the same rule. clearCurrentDialog
 * resets the current dialog so a rule such as NoActiveDialog can pass again.
 */
package chat.anti.conversation.delegates

import chat.anti.conversation.domain.DialogEnqueueRule
import chat.anti.conversation.model.DialogType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class DialogsPipelineDelegate(
    private val enqueueRule: DialogEnqueueRule
) : IDialogsPipeline {
    private val pendingDialogs = mutableListOf<DialogType>()
    private val currentDialog = MutableStateFlow<DialogType?>(null)
    private val dialogEvents = MutableSharedFlow<DialogType>()
    override val dialogEventsFlow: SharedFlow<DialogType> = dialogEvents.asSharedFlow()

    private suspend fun actualizeCurrentDialogue(type: DialogType) {
        dialogEvents.emit(type)
        currentDialog.emit(type)
    }

    private fun enqueue(type: DialogType) {
        // Keeps each type at most once across the queue and the current slot.
        if (pendingDialogs.contains(type) || currentDialog.value == type) {
            return
        }

        pendingDialogs.add(type)
    }

    override fun clearCurrentDialog() {
        currentDialog.value = null
    }

    override suspend fun submitDialog(type: DialogType) {
        if (enqueueRule allows currentDialog.value) {
            actualizeCurrentDialogue(type)
        } else {
            enqueue(type)
        }
    }

    override suspend fun processNextDialog() {
        // The rule is checked only when something is queued, so empty calls leave a stateful rule
        // such as Debounce untouched.
        if (pendingDialogs.isNotEmpty() && (enqueueRule allows currentDialog.value)) {
            val dialog = pendingDialogs.removeAt(0)
            actualizeCurrentDialogue(dialog)
        }
    }
}
