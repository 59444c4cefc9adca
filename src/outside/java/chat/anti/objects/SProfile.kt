package chat.anti.objects

import chat.anti.helpers.replaceGirlEmoji
import java.util.Date

class SProfile {
    var email: String? = null

    var avatarUrl: String? = null

    var coins: Int = 0

    var signature: String? = null

    var karma: Int = 0

    /**
     * replaceGirlEmoji runs on every read, while the stored value stays as it was assigned.
     */
    var displayName: String? = "Anonymous"
        get() = replaceGirlEmoji(field)

    var rating: Int = 0

    /**
     * Starts as an empty list rather than null.
     */
    var friends: List<String>? = mutableListOf()


    var score: Int = 0

    var isVerified: Boolean = false

    var isMuted: Boolean = false

    var isBlocked: Boolean = false

    var isBanned: Boolean = false

    var isPremium: Boolean = false

    var isHidden: Boolean = false

    var isFollowing: Boolean = false

    var ranking: Int = 0

    var level: Int = 0

    var streak: Int = 0

    var views: Int = 0

    var likes: Int = 0

    var reports: Int = 0

    var warnings: Int = 0

    var badges: Int = 0

    var activityScore: Int = 0

    var followerCount: Int = 0

    var unreadCount: Int = 0

    var facebookProfileUrl: String? = null

    var age: Int = 0

    var messages: Int = 0

    var tier: Int = 0

    var location: String? = null

    var postCount: Int = 0

    var bio: String? = null

    var joinedAt: Date? = null

    override fun toString(): String {
        return "$displayName $karma f: $isVerified"
    }

    /**
     * Empty, but it allows extension members on SProfile.Companion.
     */
    companion object
}
