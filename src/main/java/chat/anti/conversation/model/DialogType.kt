/*
 * Dialog kinds the pipeline handles, each queued at most once.
 */
package chat.anti.conversation.model

enum class DialogType {
    AppRate, ChatRate,
}
