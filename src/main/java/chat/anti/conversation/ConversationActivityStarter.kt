/*
 * Opens the conversation screen only after its dialogue has loaded. onCreate shows a starter
 * layout and, on first creation only, calls startConversationActivity. That method copies the
 * incoming extras onto a new intent and fetches an SDialogue from Repository on an IO coroutine,
 * using the dialogueId, guestId, founderId, recipientNumber and fromcontact extras. It then stores
 * the result as the "sdialogue" extra and starts the target activity.
 */
package chat.anti.conversation

import android.content.Intent
import android.os.Bundle
import chat.anti.MainApplication
import chat.anti.activities.BaseDesignActivity
import chat.anti.objects.SDialogue
import chat.anti.conversation.domain.Repository
import com.antiland.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConversationActivityStarter : BaseDesignActivity() {
    private val abTestRepository = MainApplication.domain.serverAbTestRepository

    fun startConversationActivity(intentData: Intent) {
        // Both outcomes of the A/B check select ConversationActivityOldUI.
        val intent = when (abTestRepository.isEnabled()) {
            true -> Intent(this, ConversationActivityOldUI::class.java)
            false -> Intent(this, ConversationActivityOldUI::class.java)
        }

        val conversationRepository = Repository(
            applicationContext,
            "",
            MainApplication.domain.dialogueModeratorsRepository
        )

        // Missing extras become an empty Bundle, so the lookups below read null or false instead
        // of failing.
        intent.putExtras(intentData.extras ?: Bundle())

        CoroutineScope(Dispatchers.IO).launch {
            val dialogue = conversationRepository.getConversationObjectSuspend(
                intent.getStringExtra("dialogueId"),
                intent.getStringExtra("guestId"),
                intent.getStringExtra("founderId"),
                intent.getStringExtra("recipientNumber"),
                intent.getBooleanExtra("fromcontact", false)
            )

            // A failed load still opens the conversation, but it carries SDialogue.empty instead
            // of a loaded dialogue.
            intent.putExtra("sdialogue", when(dialogue.isFailure) {
                true -> SDialogue.Companion.empty
                false -> dialogue.getOrNull()
            })

            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_conversation_starter)

        // This runs only on the first onCreate, so a recreated starter does not load and launch again.
        if (savedInstanceState == null) {
            startConversationActivity(intent)
        }
    }
}
