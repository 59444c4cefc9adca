package chat.anti.objects

import android.os.Parcelable
import chat.anti.helpers.replaceGirlEmoji
import java.util.Date
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

@Parcelize
class SDialogue(
        var dialogueId: String?,
        val founderId: String?,
        val guestId: String?,
        var lastMessage: String?,
        private var guestName: String?,
        var outgoing: Boolean,
        var hidden: Boolean,
        @TypeParceler<Date?, DateParceler>
        var updatedAt: Date?,
        var founderName: String?,
        @TypeParceler<Date?, DateParceler>
        var createdAt: Date?,
        var messageCount: Long,
        var flags: Int = 0,
        var tag: String? = null,
        var note: String? = null,
        @get:JvmName("getIsRead") @set:JvmName("setIsRead")
        var isRead: Int = 0,
        var groupAdmins: List<String>? = null,
        var isFavorite: Boolean = false,
        var private: Int = 0,
        var public: Int = 0,
        var spGuest: Int = 0,
        var spFounder: Int = 0,
        var founderAvatar: Int = 0,
        var guestAvatar: Int = 0,
        var rating: Int = 0,
        var mode: Int = 0,
        var limit: Int = 0,
        var guestAccs: List<String>? = null,
        var history: List<String>? = null,
        var replies: List<String>? = null,
        var isPinned: Boolean = false,
        var isSelected: Boolean = false,
        var blocked: Boolean = true,
        var humanLink: String = "",
        var isSeen: Boolean = false,
        var isArchived: Boolean = false,
        @TypeParceler<DialogueSubType?, DialogueSubTypeParceler>
        var subType: DialogueSubType? = null) : Parcelable {

    companion object {

        /**
         * Arguments follow the primary constructor's order. The init block still resets mode,
         * isSelected and isFavorite afterwards.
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
     * Takes the dialogue id, the founder's and the guest's ids, the last message, the name, two
     * flags, the update time, the founder's name, the creation time, the message count and the
     * flags. All other fields get the same defaults as in the primary constructor.
     */
    constructor(id: String?, fid: String?, fid2: String?, lastMessage: String?, name: String?, created: Boolean, autoAccepted: Boolean, timestamp: Date?, founderName: String?, createdDate: Date?, mCount: Long, flags: Int) : this(id, fid, fid2, lastMessage, name, created, autoAccepted, timestamp, founderName, createdDate, mCount, flags, null, null, 0, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, false, false, true, "", false, false, null)

    // These always start from fixed values, whatever was passed in or read from a parcel
    init {
        mode = 1
        isSelected = false
        isFavorite = true
    }

    /**
     * Declared outside the primary constructor, so it is not parcelled and reads false after
     * unparcelling.
     */
    var lastMessageIsSuper: Boolean = false

    val displayText: String?
        get() = replaceGirlEmoji(founderName)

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

    fun getGuestName(): String? = guestName

    var founderAccs: List<String>? = null
    var lang: List<String>? = null

    var guest: String? = null
    var isPornFree: Boolean = false
    var acceptRandoms: Int = 0
    var systemDialogue: Int = 0
    var isSecret: Boolean = false
    var topChat: Boolean = false
    var isJoined: Boolean = false
    var isFlagged: Boolean = false

    // 1 when the user starred the dialogue as a favourite
    var favourite: Int = 0

    var creatorUnread: Int = 0
    var partnerUnread: Int = 0
    var unreadCount: Int = 0
    var activeState: Int = 0
    var contactUsername: String? = null
    // Set when leaving this chat should ask the user to rate the app
    var isReviewRequested: Boolean = false
    // 1 when super (token) messages can be sent in this dialogue; the button shows only then
    var tokenMessagingState: Int = 0

    // The rows for the "start a chat" and "find more chats" buttons of the chat list
    var startChatButton: Int = 0
    var findChatsButton: Int = 0
    @set:JvmName("setIsButton")
    var isButton: Int = 0
    @set:JvmName("setIsLocal")
    var isLocal: Int = 0

    /**
     * isSelected is always true on the copy. rating, limit, guestAccs, history, replies,
     * isPinned, blocked, humanLink, isSeen and isArchived keep constructor defaults, and so do the
     * unread counters and the button flags. groupAdmins refers to the same list.
     */
    fun copy(): SDialogue {
        val d = SDialogue(dialogueId, founderId, guestId, lastMessage, guestName, outgoing, hidden, updatedAt, founderName, createdAt, messageCount, flags, null, null, 0, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, false, false, true, "", false, false, null)
        // These are set after construction, so they survive the resets made in init.
        d.tag = tag
        d.note = note
        d.isRead = isRead
        d.groupAdmins = groupAdmins
        d.isFavorite = isFavorite
        d.private = private

        d.public = public
        d.spGuest = spGuest
        d.spFounder = spFounder
        d.founderAvatar = founderAvatar
        d.guestAvatar = guestAvatar
        d.mode = mode
        d.isSelected = true
        d.subType = subType
        d.founderAccs = founderAccs
        d.lang = lang
        d.guest = guest
        d.isPornFree = isPornFree
        d.acceptRandoms = acceptRandoms
        d.systemDialogue = systemDialogue
        d.isSecret = isSecret
        d.topChat = topChat
        d.isJoined = isJoined
        d.lastMessageIsSuper = lastMessageIsSuper
        d.favourite = favourite
        return d
    }

    /**
     * Shows at most six characters of lastMessage, so "hello world" gives "hello ". A null
     * lastMessage shows as empty.
     */
    override fun toString(): String {
        var str = lastMessage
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
