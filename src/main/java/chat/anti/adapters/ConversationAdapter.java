package chat.anti.adapters;

import android.app.Activity;
import android.content.Context;

import chat.anti.objects.Message;

import java.util.List;

/**
 * The message list adapter of the older chat screen, in MessageAdapter's rows: contactMode makes
 * other users' avatars unclickable, and allowedPhotos lists the senders whose photos show in a
 * private chat. The screen updates the list in place (add, replace) and reads it back (getItems).
 */
public class ConversationAdapter extends MessageAdapter {

    public ConversationAdapter(Context context, List messages, Activity activity, boolean contactMode,
                               List allowedPhotos, ClickHandler listener) {
        super(context, messages, activity, contactMode, allowedPhotos, false, listener,
                () -> { }, null);
    }

    /**
     * In a private chat only the photos of senders in allowedPhotos show.
     */
    public void setPrivate(boolean isPrivate) {
        setLoveHidden(isPrivate);
    }

    public void replace(int position, Message message) {
        setMessage(position, message);
    }

    public List getItems() {
        return getMessages();
    }
}
