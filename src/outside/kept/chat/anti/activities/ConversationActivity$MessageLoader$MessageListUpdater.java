/*
 * Applies a freshly built message list to the conversation's list view on the UI thread. On first
 * load it creates the adapter. Later it merges: rows already shown are refreshed in place from
 * matching new messages, and unseen messages are appended with duplicates removed by message id
 * and receiver. The adapter is rebuilt from scratch when appending would put an older message
 * after newer ones or when the change is large or small enough to trigger it. In private chats
 * admin state is then updated, and a pending refresh is stopped once messages have loaded.
 */
package chat.anti.activities;

import chat.anti.adapters.ConversationAdapter;
import chat.anti.helpers.ChatHelper;
import chat.anti.objects.Message;

import java.util.ArrayList;
import java.util.List;

final class ConversationActivity$MessageLoader$MessageListUpdater
        implements Runnable {
    final List messages; //conversation messages
    /**
     * Null unless the activity only allows certain photos in a private chat; passed straight to
     * ConversationAdapter.
     */
    final List allowedPhotos;//allowed photos
    final ConversationActivity$MessageLoader loader;

    ConversationActivity$MessageLoader$MessageListUpdater(ConversationActivity$MessageLoader messageLoader, List list, List photos) {
        this.loader = messageLoader;
        this.messages = list;
        this.allowedPhotos = photos;
    }

    public void run() {

        // The activity may have gone inactive by the time this runnable reaches the UI thread;
        // then nothing is touched.
        if (!this.loader.activity.isActive) return;

        boolean recreate = false;
        // Captured before any change so the code can later tell whether the user was viewing the
        // last row.
        int previousLastVisiblePosition = this.loader.activity.messageList.getLastVisiblePosition();
        int previousCount = this.loader.activity.messageList.getCount();

        int newMessages = 0;
        long previousDate;
        long newDate = 0;
        long latest = 0;

        ConversationAdapter adapter = (ConversationAdapter) this.loader.activity.messageList.getAdapter();

        List<Message> visible = ChatHelper.toMessages(ChatHelper.toRawMessages(this.messages));

        //first add  a new adapter
        if (adapter == null) {

            adapter = new ConversationAdapter(

                    this.loader.activity.messageList.getContext(),
                    visible,
                    this.loader.activity,
                    this.loader.activity.contactMode,
                    this.allowedPhotos,
                    this.loader.activity.listener);

            adapter.setPrivate(this.loader.activity.privateFlag == 1);

            this.loader.activity.messageList.setAdapter(adapter);
            // Selecting one past the end makes the list show its last row.
            this.loader.activity.messageList.setSelection(this.loader.activity.messageList.getCount() + 1);

        } else {


            // existing collects both message ids and receiver values already handled; usedIds
            // collects receiver values only.
            List existing = new ArrayList();
            List usedIds = new ArrayList();

            int size = adapter.getCount();

            // update the shown messages with their new versions
            for (int i = 0; i < size; i++) {

                Message current = adapter.getItem(i);
                String msgId = current.getMessageId();
                String senderId = current.getReceiver();
                current.getText();
                current.getPhoto();
                current.getDataUrl();
                boolean read = current.isImportant();

                String senderUserId = current.getSenderId();
                previousDate = current.getCreatedAt().getTime();
                // Messages from this fixed sender id count as important whatever their flag;
                // newDate ends up as the creation time of the last important row in adapter order.
                if (senderUserId != null && senderUserId.equals("sDQnEsu6TC")) read = true;

                if (read) {
                    newDate = previousDate;

                }

                // latest ends up as the newest creation time among the rows already shown.
                if (previousDate > latest) {
                    latest = previousDate;

                }

                if (msgId != null && !existing.contains(msgId)) existing.add(msgId);
                if (senderId != null && !usedIds.contains(senderId))
                    usedIds.add(senderId);

                for (Message updated : visible) {

                    String updatedId = updated.getMessageId();
                    byte[] updatedText = updated.getPhoto();
                    String updatedSenderId = updated.getReceiver();
                    String updatedMsgText = updated.getText();
                    int updatedStatus = updated.getDataUrl();
                    boolean updatedAdmin = updated.isFlagged();

                    // A new message matches a shown row by equal message id or equal receiver, and
                    // only the first match is applied; the photo is replaced only when the new one
                    // is non-null, while other fields are copied over unconditionally.
                    if (msgId != null && msgId.equals(updatedId) || senderId != null && senderId.equals(updatedSenderId)) {

                        if (updatedText != null)
                            current.setPhoto(updatedText);

                        if (updatedId != null && !existing.contains(updatedId))
                            existing.add(updatedId);
                        if (updatedSenderId != null && !existing.contains(updatedSenderId))
                            existing.add(updatedSenderId);
                        if (updatedSenderId != null && !usedIds.contains(updatedSenderId))
                            usedIds.add(updatedSenderId);

                        current.setText(updatedMsgText);
                        current.setId(updatedId);
                        current.setReceiver(updated.getRecipientName());
                        current.setCreatedAt(updated.getCreatedAt());
                        current.setReceiver(updatedSenderId);
                        current.setAttachment(updated.getAttachment());
                        current.setDataUrl(updatedStatus);
                        current.setFlagged(updatedAdmin);

                        adapter.replace(i, current);
                        break;

                    }


                }
            }

            // add the messages not shown yet, tracking the oldest added date
            long oldestDate = latest;

            // oldestDate starts at latest, so it only drops below it if an appended message is
            // older than the newest row already shown.
            for (Message next : visible) {

                String id = next.getMessageId();
                String senderId = next.getReceiver();
                previousDate = next.getCreatedAt().getTime();

                boolean impnext = next.isImportant();
                String senderUserId = next.getSenderId();

                if (senderUserId != null && senderUserId.equals("sDQnEsu6TC"))
                    impnext = true;

                // For an important message in a private chat this is its distance in milliseconds
                // from newDate; with newDate 10000, a message at 12000 gives 2000 and is skipped,
                // one at 14000 gives 4000 and is kept.
                long ok = impnext && this.loader.activity.privateFlag == 1 ? previousDate - newDate : 0;
                boolean fire = true;


                // in private chats an important message within 3 seconds of the last shown one is skipped
                if (this.loader.activity.privateFlag == 1 && impnext && ok > -3000 && ok < 3000) {
                    fire = false;

                }


                if (!fire) continue;


                // Messages whose id was already handled are skipped; a null id falls through to
                // the checks below.
                if (existing.contains(id) && id != null) {
                    continue;
                }


                // A message with an id is appended when it has no receiver or its receiver is
                // unseen; otherwise it is appended only if its receiver is non-null and unused, so
                // two id-less messages with receiver "r1" add one row.
                if (id != null && senderId == null || id != null && senderId != null && !existing.contains(senderId)) {

                    adapter.add(next);
                    if (previousDate < oldestDate) {
                        oldestDate = previousDate;

                    }

                    existing.add(id);
                    if (senderId != null) existing.add(senderId);

                } else {

                    if (senderId == null || existing.contains(senderId) || usedIds.contains(senderId)) {
                        continue;
                    }

                    adapter.add(next);
                    if (previousDate < oldestDate) {
                        oldestDate = previousDate;

                    }

                    existing.add(senderId);
                    usedIds.add(senderId);

                    if (id != null) existing.add(id);

                }

                newMessages++;
            }
            // adapter.add appends at the end, so an appended message older than the newest shown
            // row would be out of order; with latest 5000 and an appended message at 4000 the list
            // is rebuilt.
            recreate = latest > oldestDate;

            // A rebuild is also forced by more than ten appended messages, by an adapter holding
            // one to three rows, or by the activity's one-shot forceRecreate flag, which is
            // cleared here.
            if (newMessages > 10) recreate = true;

            if (adapter.getCount() > 0 && adapter.getCount() < 4) recreate = true;

            if (this.loader.activity.forceRecreate) {
                recreate = true;
                this.loader.activity.forceRecreate = false;
            }

            if (recreate) {

                // The rebuilt adapter holds only the new list, so rows that existed only in the
                // old adapter are dropped.
                adapter = new ConversationAdapter(this.loader.activity.messageList.getContext(),
                        visible,
                        this.loader.activity,
                        this.loader.activity.contactMode,
                        this.allowedPhotos,
                        this.loader.activity.listener
                );

                adapter.setPrivate(this.loader.activity.privateFlag == 1);

                this.loader.activity.messageList.setAdapter(adapter);
                this.loader.activity.messageList.setSelection(this.loader.activity.messageList.getCount() + 1);

            } else {

                adapter.notifyDataSetChanged();
                // Auto-scroll only if the last row was visible before the update; with 20 rows and
                // last visible position 19 the list follows new messages.
                if (previousLastVisiblePosition == previousCount - 1)
                    this.loader.activity.messageList.smoothScrollToPosition(this.loader.activity.messageList.getCount() + 1);

            }

            // The loader's scrollToBottom request scrolls to the end in the merge path regardless
            // of where the user was.
            if (this.loader.scrollToBottom)
                this.loader.activity.messageList.smoothScrollToPosition(this.loader.activity.messageList.getCount() + 1);
        }
        if (this.loader.activity.privateFlag == 1 && this.loader.activity.currentUser != null) {

            List somemessages = adapter.getItems();

            chat.anti.conversation.ConversationActivityOldUI.updateAdminState(this.loader.activity, somemessages);

        }

        // Refresh is stopped only when messages have loaded and a refresh is pending.
        if (this.loader.activity.messagesLoaded && this.loader.activity.pendingRefresh)
            this.loader.activity.stopRefresh();

    }
}
