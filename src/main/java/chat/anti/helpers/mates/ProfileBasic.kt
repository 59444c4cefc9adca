/*
 * Builds a mate profile from the untyped map the cloud list returns. fromMap casts the raw object
 * and passes it to the secondary constructor, which casts each field in turn. A missing or
 * mistyped required field throws, so one bad entry fails the whole parse. isAdmin may be absent
 * and becomes null.
 */
package chat.anti.helpers.mates

import chat.anti.helpers.replaceGirlEmoji

data class ProfileBasic(
    private val profileName: String,
    val karma: Int,
    val gender: String,
    val id: String,
    val avatar: ProfileBasicAvatar,
    val age: Int,
    val matePublicState: MatePublicState,
    private val isAdmin: Boolean?,
    private val activity: ProfileOnline?
) {
    constructor(map: Map<*, *>, matePublicState: MatePublicState) : this(
        profileName = map["profileName"] as String,
        karma = map["karma"] as Int,
        gender = map["gender"] as String,
        id = map["id"] as String,
        avatar = parseAvatar(map["avatar"] as HashMap<*, *>),
        age = map["age"] as Int,
        matePublicState = matePublicState,
        isAdmin = map["isAdmin"] as Boolean?,
        activity = parseActivity(map)
    )

    /**
     * Falls back to the raw name whenever replaceGirlEmoji returns null.
     */
    val displayName: String
        get() = replaceGirlEmoji(profileName) ?: profileName

    companion object {
        fun fromMap(obj: Any, matePublicState: MatePublicState): ProfileBasic {
            val map = obj as HashMap<*, *>
            return ProfileBasic(map, matePublicState)
        }

        private fun parseAvatar(map: Map<*, *>): ProfileBasicAvatar =
            ProfileBasicAvatar(
                blessed = map["blessed"] as Boolean,
                idx = map["idx"] as Int,
                accs = map["accs"] as List<String>
            )

        /**
         * This is the only lenient field. The value is upper-cased before the lookup, so "online"
         * maps to ONLINE. A missing value becomes OFFLINE, and an unknown one such as "busy" makes
         * valueOf throw, which is caught as OFFLINE.
         */
        private fun parseActivity(map: Map<*, *>): ProfileOnline =
            try {
                val field = (map["activity"] as String?)?.uppercase() ?: "OFFLINE"
                ProfileOnline.valueOf(field)
            } catch (e: Exception) {
                ProfileOnline.OFFLINE
            }
    }
}
