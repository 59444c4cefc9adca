package chat.anti.objects

import android.os.Parcelable
import chat.anti.helpers.replaceGirlEmoji
import java.util.Date
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

@Parcelize
class SDialogue(
        var userId: String?,
        val nickname: String?,
        val avatarUrl: String?,
        var message: String?,
        private var guestName: String?,
        var outgoing: Boolean,
        var hidden: Boolean,
        @TypeParceler<Date?, DateParceler>
        var sentAt: Date?,
        var text: String?,
        @TypeParceler<Date?, DateParceler>
        var lastSeenAt: Date?,
        var timestamp: Long,
        var flags: Int = 0,
        var tag: String? = null,
        var note: String? = null,
        var replyCount: Int = 0,
        var attachments: List<String>? = null,
        var isFavorite: Boolean = false,
        var score: Int = 0,
        var rank: Int = 0,
        var priority: Int = 0,
        var level: Int = 0,
        var position: Int = 0,
        var count: Int = 0,
        var rating: Int = 0,
        var mode: Int = 0,
        var limit: Int = 0,
        var tags: List<String>? = null,
        var history: List<String>? = null,
        var replies: List<String>? = null,
        var isPinned: Boolean = false,
        var isEdited: Boolean = false,
        var blocked: Boolean = true,
        var humanLink: String = "",
        var isSeen: Boolean = false,
        var isArchived: Boolean = false,
        @TypeParceler<DialogueSubType?, DialogueSubTypeParceler>
        var subType: DialogueSubType? = null) : Parcelable {

    companion object {

        /**
         * Arguments follow the primary constructor's order. The init block still resets
         * replyCount, mode, isEdited and isFavorite afterwards.
         */
        val empty = SDialogue("", "", "", null, null, false, false, null, null, null, 0L, 0, null, null, 0, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, false, false, true, "", false, false, null)

        /**
         * Each value is a single bit, so several flags combine into one Int with or.
         */
        enum class DialogueFlags(val value: Int) {
            SAFE(2),
            IGNORE_FLOOD(64),
            APPEAL_BAN_DIALOGUE(128),
            UNFILTER(2048)
        }

        /**
         * Tests one bit. For flags 2050, SAFE (2) and UNFILTER (2048) are set, while IGNORE_FLOOD
         * (64) is not.
         */
        fun hasFlag(flagName: DialogueFlags, flags: Int) = (flagName.value.and(flags)) != 0
    }

    /**
     * All other fields get the same defaults as in the primary constructor.
     */
    constructor(userId: String?, nickname: String?, avatarUrl: String?, message: String?, guestName: String?, outgoing: Boolean, hidden: Boolean, sentAt: Date?, text: String?, lastSeenAt: Date?, timestamp: Long, flags: Int) : this(userId, nickname, avatarUrl, message, guestName, outgoing, hidden, sentAt, text, lastSeenAt, timestamp, flags, null, null, 0, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, false, false, true, "", false, false, null)

    // These always start from fixed values, whatever was passed in or read from a parcel
    init {
        replyCount = 0
        mode = 1
        isEdited = false
        isFavorite = true
    }

    /**
     * Declared outside the primary constructor, so it is not parcelled and reads false after
     * unparcelling.
     */
    var isRead: Boolean = false

    val displayText: String?
        get() = replaceGirlEmoji(text)

    val isAppealBan: Boolean
        get() = hasFlag(DialogueFlags.APPEAL_BAN_DIALOGUE, flags)

    val isSafe: Boolean
        get() = hasFlag(DialogueFlags.SAFE, flags)

    val isUnfiltered: Boolean
        get() = hasFlag(DialogueFlags.UNFILTER, flags)

    val isIgnoreFlood: Boolean
        get() = hasFlag(DialogueFlags.IGNORE_FLOOD, flags)

    val displayName: String
        get() {
            if (guestName.isNullOrEmpty()) {
                // This getter writes back, so after the first read guestName stays "Anonymous",
                // and toString shows that too.
                guestName = "Anonymous"
            }
            return replaceGirlEmoji(guestName) ?: ""
        }

    fun setGuestName(guestname: String) {
        guestName = guestname
    }

    /**
     * isEdited is always true on the copy. rating, limit, tags, history, replies, isPinned,
     * blocked, humanLink, isSeen, isArchived and isRead keep constructor defaults. attachments
     * refers to the same list.
     */
    fun copy(): SDialogue {
        val d = SDialogue(userId, nickname, avatarUrl, message, guestName, outgoing, hidden, sentAt, text, lastSeenAt, timestamp, flags, null, null, 0, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, false, false, true, "", false, false, null)
        // These are set after construction, so they survive the resets made in init.
        d.tag = tag
        d.note = note
        d.replyCount = replyCount
        d.attachments = attachments
        d.isFavorite = isFavorite
        d.score = score

        d.rank = rank
        d.priority = priority
        d.level = level
        d.position = position
        d.count = count
        d.mode = mode
        d.isEdited = true
        d.subType = subType
        return d
    }

    /**
     * Shows at most six characters of message, so "hello world" gives "hello ". A null message
     * shows as empty.
     */
    override fun toString(): String {
        var str = message
        if (str != null) {
            if (str!!.length > 6) {
                str = str!!.substring(0, 6)
            }
        } else {
            str = ""
        }
        return "$guestName : $str"
    }


}
