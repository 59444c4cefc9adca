/*
 * Dialogue subtypes matched by constant name; toSDialogue never reads subType.
 */
package chat.anti.apiv2.dialogues.api

import androidx.annotation.Keep

@Keep
enum class DialogueSubTypeDto {
    GROUP_OPEN,
    GROUP_PRIVATE,
    PRIVATE_ACCEPTED,
    PRIVATE_AWAITING_ACCEPT
}
