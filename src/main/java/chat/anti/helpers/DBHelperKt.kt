/*
 * Stores a batch of dialogue DTOs in the local dialogues table for one user inside a single
 * transaction and returns them converted to SDialogue. Each dialogue replaces any existing row
 * with the same dialogueId and userId, carrying over only the read flag, and only when the last
 * message is unchanged.
 */
package chat.anti.helpers

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import chat.anti.SecureStuff
import chat.anti.apiv2.dialogues.boolToInt
import chat.anti.apiv2.dialogues.toSDialogue
import chat.anti.apiv2.dialogues.api.DialogueDto
import chat.anti.apiv2.dialogues.api.DialogueTypeDto
import chat.anti.objects.JoinFlagList
import chat.anti.objects.SDialogue

object DBHelperKt {
    @JvmStatic
    fun insertDialogues(
        db: SQLiteDatabase,
        dialogues: List<DialogueDto>?,
        userId: String?,
        isTopChat: Boolean,
        isJoinedAll: Boolean,
        joinFlagList: JoinFlagList,
        favoritesList: List<String>
    ): List<SDialogue>? {
        // If any step throws, endTransaction runs without setTransactionSuccessful, so none of the
        // batch's rows change; a null userId with a non-empty list fails this way at the !! below.
        db.beginTransaction()
        try {
            dialogues?.forEach { dialogue ->
                val values = ContentValues().apply {
                    put("userId", userId)
                    put("founderAccs", dialogue.founder?.avatar?.accs?.joinToString(","))
                    put("guestAccs", dialogue.friend?.avatar?.accs?.joinToString(","))
                    put("favourite", favoritesList.contains(dialogue.id))
                    put("spguest", dialogue.friend?.avatar?.blessed?.boolToInt())
                    put("spfounder", dialogue.founder?.avatar?.blessed?.boolToInt())
                    put("dialogueId", dialogue.id)
                    put("lastmessage", dialogue.lastMessage?.text ?: "")
                    put("guestname", dialogue.name)
                    put("guestId", dialogue.friend?.id ?: "none")
                    put("founderId", dialogue.founder?.id ?: "")
                    put("updatedAtByClient", dialogue.updatedAt.toDate().time)
                    put("createdAt", dialogue.createdAt.toDate().time)
                    put("messagecount", dialogue.msgCount)
                    // Admin ids are encrypted one by one before being joined with commas.
                    put("groupadmins", dialogue.admins?.joinToString(",") { SecureStuff.encrypt(it) })
                    // Because the old row is deleted before insertion, a missing founder name
                    // leaves this column at its table default rather than the earlier value.
                    dialogue.founder?.profileName?.let { put("foundername", it) }
                    put("private", (dialogue.type == DialogueTypeDto.PRIVATE).boolToInt())
                    put("public", (dialogue.type == DialogueTypeDto.PUBLIC).boolToInt())
                    put("guestAvatar", dialogue.friend?.avatar?.idx ?: 0)
                    put("founderAvatar", dialogue.founder?.avatar?.idx ?: 0)
                    put("systemDialogue", 0)
                    put("flags", dialogue.flags ?: 0)
                    put("humanLink", dialogue.humanLink ?: "")
                    put("topChat", isTopChat.boolToInt())
                    put("isJoined", (isJoinedAll || joinFlagList.isJoined(dialogue.id)).boolToInt())
                    // Flagged only for a super message sent by someone other than this user.
                    put("lastMessageIsSuper", ((dialogue.lastMessage?.superMessage == true && dialogue.lastMessage?.senderId != userId).boolToInt()))
                }
                val projection = arrayOf("isread", "lastmessage")
                val cursor = db.query(
                    "dialogues",
                    projection,
                    "dialogueId = ? and userId = ?",
                    arrayOf(dialogue.id, userId!!),
                    null, null, null
                )
                // Read state survives only if the stored row was read and its last message matches
                // the new text: a stored read row with "hi" and incoming "hi" stays 1, incoming
                // "hey" gives 0, and a dialogue with no stored row gives 0.
                val isRead = if (cursor.moveToFirst()) {
                    val readStatus = cursor.getInt(cursor.getColumnIndexOrThrow("isread")) == 1
                    val currentLastMessage = cursor.getString(cursor.getColumnIndexOrThrow("lastmessage"))
                    readStatus && currentLastMessage == (dialogue.lastMessage?.text ?: "")
                } else {
                    false
                }
                cursor.close()
                values.put("isread", if (isRead) 1 else 0)
                db.delete("dialogues", "dialogueId = ? and userId = ?", arrayOf(dialogue.id, userId))
                db.insert("dialogues", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // With a null list nothing is written and null is returned.
        return dialogues?.map { it.toSDialogue() }
    }
}
