package chat.anti.conversation.delegates

import chat.anti.conversation.model.DialogType
import chat.anti.helpers.delegates.IPipeline

/**
 * Fixes the generic pipeline to DialogType items.
 */
interface IDialogsPipeline : IPipeline<DialogType>
