/*
 * Message kinds, matched by constant name; @Keep keeps the names through shrinking.
 */
package chat.anti.apiv2.dialogues.api

import androidx.annotation.Keep

@Keep
enum class DialogueMessageTypeDto {
    PHOTO,
    VIDEO,
    STICKER,
    TEXT,
    GIFT
}
