/*
 * Turns incoming chat pushes into Android notifications after a chain of checks.
 * processNotification runs pin, daily-count, block-list and already-notified checks on a
 * background coroutine and passes the result to showNotification. showNotification rewrites
 * special message markers, keeps a per-dialogue inbox history in the local database, builds the
 * notification and decides visibility from the current screen, registration state and word filter.
 * showFilteredNotification then posts it, throttling non-private dialogues through the shared
 * notified-dialogue list in Utils; a main-thread timer removes each dialogue from that list 20
 * seconds after its first post. initNotifications asks for the runtime permission that posting
 * needs on Android 13 and later.
 */
package chat.anti.helpers

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import chat.anti.InitializeHelper
import chat.anti.activities.MainSliderActivity
import chat.anti.objects.Message
import chat.anti.objects.NotificationObject
import chat.anti.objects.SDialogue
import chat.anti.repositories.PrefsRepository
import com.antiland.R
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Check if user has notification permission
 */
fun hasNotificationPermission(context: Context): Boolean {
    // Only reads the current grant state and never prompts the user.
    return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}

/**
 * Request notification permission (Android 13+)
 */
fun initNotifications(activity: Activity) {
    if (hasNotificationPermission(activity)) {
        return
    }
    
    // SDK_INT above S_V2 (API 32) means API 33 or later, where POST_NOTIFICATIONS is a runtime
    // permission; older devices skip the request. The activity gets 1001 back as the request code
    // in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            1001
        )
    }
}

/**
 * Process notification with all checks
 */
