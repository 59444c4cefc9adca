/*
 * Looks up the current user's ban status, registers and checks chat ratings, joins and accepts
 * dialogues, and finds or creates the conversation to open, mostly through Parse cloud functions
 * whose results are saved through DBHelper. Ban status can come from a local cache whose use and
 * lifetime depend on remote config; otherwise it is fetched and, if caching is on, written back.
 * Each suspend member runs on Dispatchers.IO, and getConversationObject blocks, so callers off the
 * main thread should use getConversationObjectSuspend. Most failures end up in a Result or a null,
 * but updateTrackingState lets exceptions reach its caller.
 */
package chat.anti.conversation.domain

import android.content.Context
import android.util.Log

import chat.anti.RemoteConfigManager
import chat.anti.conversation.model.ChatTrackingState
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.getDottedVersion
import chat.anti.objects.LastBanInfo
import chat.anti.objects.SDialogue
import chat.anti.objects.parseDialogueSubType
import chat.anti.repositories.DialogueModeratorsRepository

import com.parse.ParseCloud
import com.parse.ParseObject

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class Repository(
    appContext: Context,
    private val userId: String,
    private val dialogueModeratorsRepository: DialogueModeratorsRepository
) : IRepository {

    /**
     * Sent as "v" with the getBan and createPrivateChat calls, together with androidFlavor.
     */
    private val appVersion: Int = Utils.getAppVersionCode(appContext)

    private val dbHelper: DBHelper = DBHelper.getInstance(appContext)

    private val androidFlavor: String = Utils.getAppName()

    override suspend fun loadTrackingState(): LastBanInfo? = withContext(Dispatchers.IO) {

        fun getCachedBanInfo(remoteConfigManager: RemoteConfigManager?): LastBanInfo? {
            // A cached record counts only while younger than the TTL, which defaults to 5 hours
            // (18,000,000 ms) when no config value exists; a record updated 6 hours ago is deleted
            // and null is returned so the caller fetches again.
            return dbHelper.getBanInfo(userId)?.let { lastBanInfo: LastBanInfo ->
                val localCacheTTL: Long =
                    remoteConfigManager?.banInfoCacheConfig?.localCacheTTL ?: 5 * 60 * 60 * 1000L
                val currentTime = Date().time
                //If data lifetime ends, temporarily delete record
                if (currentTime - lastBanInfo.updatedAt.time > localCacheTTL) {
                    // The delete is asynchronous, so null is returned without waiting for it to
                    // finish.
                    dbHelper.deleteBanInfoAsync(userId)
                    null
                } else {
                    lastBanInfo
                }
            }
        }

        fun fetchBanInfo(remoteConfigManager: RemoteConfigManager?): LastBanInfo {
            val obj: Any? = ParseCloud.callFunction<Any>(
                "getBan",
                mapOf(
                    "blockedId" to userId,
                    "v" to appVersion,
                    "androidFlavor" to androidFlavor
                )
            )
            // A ParseObject reply means an active ban ending at "endsAt"; a HashMap reply supplies
            // "blocked" (false when absent or not a Boolean) and "endsAt"; any other reply, null
            // included, counts as banned with no end date.
            val lastBanInfo: LastBanInfo = when (obj) {
                is ParseObject -> {
                    LastBanInfo(
                        isBannedNow = true,
                        lastBanEndDate = obj.getDate("endsAt"),
                        updatedAt = Date()
                    )
                }
                is HashMap<*, *> -> {
                    // Only the outer type is checked here; keys and values are read with safe
                    // casts below.
                    @Suppress("UNCHECKED_CAST")
                    val map: HashMap<String, Any?>? = obj as? HashMap<String, Any?>
                    LastBanInfo(
                        isBannedNow = map?.takeIf { it.containsKey("blocked") }
                            ?.get("blocked") as? Boolean ?: false,
                        lastBanEndDate = map?.takeIf { it.containsKey("endsAt") }
                            ?.get("endsAt") as? Date,
                        updatedAt = Date()
                    )
                }
                else -> {
                    LastBanInfo(
                        isBannedNow = true,
                        lastBanEndDate = null,
                        updatedAt = Date()
                    )
                }
            }

            //Writing data to the local database if caching is enabled
            remoteConfigManager?.banInfoCacheConfig?.takeIf { it.isLocalCacheEnabled }
                ?.let { config ->
                    dbHelper.insertBanInfoAsync(
                        userId,
                        lastBanInfo.isBannedNow,
                        lastBanInfo.lastBanEndDate,
                    )
                }
            return lastBanInfo
        }

        val remoteConfigManager: RemoteConfigManager? = RemoteConfigManager.getInstance()
        // Without remote config, or with caching disabled, every call goes to the network.
        val useCachedData: Boolean = remoteConfigManager?.banInfoCacheConfig?.isLocalCacheEnabled
            ?: false
        // fetchBanInfo never returns null, so a null result from this function means an exception
        // was caught and logged.
        runCatching {
            if(useCachedData){
                // A missing or expired cache entry falls through to a network fetch, which also
                // refreshes the cache.
                getCachedBanInfo(remoteConfigManager) ?: fetchBanInfo(remoteConfigManager)
            } else {
                fetchBanInfo(remoteConfigManager)
            }
        }
            .onFailure {
                Log.d(
                    "ConversationRepository",
                    "Error on getting lastBanInfo: ${it.message ?: "Unknown"}"
                )
            }
            .getOrNull()
    }

    override suspend fun insertTrackingState(
        trackingState: ChatTrackingState,
        dialogueId: String
    ): Result<Any?> = withContext(Dispatchers.IO) {
        // The raw cloud reply is returned as the success value; any exception is logged and kept
        // in the Result.
        runCatching<Any?> {
            ParseCloud.callFunction(
                "v1:dialogue.rating.register",
                mapOf(
                    "round" to trackingState.currentRound,
                    "dialogueId" to dialogueId,
                    "rating" to trackingState.lastRateResult
                )
            )
        }.onFailure {
            Log.d(
                "ConversationRepository",
                "Error on sending chat rating: [${it.message ?: "Unknown"}]"
            )
        }
    }

    override suspend fun updateTrackingState(
        trackingState: ChatTrackingState,
        dialogueId: String
    ): Boolean = withContext(Dispatchers.IO) {
        // A reply that is null or not a Boolean reads as false; exceptions from the call are not
        // caught here.
        ParseCloud.callFunction<Any?>(
            "v1:dialogue.rating.available",
            mapOf(
                "round" to trackingState.currentRound,
                "dialogueId" to dialogueId
            )
        ) as? Boolean ?: false
    }

    override suspend fun fetchDialogue(dialogueId: String): Result<SDialogue> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // The join reply is ignored; the dialogue is marked joined locally and the last
                // matching local row is returned, so last() throws inside runCatching if no row
                // exists.
                ParseCloud.callFunction<Any?>("joinGroupChat", mapOf("dialogueId" to dialogueId))
                dbHelper.markDialogueJoined(dialogueId)
                dbHelper.getDialoguesById(dialogueId, null).last()
            }
        }
    }

    override suspend fun acceptChat(dialogue: SDialogue): Result<SDialogue> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // A null dialogueId or a missing or non-String "subType" throws, and runCatching
                // turns that into a failed Result.
                val dialogueSubType: String = ParseCloud.callFunction<Map<String, Any>>(
                    "v2:chat.acceptPrivate",
                    mapOf(
                        "version" to "android/antiland/${getDottedVersion()}",
                        "dialogueId" to dialogue.dialogueId!!
                    )
                )["subType"] as String
                // The passed-in dialogue is changed in place and saved before being returned.
                dialogue.subType = dialogueSubType.parseDialogueSubType()
                dbHelper.saveDialogue(dialogue, this@Repository.userId)
                dialogue
            }
        }
    }

    override suspend fun saveDialogue(dialogue: SDialogue) {
        withContext(Dispatchers.IO) { dbHelper.saveDialogue(dialogue, userId) }
    }

    //region private/public chat moderators

    override fun getDialogues(dialogueId: String): List<String> =
        dialogueModeratorsRepository.getModerators(dialogueId).mapNotNull { buildProfile ->
            buildProfile.userId
        }

    //endregion

    fun getConversationObject(
        dialogueId: String?,
        guestId: String?,
        founderId: String?,
        recipientNumber: String?,
        fromContact: Boolean
    ): Result<SDialogue> = runCatching {
        fun createPrivateDialogue(friendId: String): SDialogue? {
            val parseObject: ParseObject = ParseCloud.callFunction(
                "createPrivateChat", mapOf(
                    "v" to appVersion,
                    "friendId" to friendId,
                    "friendName" to "AntiChat Friend",
                    "androidFlavor" to androidFlavor,
                    "isNumber" to false
                )
            )
            // Saves the server's new chat locally and returns the last saved entry as the
            // dialogue.
            val dialogue = this@Repository.dbHelper.saveDialogues(
                listOf(parseObject),
                this@Repository.userId,
                false,
                true
            )
            return dialogue.last() as SDialogue
        }

        fun findDialogueById(dialogueId: String): SDialogue? {
            val dialogueList: List<SDialogue> =
                this@Repository.dbHelper.getDialoguesById(dialogueId, null)!!
            return dialogueList.takeIf { it.isNotEmpty() }?.last()
        }

        fun findDialogueByUsers(
            founderId: String?,
            guestId: String?,
            recipientNumber: String?,
            fromContact: Boolean
        ): SDialogue? {
            // Contact mode needs all three conditions: a recipient number, no guestId and
            // fromContact set. For example, number present, guestId null, fromContact true looks
            // up by the number; with any guestId the guest is used.
            val formattedFromContact: Boolean =
                recipientNumber != null && guestId == null && fromContact
            val dialogueUserId: String? = if (formattedFromContact) {
                recipientNumber
            } else {
                guestId
            }
            var dialogueList: List<SDialogue>? = dbHelper.getLatestDialogue(
                founderId,
                dialogueUserId,
                formattedFromContact
            )
            // Retries with founder and the other user swapped, so a dialogue is found whichever
            // side started it.
            if (dialogueList.isNullOrEmpty()) {
                dialogueList = dbHelper.getLatestDialogue(
                    dialogueUserId,
                    founderId,
                    formattedFromContact
                )
            }
            return dialogueList?.takeIf { it.isNotEmpty() }?.last()
        }

        fun throwNotFound(
            founderId: String?,
            guestId: String?,
            recipientNumber: String?,
            fromContact: Boolean
        ): Nothing {
            throw NotFoundException(
                """No dialogue was found by the given parameters
               |founderId          = $founderId
               |guestId            = $guestId
               |recipientNumber    = $recipientNumber
               |fromContact        = $fromContact
            """.trimMargin()
            )
        }

        // Lookup order is stored id, then participants, then creating a private chat with guestId.
        // An id with no local match still falls through to the participant lookup, and a null
        // guestId at the creation step throws inside runCatching.
        val dialogue: SDialogue =
            dialogueId?.let { findDialogueById(it) }
                ?: findDialogueByUsers(founderId, guestId, recipientNumber, fromContact)
                //Create new private conversation with given friendId
                ?: createPrivateDialogue(guestId!!)
                ?: throwNotFound(
                    founderId,
                    guestId,
                    recipientNumber,
                    fromContact
                )
        return@runCatching dialogue
    }

    suspend fun getConversationObjectSuspend(
        dialogueId: String?,
        guestId: String?,
        founderId: String?,
        recipientNumber: String?,
        fromContact: Boolean
    ): Result<SDialogue> = withContext(Dispatchers.IO) {
        // Moves the blocking DB and network work of getConversationObject onto the IO dispatcher.
        getConversationObject(
            dialogueId,
            guestId,
            founderId,
            recipientNumber,
            fromContact
        )
    }
}
