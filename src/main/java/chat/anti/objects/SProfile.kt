package chat.anti.objects

import chat.anti.helpers.replaceGirlEmoji
import java.util.Date

class SProfile {
    var email: String? = null

    var userId: String? = null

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
    var accessories: List<String>? = mutableListOf()


    var hearts: Int = 0

    var isFemale: Boolean = false

    var isMuted: Boolean = false

    var isBlocked: Boolean = false

    var isBanned: Boolean = false

    var isPremium: Boolean = false

    var showOnline: Boolean = false

    var isFollowing: Boolean = false

    var ranking: Int = 0

    var level: Int = 0

    var exclusiveAvatar: Int = 0

    var avatar: Int = 0

    var likes: Int = 0

    var reports: Int = 0

    var likesMale: Int = 0

    var blessed: Int = 0

    var roses: Int = 0

    var teddies: Int = 0

    var priority: Int = 0

    var facebookProfileUrl: String? = null

    var age: Int = 0

    var diamonds: Int = 0

    var tier: Int = 0

    var position: String? = null

    var isAdmin: Int = 0

    var aboutMe: String? = null

    var joinedAt: Date? = null

    // The fields above under the names the database and the profile parsers use (see DBHelper):
    // karma holds the age there and in buildProfileList but the karma in parseProfile, level the
    // karma, rating whether women are liked but the rating in profileFromUser and
    // profileFromParseObject, age the activity but the age in the parsers, isPremium the VIP flag
    // and likes the anti tokens.
    fun setLikesFemale(likesFemale: Int) {
        rating = likesFemale
    }
    // The VIP flag as the 0 or 1 the database stores
    fun getPremium(): Int = if (isPremium) 1 else 0
    fun setPremium(isVip: Int) {
        isPremium = isVip == 1
    }
    fun setIsVip(isVip: Int) = setPremium(isVip)
    fun setVip(isVip: Int) = setPremium(isVip)
    fun setAntiTokens(antiTokens: Int) {
        likes = antiTokens
    }
    fun setActivity(activity: Int) {
        age = activity
    }
    fun setHidden(hidden: Int) {
        showOnline = hidden == 1
    }

    // The lowest karma a user needs to write to this one
    var minKarma: Int = 0

    var username: String? = null
    var guestId: String? = null
    var role: String? = null
    var isFounder: Boolean = false
    var isSelf: Boolean = false

    override fun toString(): String {
        return "$displayName $karma f: $isFemale"
    }

    /**
     * Empty, but it allows extension members on SProfile.Companion.
     */
    companion object
}