fun processNotification(
    context: Context,
    dialogueId: String?,
    message: String?,
    title: String?,
    avatarId: Int,
    hideOnCurrentChat: Boolean,
    forceShow: Boolean,
    isPrivate: Boolean,
    isFriendRequest: Boolean = false
) {
    // The function returns at once and all work, including database reads, runs on an IO
    // coroutine. Any exception is only printed, so a failure means no notification.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            var shouldShow = true
            var pinnedDialogue = 0
            var isUserWithMessages = false
            
            // Check pin status
            val dbHelper = DBHelper.getInstance(context)
            // Only the first dialogue returned for this id is used for the pin state and the
            // member lookup below.
            val dialogues = dbHelper.getDialoguesById(dialogueId, null) as List<SDialogue>?
            
            if (!dialogues.isNullOrEmpty()) {
                // Pinned dialogues skip the daily cap and the already-notified check below; a
                // dialogue missing from the database counts as unpinned.
                pinnedDialogue = if (dialogues[0].isPinned) 1 else 0
                
                // Daily counter for non-pinned dialogues
                if (pinnedDialogue == 0) {
                    val prefsRepository = PrefsRepository.getInstance()
                    val lastTime = prefsRepository.getLastChatNotification()
                    val now = Date().time
                    
                    // Counts as zero once 24 hours have passed
                    val countChat = if (now - lastTime > 60 * 60 * 24 * 1000) 0 else prefsRepository.dialogueNotifications
                    
                    // Once 9999 are counted inside the window, later ones are refused here and
                    // neither the counter nor the timestamp changes.
                    if (countChat >= 9999) {
                        shouldShow = false
                    } else {
                        // Increment counter
                        prefsRepository.dialogueNotifications = countChat + 1
                        prefsRepository.setLastChatNotification(now)
                    }
                }
            }
            
            // Check if already notified (anti-spam)
            if (pinnedDialogue == 0) {
                // Each check below sets shouldShow outright, so the last check that applies
                // decides. Here an unpinned dialogue is shown only if it is absent from the list
                // that showFilteredNotification fills.
                shouldShow = !Utils.getNotifiedDialogues().contains(dialogueId)
            }
            
            // These dialogues always show
            if (dialogueId == "hr24to7d" || dialogueId == "d7andmore") {
                // These two fixed ids pass whatever the earlier checks decided, though the checks
                // in showNotification can still hide them.
                shouldShow = true
            }
            
            // Hide messages starting with "±>" from users in the blocked list
            val currentUser = Utils.getCurrentUser()
            // Needs both a stored dialogue and a signed-in user; otherwise the block-list check is
            // skipped entirely.
            if (!dialogues.isNullOrEmpty() && currentUser != null) {
                val currentObjectId = currentUser.objectId
                val dialogue = dialogues[0]
                val member1 = dialogue.founderId
                val member2 = dialogue.guestId
                
                if (member1 != null) {
                    // The other member is whichever of founder and guest is not the current user;
                    // a null founderId skips the check.
                    val user = if (member1 == currentObjectId) member2 else member1
                    val blockedUsers = Utils.blockedUsers
                    
                    if (blockedUsers != null && blockedUsers.contains(user)) {
                        // For blocked users only messages with this prefix are hidden; any other
                        // text from them still passes.
                        if (message != null && message.startsWith("±>")) {
                            shouldShow = false
                        }
                    }
                }
            }
            
            // Check user messages
            val currentUserForMessages = Utils.getCurrentUser()
            if (pinnedDialogue == 1 && currentUserForMessages != null) {
                val messages = dbHelper.getMessages(dialogueId, 50) as List<Message>?
                val objectId = currentUserForMessages.objectId
                
                hasUserMessages(messages!!, objectId)
                val messageCount = messages.size
                
                // For pinned dialogues this is true when the dialogue is already in the notified
                // list, and showNotification then leaves out the custom sound and vibration.
                isUserWithMessages = Utils.getNotifiedDialogues().contains(dialogueId)
            }
            
            // Show notification
            if (shouldShow) {
                logWithTag("processNotification: show", "push_logging")
                // Passes no notification name and no badge, and leaves the word filter on;
                // showNotification still runs its own visibility checks.
                showNotification(
                    context, title, message, dialogueId, avatarId, pinnedDialogue,
                    null, false, isUserWithMessages, hideOnCurrentChat, forceShow, isPrivate, false, isFriendRequest
                )
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Show notification with the default length check
 */
fun showPresenceNotification(
    context: Context,
    title: String?,
    message: String?,
    dialogueId: String?,
    avatarId: Int,
    pinnedDialogue: Int,
    notificationName: String?,
    showBadge: Boolean,
    isUserWithMessages: Boolean,
    hideOnCurrentChat: Boolean,
    forceShow: Boolean,
    isPrivate: Boolean,
    isFriendRequest: Boolean
) {
    // Leaves skipLengthCheck at its default of false, so the word filter in showNotification
    // applies.
    showNotification(
        context, title, message, dialogueId, avatarId, pinnedDialogue,
        notificationName, showBadge, isUserWithMessages, hideOnCurrentChat, forceShow, isPrivate,
        isFriendRequest = isFriendRequest
    )
}

/**
 * Main notification display logic
 */
fun showNotification(
    context: Context,
    titleParam: String?,
    messageParam: String?,
    dialogueParam: String?,
    avatarId: Int,
    pinnedDialogue: Int,
    notificationName: String?,
    showBadge: Boolean,
    isUserWithMessages: Boolean,
    hideOnCurrentChat: Boolean,
    forceShow: Boolean,
    isPrivate: Boolean,
    skipLengthCheck: Boolean = false,
    isFriendRequest: Boolean
) {
    // Runs on its own IO coroutine, so callers return at once. Any Throwable not caught below is
    // printed and ends the call without posting.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            var shouldShow = true
        // Extract and clean parameters
        val title = titleParam.orEmpty().trim()
        var message = messageParam.orEmpty().trim()
        val dialogueId = dialogueParam.orEmpty().trim()
        
        // Clean message
        if (message.contains("[sEcr3T]")) {
            message = context.getString(R.string.ENCRYPTED_MESSAGE)
        } else if (message == "[photo]") {
            message = "New Photo"
        } else if (message == "[video]") {
            message = "New Video"
        } else if (message.contains("[sticker=")) {
            message = "New Sticker"
        }
        
        // Create pending intent
        val notificationIntent = Intent(null, dialogueId.toUri(), context, MainSliderActivity::class.java).apply {
            putExtra("from_notification", true)
            putExtra("isFriendRequest", isFriendRequest)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        
        val pendingIntent = createPendingActivity(
            context, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Get notification manager
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Create notification channel (Android O+)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creates one high-importance channel per dialogue, using the raw dialogue id as
                // its id and the title as its visible name. The O+ builder below must use the same
                // id.
                val channel = NotificationChannel(
                    dialogueParam.orEmpty(), titleParam.orEmpty(), NotificationManager.IMPORTANCE_HIGH
                )
                notificationManager.createNotificationChannel(channel)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Messages shown as "*****" get no notification
        if (message == "*****") {
            // This return comes after the channel is created but before anything is saved or
            // posted.
            return@launch
        }
        
        // Load bitmap
        var largeIcon: Bitmap? = null
        
        // Large icon by avatar id
        if (avatarId == 0) {
            try {
                largeIcon = BitmapFactory.decodeResource(context.resources, R.raw.logo_small)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        } else if (avatarId > 0) {
            try {
                largeIcon = getAvatar(avatarId, null, context, 0.25f, 1, null)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        } else if (avatarId == -1) {
            largeIcon = BitmapFactory.decodeResource(context.resources, R.raw.heart)
        }
        
        // Override with notification name if provided
        if (notificationName != null) {
            // Any non-null name replaces whatever avatar was chosen above with the app logo.
            try {
                largeIcon = BitmapFactory.decodeResource(context.resources, R.raw.logo_small)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }
        
        val smallIcon = R.raw.logo_white
        
        // Get app state
        val isActivityVisible = Utils.screenVisible
        val currentScreen = Utils.currentScreen ?: "login"
        val currentDialogueId = Utils.openDialogueId
        // Defaults to a hash of the dialogue id. The loop below overwrites it with the stored id
        // of each saved notification, so a dialogue keeps reusing one notification slot and
        // updates it.
        var notificationId = hashTextToInt(dialogueId)
        
        // Build inbox style notification
        val inboxStyle = NotificationCompat.InboxStyle()
        inboxStyle.setBigContentTitle(title)
        
        val dbHelper = DBHelper.getInstance(context)
        val notifications = dbHelper.getNotifications(dialogueId) as List<NotificationObject>
        
        var lineCount = 0
        var extraLines = 0
        
        for (notification in notifications) {
            val lineText = notification.body
            notificationId = notification.notificationId
            
            // Only the first five stored bodies become inbox lines; the rest are counted for the
            // summary.
            if (lineCount < 5) {
                inboxStyle.addLine(lineText)
            } else {
                extraLines++
            }
            lineCount++
        }
        
        // Check for duplicate
        var shouldAddToInbox = true
        // A stored entry with the same title, message and dialogue marks this as a repeat: it is
        // not saved and is hidden, unless the empty-id or forceShow rules below turn it back on.
        for (notification in notifications) {
            if (message == notification.message &&
                title == notification.title &&
                dialogueId == notification.dialogueId) {
                shouldAddToInbox = false
                shouldShow = false
            }
        }
        
        val newNotification = NotificationObject(
            title,
            message,
            dialogueId,
            notificationId,
            Date().time
        )
        
        if (shouldAddToInbox) {
            dbHelper.saveNotification(newNotification)
        }
        
        // The new message becomes a line only when nothing was cut. With 7 stored entries there
        // are 5 lines plus "+2 more" and no new line; with 3 stored there are 3 lines plus the new
        // message.
        if (extraLines != 0) {
            inboxStyle.setSummaryText("+$extraLines more")
        } else {
            inboxStyle.addLine(message)
        }
        
        // Build notification
        val finalNotification: Notification
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = NotificationCompat.Builder(context, dialogueParam.orEmpty())
            
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }
            
            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon)
            }
            
            builder.setContentTitle(title)
            builder.setContentText(message)
            builder.setAutoCancel(true)
            builder.setGroup(dialogueId)
            builder.setStyle(inboxStyle)
            
            // Custom sound and default vibration are set only when isUserWithMessages is false.
            if (!isUserWithMessages) {
                builder.setSound("android.resource://${context.packageName}/${R.raw.serious_strike}".toUri())
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            }
            
            builder.setContentIntent(pendingIntent)
            
            val deleteIntent = Intent(context, NotificationDeleteListener::class.java)
            deleteIntent.putExtra("dialogue", dialogueId)
            // Using the notification id as action and request code keeps the delete intents of
            // different notifications distinct.
            deleteIntent.setAction(notificationId.toString())
            
            val deletePendingIntent = createPendingActivity(
                context, notificationId, deleteIntent, 0
            )
            builder.setDeleteIntent(deletePendingIntent)
            
            finalNotification = builder.build()
        } else {
            // The pre-O builder has no channel, so high priority is set here instead of through
            // channel importance.
            val builder = NotificationCompat.Builder(context)
            
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }
            
            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon)
            }
            
            builder.setContentTitle(title)
            builder.setContentText(message)
            builder.setAutoCancel(true)
            builder.setGroup(dialogueId)
            builder.setStyle(inboxStyle)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            
            if (!isUserWithMessages) {
                builder.setSound("android.resource://${context.packageName}/${R.raw.serious_strike}".toUri())
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            }
            
            builder.setContentIntent(pendingIntent)
            
            val deleteIntent = Intent(context, NotificationDeleteListener::class.java)
            deleteIntent.putExtra("dialogue", dialogueId)
            deleteIntent.setAction(notificationId.toString())
            
            val deletePendingIntent = createPendingActivity(
                context, notificationId, deleteIntent, 0
            )
            builder.setDeleteIntent(deletePendingIntent)
            
            finalNotification = builder.build()
        }
        
        // Load the dialogue after a second if it is not stored locally
        if (dialogueId != "") {
            try {
                // Detached coroutine: after one second it fetches the dialogue if it is still
                // missing from the database. The surrounding try covers only the launch, not the
                // fetch.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(1000)
                    val dialogues = dbHelper.getDialoguesById(dialogueId, null)
                    if (dialogues.isNullOrEmpty()) {
                        Utils.fetchDialogue(dialogueId, context, true, null)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Decide if should show
        if (isActivityVisible && hideOnCurrentChat) {
            shouldShow = false
        }
        
        val isRegistered = PrefsRepository.getInstance().isRegistrationComplete()
        
        if (isActivityVisible) {
            // Hidden only when the app is visible, on the chat screen, with this very dialogue
            // open.
            if (currentScreen == "chat" && currentDialogueId != null) {
                if (currentDialogueId == dialogueId) {
                    shouldShow = false
                }
            }
        }
        
        // A null screen was mapped to "login" above, so an unknown screen state also suppresses
        // the notification.
        if (currentScreen == "login" ||
            currentScreen.startsWith("register") ||
            currentScreen == "pass_recover") {
            shouldShow = false
        }
        
        if (!isRegistered) {
            shouldShow = false
        }
        
        // Suppressed only when both flags are false; either one being true lets it through.
        if (!InitializeHelper.initialized && !InitializeHelper.enabled) {
            shouldShow = false
        }
        
        if (dialogueId == "") {
            shouldShow = true
        }
        
        if (forceShow) {
            shouldShow = true
        }
        
        // Content filtering
        val filterEnabled = Utils.isFilterEnabled()
        
        if (!skipLengthCheck && filterEnabled) {
            val filteredTitle = Utils.removeFilteredWords(title)
            // A filtered text shorter than the original means words were removed. For example, a
            // title that loses a filtered word to removeFilteredWords is shorter than before,
            // which hides the notification.
            if (title.length > filteredTitle.length) {
                shouldShow = false
            }
            
            val filteredMessage = Utils.removeFilteredWords(message)
            if (message.length > filteredMessage.length) {
                shouldShow = false
            }
        }
        
            // Show notification
            if (shouldShow) {
                // The untrimmed dialogueParam goes to the anti-spam step, so the notified list
                // holds the raw id.
                showFilteredNotification(dialogueParam, notificationId, finalNotification, notificationManager, isPrivate)
            }
            
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

/**
 * Show notification with anti-spam filtering
 * This implements the notification spam prevention logic
 */
fun showFilteredNotification(
    dialogueId: String?,
    notificationId: Int,
    notification: Notification?,
    notificationManager: NotificationManager,
    isPrivate: Boolean
) {
    // Spam filter enable flag
    val spamFilterEnabled = PrefsRepository.getInstance().enableNotificationSpamFilter
    
    logWithTag("received notification, spam filte renabled $spamFilterEnabled", "push_logging_antispam")
    
    // Apply anti-spam logic only if enabled and not private
    if (!isPrivate && spamFilterEnabled) {
        val notificationList = Utils.getNotifiedDialogues()
        
        // Worked example: messages from one dialogue at 0 s, 5 s and 19 s show only the first and
        // start its timer, and one at 21 s posts again. Unpinned dialogues on the list are already
        // dropped by processNotification.
        if (notificationList.contains(dialogueId)) {
            // Already notified this dialogue, skip
            logWithTag("notification list contains $dialogueId, not showing", "push_logging_antispam")
        } else {
            // First notification for this dialogue
            logWithTag("showing notification from $dialogueId and adding to notification list", "push_logging_antispam")
            
            // Add to notification list
            Utils.addNotifiedDialogue(dialogueId)
            
            // Show notification
            notificationManager.notify(notificationId, notification)
            
            // Schedule clearing after 20 seconds
            scheduleNotificationClear(dialogueId)
        }
    } else {
        // Show notification immediately (private or spam filter disabled)
        logWithTag("showing private notification from dialogue $dialogueId", "push_logging_antispam")
        notificationManager.notify(notificationId, notification)
    }
}


/**
 * Schedule notification list clearing after 20 seconds
 * This prevents notification spam for the same dialogue
 */
private fun scheduleNotificationClear(dialogueId: String?) {
    val clearRunnable = Runnable {
        clearNotificationsForDialogue(dialogueId)
    }
    
    // A Handler on the main looper works from IO coroutine threads, which have no looper of their
    // own; 20000 ms is 20 seconds.
    Handler(Looper.getMainLooper()).postDelayed(clearRunnable, 20000)
    logWithTag("started delete timer for dialogue $dialogueId", "push_logging_antispam")
}

/**
 * Clear notifications for specific dialogue from list
 */
private fun clearNotificationsForDialogue(dialogueId: String?) {
    logWithTag("delete timer finishes, clearing notifications for dialogue $dialogueId", "push_logging_antispam")
    // Removes only this dialogue's id; other dialogues keep their own entries and timers.
    Utils.clearNotifiedDialogue(dialogueId)
}
