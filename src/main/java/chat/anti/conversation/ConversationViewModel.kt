/*
 * Holds the state of one conversation screen and decides when to offer a chat-rate or app-rate
 * dialog, which it queues through DialogsPipelineDelegate and exposes as dialogsToShowFlow. The
 * screen feeds in messages, input text, a chatting flag and dialogue changes, which are kept in
 * MutableStateFlows. Collecting chattingTimeTrackingFlow starts a timer that adds presence time to
 * a ChatTrackingState stored per dialogue id and checks minute thresholds from remote or Parse
 * config. The timer also asks the server whether rating is allowed and lets the pipeline show the
 * next dialog. Network actions run in viewModelScope and report back through callbacks.
 */
package chat.anti.conversation

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import chat.anti.MainApplication
import chat.anti.RemoteConfigManager
import chat.anti.apiv2.common.ServerExceptionResponse
import chat.anti.apiv2.common.fromHttpException
import chat.anti.apiv2.dialogues.DialogueRepository
import chat.anti.conversation.delegates.DialogsPipelineDelegate
import chat.anti.conversation.domain.DialogEnqueueRule
import chat.anti.conversation.domain.IRepository
import chat.anti.conversation.domain.Repository
import chat.anti.conversation.domain.plus
import chat.anti.conversation.model.ChatTrackingState
import chat.anti.conversation.model.DialogType
import chat.anti.helpers.Utils
import chat.anti.interfaces.CustomCallback
import chat.anti.objects.AppRateConfig
import chat.anti.objects.DialogueSubType
import chat.anti.objects.LastBanInfo
import chat.anti.objects.Message
import chat.anti.objects.SDialogue
import chat.anti.objects.wrappers.Expiring
import chat.anti.objects.wrappers.ParseUserWrapper
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.rate.IRatePrefsManager
import chat.anti.usecases.getconfig.GetParseConfigUseCase
import chat.anti.usecases.getconfig.IGetParseConfigUseCase
import chat.anti.usecases.getuser.GetCurrentUserUseCase
import chat.anti.usecases.getuser.IGetCurrentUserUseCase
import chat.anti.usecases.rate.ShellShowAppRateInChatUseCase
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * These are private constants: 400 ms and 5 s.
 */
private val SHORT_ROUND_DURATION: Duration = 0.4.seconds
/**
 * LONG_ROUND_DURATION is both the tick period and the time added to presence on each tick; the
 * shorter first delay is never counted.
 */
private val LONG_ROUND_DURATION: Duration = 5.seconds

/**
 * These expose the private tick durations to callers outside this file.
 */
fun getLongDuration() = LONG_ROUND_DURATION

fun getShortDuration() = SHORT_ROUND_DURATION

/**
 * dialogueId is mutable: it may start null or as the "freshDialogue" placeholder, and
 * setDialogueId replaces it once a real id exists.
 */
