/*
 * Background step that builds the display list for a conversation and hands it to
 * MessageListUpdater on the UI thread. In private chats with the "only_allowed_photos" preference
 * on, it first fetches the current user's allowed photos. It then gathers the members and admins
 * for the current user and passes them, together with the raw messages and the activity's chat
 * state, to ChatHelper.buildMessageList. The scrollToBottom flag is carried through to the
 * updater.
 */
package chat.anti.activities;

import chat.anti.helpers.ChatHelper;
import chat.anti.helpers.ConversationMembers;

import com.parse.ParseUser;

import java.util.List;

final class ConversationActivity$MessageLoader
        implements Runnable {
    final chat.anti.conversation.ConversationActivityOldUI activity;
    final List messages;
    final boolean scrollToBottom;

    ConversationActivity$MessageLoader(chat.anti.conversation.ConversationActivityOldUI conversationActivity, List list, boolean bl) {
        this.activity = conversationActivity;
        this.messages = list;
        this.scrollToBottom = bl;
    }

    public void run() {
        chat.anti.conversation.ConversationActivityOldUI conversationActivity = this.activity;
        List list = null;
        // list stays null when the photo filter is off, and the updater passes that null to the
        // adapter.
        if (conversationActivity.privateFlag == 1 && conversationActivity.currentUser != null && conversationActivity.prefs.getBoolean("only_allowed_photos", false)) {
            List list2 = this.activity.dataStore.getAllowedPhotos(this.activity.currentUser.getObjectId());
            list = list2;
        }
        // Without a current user nothing is built or posted, so the list view is not updated and a
        // pending refresh is not stopped.
        if (this.activity.currentUser == null) {
            return;
        }

        List moderators = ConversationMembers.getMembers(this.activity.currentUser.getObjectId(), this.activity);
        List admins = ConversationMembers.getAdmins(this.activity.currentUser.getObjectId(), this.activity);

        ParseUser user = this.activity.currentUser;
        List l = ChatHelper.buildMessageList(
                admins,

                this.messages,
                user,
                this.activity.privateFlag == 1,
                this.activity.otherUserId,
                moderators,
                this.activity,

                this.activity.dialogueId,
                this.activity.settings);

        // The updater touches views, so it is posted to the UI thread instead of running here.
        this.activity.runOnUiThread(new ConversationActivity$MessageLoader$MessageListUpdater(this, l, list));
    }
}
