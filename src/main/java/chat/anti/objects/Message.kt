/*
 * Holds one chat message: its text, sender and receiver, timing, media, and many display and
 * status flags that callers set after construction. Most fields are mutable and start with
 * defaults. The constructor fills only identity, text, timing and photo.
 */
package chat.anti.objects

import chat.anti.helpers.replaceGirlEmoji
import java.util.Date

class Message : Comparable<Message> {
    var photoUrl: String? = null
    var createdAt: Date?
    var photo: ByteArray?
    var messageId: String?
    var replyTo: String? = null
    var admin = false
    private var rawText: String?
    var order = 0
    var color = 0
    var isLiked = false
    var giftReceiverAccessories: String? = null
    var hidden = false
    var blessed = 0
    var senderId: String?
    var live = false

    var receiver: String?
    private val sender: String?
    var highlighted = false
    val dialogueId: String?
    var avatar = 0
    var likes = 0
    var priority = 0
    var giftSenderAccessories: String? = null
    var isSuspicious = false
    var accessories: List<String>? = null

    var senderName: String? = "Anonymous"
    var dataUrl = "none"

    // Reads an empty string while no text has been set.
    var text: String
        get() = rawText ?: ""
        set(value) {
            rawText = value
        }

    val cleanName: String?
        get() = replaceGirlEmoji(senderName)

    /**
     * senderId, not the sender argument, is what isOwnedBy and isAdmin compare. It starts out
     * empty here, so callers must assign it after construction.
     */
    constructor(receiver: String?, sender: String?, text: String?, dialogueId: String?, createdAt: Date?, photo: ByteArray?, messageId: String?) {
        this.receiver = receiver
        this.sender = sender
        this.rawText = text
        this.dialogueId = dialogueId
        this.createdAt = createdAt
        this.photo = photo
        this.messageId = messageId
        this.senderId = ""
    }

    /**
     * Ownership needs a matching sender, whatever the message's likes.
     */
    fun isOwnedBy(currentUserId: String): Boolean {
        return senderId == currentUserId
    }

    var hexColor: String? = null
    fun isLive() = live
    fun isHidden() = hidden

    var dummyId: String? = null
    // The media URL is the data url ("none" without media), as the parsers and the database keep it.
    var mediaUrl: String?
        get() = dataUrl
        set(value) { dataUrl = value ?: "none" }
    var superMessage = false
    fun isSuper() = superMessage
    var systemMessage = false
    fun isServiceMessage() = systemMessage
    var s = false
    var isPrivate = false
    var isRead = false
    var received = false
    var isFlagged = false
    var sendStatus = 0
    var readStatus = 0
    var attachment: String? = null

    fun setAdminFlag(isAdmin: Boolean) {
        admin = isAdmin
    }

    // Messages sent by this account are always treated as admin messages.
    @get:JvmName("checkAdmin")
    val isAdmin: Boolean
        get() {
            // The getter writes the field, so once a read matches, admin stays true for later
            // reads until setAdminFlag clears it.
            if (!admin && senderId == "sDQnEsu6TC") {
                admin = true
            }
            return admin
        }

    override fun compareTo(other: Message): Int {
        // Sorts by display name regardless of case, because both cleaned names are uppercased. A
        // null name counts as empty, so it sorts before names such as "bob" or "Alice".
        return (cleanName ?: "").uppercase().compareTo((other.cleanName ?: "").uppercase())
    }

    override fun toString(): String {
        // Uses rawText directly, so unset text prints as null here, while the text property reads
        // it as empty.
        return "$rawText >/${if (live) "live" else "not live"}"
    }
}