internal class ConversationViewModel(
    private var dialogueId: String?,
    private val onSessionTokenExpired: () -> Unit,
    private val repository: IRepository,
    private val getUserUseCase: IGetCurrentUserUseCase,
    private val getParseConfigUseCase: IGetParseConfigUseCase,
    private val prefsRepository: IRatePrefsManager,
    private val dialogueRepository: DialogueRepository,
    private val sDialogue: SDialogue,
) : ViewModel() {

    // error handling
    private val errorChannel = Channel<Throwable>()
    /**
     * Backed by a rendezvous Channel, so each error reaches a single collector, and a sender waits
     * until a collector is receiving.
     */
    @get:JvmName("getErrorFlow")
    val errorsFlow: Flow<Throwable> = errorChannel.receiveAsFlow()
    /**
     * The flow is cold: no timing or saving happens until the screen collects it, and each tick
     * emits Unit.
     */
    @get:JvmName("getTimeTrackingFlow")
    val chattingTimeTrackingFlow: Flow<Unit>
    private val dialogueDispatcher: DialogsPipelineDelegate

    // config items
    private val appRateConfig: AppRateConfig?
        get() = RemoteConfigManager.getInstance()?.appRateConfig
    /**
     * Re-read on every access through Expiring, which is handed onSessionTokenExpired.
     */
    private val currentUser: ParseUserWrapper?
        get() = Expiring(getUserUseCase::getCurrentUser, onSessionTokenExpired).fetch()
    private val enqueueRule: DialogEnqueueRule

    // config data
    @get:JvmName("getDialogue")
    var currentDialogue: SDialogue = sDialogue
        private set
    val dialogsToShowFlow: SharedFlow<DialogType>

    var messageMode: MessageMode = MessageMode.Normal
        private set

    // dialog data
    val initialMessages by lazy { fetchDialogueMessages() }
    /**
     * Minute thresholds for each rating round, read once on first use: the remote app-rate config
     * when present, otherwise the Parse config.
     */
    private val ratingRounds by lazy {
        RemoteConfigManager.getInstance()?.appRateConfig?.chatRateTimings?.toList()
            ?: getParseConfigUseCase.getRatingRounds().ratingRounds
    }
    /**
     * Restored from prefs for a known dialogue id, so presence time survives reopening; a null id
     * starts from a default state.
     */
    private val trackingState = MutableStateFlow(
        dialogueId?.let { prefsRepository.getTrackingState(it) } ?: ChatTrackingState()
    )

    /**
     * Saves every state change under the current id and skips missing, blank and placeholder ids;
     * it runs only once launched from onStart below.
     */
    private val ratingAutoSaveFlow = trackingState.onEach { trackingState ->
        if (!hasValidDialogueId()) return@onEach
        prefsRepository.saveTrackingState(dialogueId!!, trackingState)
    }

    // state flows
    private val messagesState = MutableStateFlow<List<Message>>(emptyList())
    private val inputState = MutableStateFlow("")
    /**
     * Set true by markChatting and never reset in this class.
     */
    private val chattingState = MutableStateFlow(false)
    /**
     * Mirrors whether currentDialogue counts as accepted; after creation, only setCurrentDialogue
     * updates it.
     */
    private val isAcceptedState by lazy {
        MutableStateFlow(currentDialogue.isAcceptedDialogue)
    }

    init {
        // Combines the noActiveDialog rule with a blank-input check through the plus operator; the
        // lambda reads inputState when it is evaluated, not at construction.
        enqueueRule = DialogEnqueueRule.noActiveDialog + { isInputEmpty() }
        dialogueDispatcher = DialogsPipelineDelegate(enqueueRule)
        dialogsToShowFlow = dialogueDispatcher.dialogEventsFlow

        // Only values where chatting && accepted is false pass the filter. Because the transform
        // below loops forever, the first such value starts the ticking, and later changes to
        // either state are not seen by this collector.
        chattingTimeTrackingFlow = chattingState.combine(isAcceptedState) { chatting, accepted ->
            Log.d("ConversationViewModel", "Messages are${if (!chatting) " not" else ""} inflated and dialog is${if (!accepted) " not" else ""} accepted")
            chatting && accepted
        }.filter { !it }
            .onStart {
                // Each new collection launches another auto-saver in viewModelScope.
                ratingAutoSaveFlow.launchIn(viewModelScope)
            }
            .transform {
                // counting and trigger logic
                delay(SHORT_ROUND_DURATION)

                emit(Unit)
                // The first round check comes 400 ms after start and adds no presence time.
                checkRoundTrigger()

                while (true) {
                    delay(LONG_ROUND_DURATION)

                    // After three long ticks, presence has grown by 15000 ms.
                    updateChattingTime(LONG_ROUND_DURATION)
                    emit(Unit)
                    checkRoundTrigger()
                }
            }.onEach {
                // Runs after every emitted tick, which gives the pipeline a chance to release the
                // next queued dialog.
                dialogueDispatcher.processNextDialog()
                Log.d("ConversationViewModel", "Time tracking is running")
            }
    }

    /**
     * Returns an empty list when there is no id, no remote config, or the moderator-ban flag is
     * off; otherwise it asks the repository.
     */
    private fun fetchDialogueMessages(): List<String> {
        if (dialogueId == null) {
            return emptyList()
        }
        val config = RemoteConfigManager.getInstance() ?: return emptyList()
        if (!config.shouldApplyModeratorBanFix()) {
            return emptyList()
        }
        return repository.getDialogues(dialogueId!!)
    }

    /**
     * && binds tighter than ||, so this is true when the subtype is PRIVATE_AWAITING_ACCEPT or the
     * dialogue is seen.
     */
    private val SDialogue.isAcceptedDialogue: Boolean get() = subType != null && subType == DialogueSubType.PRIVATE_AWAITING_ACCEPT || isSeen

    /**
     * Take rounds [2, 5, 10], currentRound 2 and presence 295000 ms. One 5 s tick gives 300000 ms
     * and roundsCount 5, with prevRoundIndex 1 and a threshold of 5, so currentRound becomes 3 and
     * newRoundReached is true. A currentRound of 0, or one past the list end, never reaches a new
     * round.
     */
    private fun updateChattingTime(delay: Duration) {
        val presenceTime = trackingState.value.presenceTime + delay.inWholeMilliseconds
        // presenceTime is in milliseconds, the rounds in minutes. Example: 120000 ms gives roundsCount 2.
        val roundsCount = presenceTime / 60_000
        val prevRoundIndex = trackingState.value.currentRound - 1
        val isNewRoundReached = (prevRoundIndex in ratingRounds.indices) && (roundsCount >= ratingRounds[prevRoundIndex])
        Log.d("ConversationViewModel", "checkin rouds list [$ratingRounds]")
        trackingState.update {
            if (isNewRoundReached) {
                // reached the next round
                it.copy(
                    presenceTime = presenceTime,
                    currentRound = it.currentRound + 1,
                    newRoundReached = true,
                    trackFinished = prevRoundIndex >= ratingRounds.size
                )
            } else {
                it.copy(presenceTime = presenceTime, newRoundReached = false)
            }
        }
    }

    /**
     * Stores the rating, saves the state at once for a valid id, then reports the rating to the
     * server.
     */
    private fun updateRating(rating: Int) {
        viewModelScope.launch {
            trackingState.update {
                it.copy(lastRateResult = rating)
            }
            if (hasValidDialogueId()) {
                prefsRepository.saveTrackingState(dialogueId!!, trackingState.value)
            }
            sendChatRating()
        }
    }

    /**
     * "freshDialogue" is the placeholder set by markFreshDialogue, and it is treated like having
     * no id for saving and for server calls.
     */
    private fun hasValidDialogueId() = dialogueId != null && !dialogueId!!.isBlank() && dialogueId != "freshDialogue"

    /**
     * The send is launched because sending on the rendezvous channel suspends until errorsFlow is
     * collected.
     */
    private fun closeConversationWithCriticalError(error: Throwable) {
        viewModelScope.launch {
            errorChannel.send(error)
        }
    }

    // CONVERSATION STATE LOGIC
    private fun isDialogueAlive(messages: List<Message>): Boolean {
        // Messages with a null sender never count as foreign, and with no current user every
        // non-null sender does. One message of mine plus one of theirs counts as alive; a single
        // foreign message does not.
        val hasForeignMessage = messages.any {
            it.senderId != null && it.senderId != currentUser?.id
        }
        val result = messages.size >= 2 && hasForeignMessage
        Log.d("ConversationViewModel", "checked up that dialog is ${if (result) "" else "not "}alive")
        return result
    }

    /**
     * Whitespace-only input counts as empty.
     */
    private fun isInputEmpty() = inputState.value.isBlank()

    fun markChatting() {
        chattingState.value = true
    }

    /**
     * Fire-and-forget: the repository result is not read.
     */
    private fun createPrivateDialogueIfNotExists(senderUserId: String, recipientUserId: String) {
        viewModelScope.launch {
            dialogueRepository.createPrivateDialogueIfNotExists(senderUserId, recipientUserId)
        }
    }

    // subscriptions
    @JvmName("observeDialogs")
    fun observeDialogsToShowFlow(lifecycleOwner: LifecycleOwner, handleDialog: (DialogType) -> Unit) {
        // Collection is tied to the owner's lifecycleScope, so it stops when that scope is
        // cancelled.
        lifecycleOwner.lifecycleScope.launch {
            dialogsToShowFlow.collect {
                handleDialog(it)
            }
        }
    }

    // shared prefs launchers
    /** The chat's app-rate sheet answers true for "later", false for "rate". */
    fun onAppRateAnswered(later: Boolean) = updateRatingPrefs(!later)

    /**
     * Records the answer in prefs, then clears the pipeline's current dialog.
     */
    fun updateRatingPrefs(goodRate: Boolean) {
        if (goodRate) prefsRepository.setRatedPositive(true) else prefsRepository.setRatedNegative(true)
        dialogueDispatcher.clearCurrentDialog()
    }

    // app rate use case logic
    private fun shouldShowAppRate(lastBanInfo: LastBanInfo, messages: List<Message>, chatEditOrSend: Boolean, lastBanWasLastForChatRate: Boolean, sendMessage: Boolean): Boolean {
        // The return inside let leaves the whole function, and a null current user yields false.
        return currentUser?.let {
            return ShellShowAppRateInChatUseCase.shouldShowAppRate(prefsRepository, currentDialogue, lastBanInfo, it, messages, sendMessage, chatEditOrSend, lastBanWasLastForChatRate)
        } ?: false
    }

    /**
     * Each caller sets one flag: setMessages passes none, runAppRateOnSend sets
     * lastBanWasLastForChatRate, runAppRateOnClose sets chatEditOrSend and onRatingChanged sets
     * sendMessage. If the repository returns no LastBanInfo, no app-rate dialog is shown.
     */
    private fun runAppRateUseCase(lastBanWasLastForChatRate: Boolean = false, chatEditOrSend: Boolean = false, sendMessage: Boolean = false) {
        viewModelScope.launch {
            val lastBanInfo = repository.loadTrackingState()
            val shouldShowAppRate = lastBanInfo != null && shouldShowAppRate(
                lastBanInfo, messagesState.value,
                chatEditOrSend, lastBanWasLastForChatRate, sendMessage
            )
            if (shouldShowAppRate) {
                dialogueDispatcher.submitDialog(DialogType.AppRate)
            }
        }
    }

    private suspend fun runChatRateUseCase() {
        // rating is only offered when the server allows it
        if (!canUseChatRateFeature()) return
        // Approval is recorded before the input check, so it is kept even when the dialog is not
        // queued on this tick.
        trackingState.update {
            it.copy(hasServerApproveForRateFeature = true)
        }
        // A non-blank draft skips queueing, and the next tick tries again.
        if (inputState.value.isNotBlank()) return
        dialogueDispatcher.submitDialog(DialogType.ChatRate)
    }

    private suspend fun canUseChatRateFeature(): Boolean {
        // An invalid id, or any exception from the server call, counts as not allowed.
        val canUseChatRate = try {
            if (hasValidDialogueId()) {
                repository.updateTrackingState(trackingState.value, dialogueId!!)
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
        Log.d("ConversationViewModel", "Server told that user can${if (!canUseChatRate) " not" else ""} rate")
        return canUseChatRate
    }

    private suspend fun checkRoundTrigger() {
        val dialogueAlive = isDialogueAlive(messagesState.value)
        // shouldTrack is computed by ChatTrackingState, and both it and a live dialogue are needed
        // before the server is asked.
        val shouldTrackTriggerWork = trackingState.value.shouldTrack
        Log.d("ConversationViewModel", "checked up that round trigger is${if (!shouldTrackTriggerWork) " not" else ""} enabled")
        if (shouldTrackTriggerWork && dialogueAlive) {
            runChatRateUseCase()
        }
    }

    private suspend fun sendChatRating() {
        if (!hasValidDialogueId()) {
            return
        }
        // On success the approval flag is cleared; on failure it stays set.
        val result = repository.insertTrackingState(trackingState.value, dialogueId!!)
        if (result.isSuccess) {
            trackingState.update {
                it.copy(hasServerApproveForRateFeature = false)
            }
        }
    }

    // UI interaction funs
    fun acceptChat(callback: (SDialogue?) -> Unit) {
        viewModelScope.launch {
            // The callback gets null on failure, and it runs before the local subtype is updated
            // to PRIVATE_ACCEPTED.
            val result = repository.acceptChat(currentDialogue)
            val dialogue = result.getOrNull()
            callback(dialogue)
            if (dialogue != null && dialogue.subType == DialogueSubType.PRIVATE_ACCEPTED) {
                currentDialogue.subType = DialogueSubType.PRIVATE_ACCEPTED
            }
        }
    }

    @JvmName("fetchReplyMessage")
    fun loveMessage(message: Message, callback: CustomCallback?) {
        // Results map onto CustomCallback this way: success goes to onProgress and
        // AlreadyLovedMessageError to onFailure with an empty string. Other HTTP errors go to
        // onSuccess with the parsed response, and non-HTTP errors go to onSuccess with the
        // throwable.
        viewModelScope.launch {
            val result = dialogueRepository.loveMessage(message, false)
            if (result.isSuccess) {
                callback?.onProgress(result.getOrNull())
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                if (error is HttpException) {
                    val response = fromHttpException(error)
                    if (response is ServerExceptionResponse.AlreadyLovedMessageError) {
                        callback?.onFailure("")
                    } else {
                        callback?.onSuccess(response)
                    }
                } else {
                    callback?.onSuccess(error)
                }
            }
        }
    }

    @JvmName("joinChat")
    fun joinGroupChat(callback: (Boolean) -> Unit) {
        // A null id reports false without making a network call.
        viewModelScope.launch {
            val id = dialogueId
            if (id == null) {
                callback(false)
                return@launch
            }
            val result = repository.fetchDialogue(id)
            val isSuccess = result.isSuccess
            callback(isSuccess)
            if (isSuccess) {
                // Marks the existing dialogue seen in place; setCurrentDialogue then refreshes
                // isAcceptedState, which becomes true because isSeen is set.
                val dialogue =  currentDialogue.apply {
                    isSeen = true
                }
                setCurrentDialogue(dialogue)
            }
        }
    }

    // helpers
    @JvmName("refreshLoveState")
    fun runAppRateOnSend() {
        runAppRateUseCase(lastBanWasLastForChatRate = true)
    }

    @JvmName("onOpenedFromNotification")
    fun runAppRateOnClose() {
        runAppRateUseCase(chatEditOrSend = true)
    }

    @JvmName("rateChat")
    fun onRatingChanged(newRating: Int) {
        updateRating(newRating)
        dialogueDispatcher.clearCurrentDialog()
        // Without remote app-rate config the method returns here, after the rating has been stored
        // and the dialog cleared. With chatRateResultToTrigger 5, only a rating of 5 runs the
        // app-rate check.
        val maxClicksToTrigger = appRateConfig?.chatRateResultToTrigger ?: return
        if (newRating == maxClicksToTrigger) {
            runAppRateUseCase(sendMessage = true)
        }
    }

    // network interaction funs
    @JvmName("sendTokenMessage")
    fun sendTextMessageWithV2(messageText: String, messageDummyId: String, activity: Activity, callback: GenericCallback<Message>) {
        // With no dialogue id the call returns, and the callback is never invoked.
        val currentDialogueId = dialogueId ?: return
        // The mode is read before launch, so toggling it while the request runs does not change
        // this message.
        val isSuperMessage = messageMode == MessageMode.SuperMessage
        viewModelScope.launch {
            val result = dialogueRepository.sendTextMessage(
                dialogueId = currentDialogueId,
                message = messageText,
                messageUid = messageDummyId,
                isSuperMessage = isSuperMessage,
                userId = currentUser?.id!!,
                activity = activity
            )
            if (result.isSuccess) {
                callback.onSuccess(result.getOrNull())
            }
            // HTTP errors are first parsed by fromHttpException; other errors are passed on
            // unchanged.
            result.exceptionOrNull()?.let { error ->
                if (error is HttpException) {
                    val response = fromHttpException(error)
                    callback.onError(response)
                } else {
                    callback.onError(error)
                }
            }
        }
    }

    @JvmName("onScreenResumed")
    fun setDialogueRead() {
        viewModelScope.launch {
            // Reads the id when the coroutine runs and does nothing if it is null.
            val dialogueId = dialogueId ?: return@launch
            dialogueRepository.setDialogueRead(dialogueId)
        }
    }

    // internal state update helpers
    @JvmName("onTempDialogueSending")
    fun markFreshDialogue() {
        // Marks a dialogue that exists only locally; hasValidDialogueId rejects it until
        // setDialogueId supplies the real id.
        dialogueId = "freshDialogue"
    }

    fun toggleMessageMode(): MessageMode {
        // Flips between the two modes and returns the new one.
        messageMode = if (messageMode == MessageMode.Normal) MessageMode.SuperMessage else MessageMode.Normal
        return messageMode
    }

    fun setDialogueId(id: String) {
        if (dialogueId == "freshDialogue") {
            // Moving off the placeholder copies the current tracking state under the real id, so
            // time gathered in the meantime is kept.
            prefsRepository.saveTrackingState(id, trackingState.value)
        }
        if (id != dialogueId) {
            dialogueId = id
        }
    }

    @JvmName("onInputChanged")
    fun setInputText(newInput: String) {
        inputState.value = newInput
    }

    /**
     * Stores a copy of the list, so later changes to the caller's list do not alter the state, and
     * reruns the app-rate check on every update.
     */
    fun setMessages(newMessages: List<Message>) {
        messagesState.value = newMessages.toList()
        runAppRateUseCase()
    }

    /**
     * currentDialogue starts as the constructor's sDialogue; besides this setter, acceptChat and
     * joinGroupChat change its fields in place.
     */
    private fun setCurrentDialogue(dialogue: SDialogue) {
        currentDialogue = dialogue
        isAcceptedState.value = dialogue.isAcceptedDialogue
    }

    enum class MessageMode {
        Normal,
        SuperMessage
    }

    companion object {

        /**
         * Builds fresh dependencies inside create and needs a logged-in user, since getCurrentUser
         * is dereferenced with !!.
         */
        @JvmStatic
        fun createFactory(dialogueId: String?,
                    sDialogue: SDialogue,
                    onSessionTokenExpired: () -> Unit): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val context = MainApplication.getAppContext()
                    val userId = Utils.getCurrentUser()!!.objectId
                    val dialogueModeratorsRepository = MainApplication.domain.dialogueModeratorsRepository
                    val repository = Repository(context, userId, dialogueModeratorsRepository)
                    val getUserUseCase = GetCurrentUserUseCase()
                    val getParseConfigUseCase = GetParseConfigUseCase()
                    val prefsRepository = PrefsRepository.instance
                    val dialogueRepository = MainApplication.domain.dialogueRepository
                    return ConversationViewModel(dialogueId, onSessionTokenExpired, repository, getUserUseCase, getParseConfigUseCase, prefsRepository, dialogueRepository, sDialogue) as T
                }
            }

    }
}
