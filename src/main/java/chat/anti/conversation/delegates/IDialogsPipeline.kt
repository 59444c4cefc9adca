/*
 * Contract for a dialog queue: submit or queue, advance to the next, clear the current one, and
 * observe announced dialogs.
 */
package chat.anti.conversation.delegates

import chat.anti.conversation.model.DialogType
import chat.anti.helpers.delegates.IPipeline
import kotlinx.coroutines.flow.SharedFlow

interface IDialogsPipeline : IPipeline<DialogType> {
    val dialogEventsFlow: SharedFlow<DialogType>

    fun clearCurrentDialog()

    suspend fun submitDialog(type: DialogType)

    suspend fun processNextDialog()
}
