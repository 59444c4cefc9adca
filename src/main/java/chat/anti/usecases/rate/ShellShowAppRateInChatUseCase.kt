/*
 * Decides whether the in-chat app-rate prompt is shown for a dialogue. shouldShowAppRate works out
 * whether every message came from the current user. It then combines the ban and VIP check, a
 * reply-letter check and the stored rating preferences, and logs a gift check beside them. Both
 * dialogue checks share dialogueCaches, one snapshot per dialogue kept between calls. The reply
 * check runs first, so the gift check sees the cache as that call left it.
 */
package chat.anti.usecases.rate

import android.util.Log
import chat.anti.RemoteConfigManager
import chat.anti.objects.AppRateConfig
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.repositories.prefs.rate.IRatePrefsManager
import java.util.Date

object ShellShowAppRateInChatUseCase {
    /**
     * Keyed by dialogueId; entries are written, replaced and removed only in hasGotReplyLetter.
     */
    private var dialogueCaches: MutableMap<String, CallCache> = mutableMapOf()
    /**
     * Read once on first use of the object; when it is null, both config-driven checks return
     * false.
     */
    private val appRateConfig: AppRateConfig? = RemoteConfigManager.instance?.appRateConfig

    /**
     * A null lastBanInfo denies rating, as does a message list written wholly by the current user.
     */
    private fun isRatingAllowed(currentUser: ParseUserWrapper,
                                lastBanInfo: LastBanInfo?,
                                now: Date,
                                doUserHaveOnlyCurrentUserMessages: Boolean) =
        lastBanInfo?.let {
            currentUser.canRate(lastBanInfo, now) && !doUserHaveOnlyCurrentUserMessages
        } ?: false

    private fun hasReceivedGiftInLastMessage(currentUser: ParseUserWrapper,
                                             sDialogue: SDialogue,
                                             messages: List<Message>): Boolean {
        val isShowOnGiftCollected = appRateConfig?.showOnGiftCollected ?: false
        if (!isShowOnGiftCollected) return false

        // Only messages missing from this dialogue's cached snapshot count as new. With no cache
        // entry or no dialogueId nothing is new and the result is false.
        sDialogue.dialogueId?.let { dialogueId ->
            val messagesNeedingCheck = messages.fold(mutableListOf<Message>()) { messagesNeedingCheck, message ->
                dialogueCaches[dialogueId]?.let { cache ->
                    if (message !in cache.previousMessages) {
                        messagesNeedingCheck.add(message)
                    }
                }
                messagesNeedingCheck
            }
            return if (messagesNeedingCheck.isNotEmpty()) {
                // True when a new message is an admin message whose receiver is the current user's
                // id.
                messagesNeedingCheck.toList().any { message ->
                    message.isAdmin && message.receiver == currentUser.id
                }
            } else {
                false
            }
        }
        return false
    }

    private fun hasGotReplyLetter(currentUser: ParseUserWrapper,
                                  doUserHaveOnlyCurrentUserMessages: Boolean,
                                  sDialogue: SDialogue,
                                  messages: List<Message>): Boolean {
        var result = false
        if (appRateConfig?.showOnFirstMessageInOwnNewChat == true) {
            // Applies only when founderId equals the user's id.
            if (sDialogue.founderId == currentUser.id) {
                sDialogue.dialogueId?.let { dialogueId ->
                    val cache = dialogueCaches[dialogueId]
                    // The first call for a dialogue only stores a snapshot and returns false, as
                    // there is nothing yet to compare.
                    if (cache == null) {
                        dialogueCaches[dialogueId] = CallCache(messages, doUserHaveOnlyCurrentUserMessages)
                        Log.d("haveGotReply", "Error, no dialogue cache to decide. Wrote new cache by id [$dialogueId]")
                    } else {
                        val (cachedMessages, wasPreviousMessagesFromUserOnly) = cache
                        val wasCachedFromUserOnly = wasPreviousMessagesFromUserOnly ?: false
                        // A reply is detected when the last snapshot was non-empty and all from
                        // the user but the current list is not. For example, last call [mine], now
                        // [mine, theirs]. A null cached flag counts as false.
                        result = cachedMessages.isNotEmpty() && wasCachedFromUserOnly && !doUserHaveOnlyCurrentUserMessages
                        if (result) {
                            // Dropping the entry makes the next call start over with a fresh
                            // snapshot, so the same reply is not reported twice.
                            dialogueCaches.remove(dialogueId)
                        } else {
                            dialogueCaches[dialogueId] = CallCache(messages, doUserHaveOnlyCurrentUserMessages)
                        }
                        Log.d("haveGotReply", "We think ${if(result) "yes" else "not"}")
                    }
                } ?: Log.d("haveGotReply", "Error, no dialogue id")
            } else {
                Log.d("haveGotReply", "No, as user do not own it. Current user [${currentUser.id}], but founder [${sDialogue.founderId}]. Debug me for more info")
            }
        }
        return result
    }

    @JvmStatic
    fun shouldShowAppRate(ratePrefsManager: IRatePrefsManager,
                          dialogue: SDialogue,
                          lastBanInfo: LastBanInfo,
                          currentUser: ParseUserWrapper,
                          messages: List<Message>,
                          wasLaunchedFromRound: Boolean,
                          wasLaunchedFromNotification: Boolean,
                          wasLaunchedFromPlainChatOrUnknownSource: Boolean): Boolean {

        val now = Date()
        val hasRatedPositive = ratePrefsManager.isRatedPositive()
        // all() is true on an empty list, so a dialogue with no messages counts as all the user's
        // own and rating is denied.
        val didUserWriteAllThisMessages = messages.all { message ->
            message.senderId != null && message.senderId == currentUser.id
        }
        val canRate = isRatingAllowed(currentUser, lastBanInfo, now, didUserWriteAllThisMessages)
        // Runs whatever the preferences say, so the snapshot advances even when the prompt is
        // blocked by a past rating or the limit.
        val didUserGetReplyLetterInHisDialogue = hasGotReplyLetter(currentUser,
            didUserWriteAllThisMessages,
            dialogue,
            messages)
        val doesUserReceivedGiftInLastMessage = hasReceivedGiftInLastMessage(currentUser,
            dialogue,
            messages)
        val isRateLimitExceeded = ratePrefsManager.isRateLimitExceeded()
        // Once allowed, either a detected reply in the user's own dialogue or a launch from a
        // round is enough.
        val result = if (canRate && !hasRatedPositive && !isRateLimitExceeded) {
            didUserGetReplyLetterInHisDialogue || wasLaunchedFromRound
        } else {
            false
        }
        // Only a positive decision spends a unit of the rate limit.
        if (result) ratePrefsManager.decrementRateLimit()
        Log.d("RateUsUseCase", """Use case decided that we shell ${if (!result) "not " else ""}show Dialogue:
                                |hasRatedPositive = $hasRatedPositive
                                |didUserGetReplyLetterInHisDialogue = $didUserGetReplyLetterInHisDialogue
                                |doesUserReceivedGiftInLastMessage = $doesUserReceivedGiftInLastMessage
                                |isFromNotification = $wasLaunchedFromNotification
                                |isFromRound = $wasLaunchedFromRound
                            """.trimMargin())
        return result
    }
}
