/*
 * Decides whether the gallery is allowed for a user in a dialogue, using the rule set of the given
 * test iteration. Disabled always allows it. First and Second check the user's isAdmin and isVIP
 * flags, fields of the dialogue and, for private dialogues, a guest profile. Any exception inside
 * a check is printed and the result is false.
 */
package chat.anti.helpers.abtest

import chat.anti.objects.DialogueSubType
import chat.anti.objects.SDialogue
import chat.anti.objects.SProfile
import com.parse.ParseUser
import java.util.Date

class GalleryPhotoTest(private val user: ParseUser?, private val dialogue: SDialogue?, private val currentIteration: GalleryTestIteration, private val getGuest: () -> SProfile?) {
    /**
     * Fetched through getGuest at most once per instance, and only when a private dialogue reaches
     * the guest check with a non-admin user.
     */
    private val guestProfile by lazy {
        getGuest()
    }
    private fun isVisibleForFirstIteration(): Boolean {
        try {
            user ?: return false
            // Admin overrides apply only when private is 1. A null dialogue skips them, which
            // leaves the VIP flag as the only way to grant access.
            if (dialogue?.private == 1) {
                if (user.getBoolean("isAdmin")) return true
                if (guestProfile?.isAdmin == 1) return true
            }
            // && binds tighter than ||, so a VIP user is visible regardless of private or founderId.
            return dialogue?.private == 0 && dialogue.founderId == user.objectId || user.getBoolean("isVIP")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun isVisibleForSecondIteration(): Boolean {
        try {
            user ?: return false
            if (dialogue?.private == 1) {
                if (user.getBoolean("isAdmin")) return true
                if (guestProfile?.isAdmin == 1) return true
            }
            if (user.getBoolean("isVIP")) {
                return true
            }
            // Archived safe dialogues admit their founder and anyone listed in groupAdmins. A null
            // groupAdmins admits no one here.
            if (dialogue?.isSafe == true && dialogue.isArchived) {
                if (dialogue.founderId == user.objectId) return true
                if (dialogue.groupAdmins?.contains(user.objectId) == true) return true
            }

            if (dialogue?.subType == DialogueSubType.GROUP_PRIVATE) {
                // Private groups created before this fixed instant keep gallery access.
                val cutoffDate = Date(1706745600000)
                // A missing createdAt is compared as the current time.
                val lastSeenAt = dialogue.createdAt ?: Date(System.currentTimeMillis())
                if (lastSeenAt < cutoffDate) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The when covers every GalleryTestIteration constant, so a new constant needs its own branch
     * here.
     */
    fun isGalleryAllowed() = when (currentIteration) {
        GalleryTestIteration.Disabled -> {
            true
        }

        GalleryTestIteration.First -> {
            isVisibleForFirstIteration()
        }

        GalleryTestIteration.Second -> {
            isVisibleForSecondIteration()
        }
    }
}
