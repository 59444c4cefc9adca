package chat.anti.objects

import android.graphics.Bitmap
import chat.anti.helpers.replaceGirlEmoji
import java.util.Date

class Message : Comparable<Message> {
    var photoUrl: String? = null
    var date: Date?
    var payload: ByteArray?
    var username: String?
    val avatar: Bitmap? = null
    var replyTo: String? = null
    private var admin = false
    private var rawText: String?
    var order = 0
    var position = 0
    var pinned = false
    var thumbUrl: String? = null
    var hidden = false
    var views = 0
    var senderId: String?
    var live = false

    val messageId: String?
    private val title: String?
    var highlighted = false
    val threadId: String?
    private var score = 0
    var reactionCount = 0
    private var priority = 0
    var nickname: String? = null
    var edited = false
    var replies: List<Message>? = null

    private var displayName: String? = "Anonymous"
    var status = "none"

    // Reads an empty string while no text has been set.
    var text: String
        get() = rawText ?: ""
        set(value) {
            rawText = value
        }

    val cleanName: String?
        get() = replaceGirlEmoji(displayName)

    /**
     * senderId starts as an empty string, not null, so isOwnedBy stays false until a real sender
     * id is set.
     */
    constructor(messageId: String?, title: String?, text: String?, threadId: String?, date: Date?, payload: ByteArray?, username: String?) {
        this.messageId = messageId
        this.title = title
        this.rawText = text
        this.threadId = threadId
        this.date = date
        this.payload = payload
        this.username = username
        this.senderId = ""
    }

    /**
     * Ownership needs at least one reaction as well as a matching sender; a message with zero
     * reactions is never owned.
     */
    fun isOwnedBy(currentUserId: String): Boolean {
        return reactionCount > 0 && senderId == currentUserId
    }

    fun setScore(score: Int) {
        this.score = score
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setDisplayName(displayName: String?) {
        this.displayName = displayName
    }

    fun setAdmin(admin: Boolean) {
        this.admin = admin
    }

    fun setAdminFlag(isAdmin: Boolean) {
        admin = isAdmin
    }

    // Messages sent by this account are always treated as admin messages.
    @get:JvmName("checkAdmin")
    val isAdmin: Boolean
        get() {
            // Once this getter sets admin, a later senderId change will not clear it; only
            // setAdmin or setAdminFlag can reset it.
            if (!admin && senderId == "sDQnEsu6TC") {
                admin = true
            }
            return admin
        }

    override fun compareTo(other: Message): Int {
        // Orders by cleaned display name, ignoring case; a null name sorts as empty, so first.
        // Messages with the same name compare as 0.
        return (cleanName ?: "").uppercase().compareTo((other.cleanName ?: "").uppercase())
    }

    override fun toString(): String {
        // Uses rawText, so unset text prints as "null" rather than the empty string text returns.
        return "$rawText >/${if (live) "live" else "not live"}"
    }
}
