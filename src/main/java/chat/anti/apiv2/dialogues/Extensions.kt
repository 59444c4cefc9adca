package chat.anti.apiv2.dialogues

import chat.anti.apiv2.dialogues.api.DialogueDto
import chat.anti.apiv2.dialogues.api.DialogueTypeDto
import chat.anti.objects.SDialogue

/**
 * Gives 1 for true and 0 for false, so Boolean avatar flags fit SDialogue's Int fields.
 */
internal fun Boolean.boolToInt(): Int {
    return if (this) 1 else 0
}

/**
 * A missing founder, friend or avatar turns into null or 0 rather than an exception. The created
 * and autoAccepted fields are always false here.
 */
internal fun DialogueDto.toSDialogue(): SDialogue {
    val ret = SDialogue(
        /* id = */ this.id,
        /* fid = */ founder?.id,
        /* fid2 = */ friend?.id,
        /* lastMessage = */ lastMessage?.text,
        /* name = */ this.name,
        /* created = */ false,
        /* autoAccepted = */ false,
        /* timestamp = */ this.updatedAt.toDate(),
        /* founderName = */ founder?.profileName,
        /* createdDate = */ this.createdAt.toDate(),
        /* mCount = */ this.msgCount.toLong(),
        /* flags = */ this.flags ?: 0
    )
    ret.groupAdmins = this.admins
    // private is 1 only for PRIVATE and public is 1 only for PUBLIC, so a GROUP dialogue gets 0
    // for both.
    ret.private = if (this.type == DialogueTypeDto.PRIVATE) 1 else 0
    ret.public = if (this.type == DialogueTypeDto.PUBLIC) 1 else 0
    ret.spFounder = this.founder?.avatar?.blessed?.boolToInt() ?: 0
    ret.spGuest = this.friend?.avatar?.blessed?.boolToInt() ?: 0
    ret.founderAvatar = this.founder?.avatar?.idx ?: 0
    ret.guestAvatar = this.friend?.avatar?.idx ?: 0
    ret.guestAccs = this.friend?.avatar?.accs

    ret.founderAccs = this.founder?.avatar?.accs
    // lastMessageIsSuper takes the last message's superMessage flag, and is false when there is no
    // last message.
    ret.lastMessageIsSuper = this.lastMessage?.superMessage ?: false

    return ret
}
