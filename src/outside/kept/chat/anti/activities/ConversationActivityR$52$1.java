/*
 * Handles the server's reply to the deleteMessage cloud call made by ConversationActivityR$52.
 */
package chat.anti.activities;

import chat.anti.helpers.Utils;

import com.parse.FunctionCallback;
import com.parse.ParseException;

class ConversationActivityR$52$1 implements FunctionCallback<Object> {
    final /* synthetic */ ConversationActivityR$52 this$1;

    ConversationActivityR$52$1(final ConversationActivityR$52 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void done(final Object o, final ParseException ex) {
        // On success the local delete runs on a new thread, off the thread running this callback;
        // on error Utils.handleParseError reports it.
        if (ex == null) {
            new Thread(new ConversationActivityR$52$1$1(this)).start();
        }
        else {
            Utils.handleParseError(ex, this.this$1.this$0);
        }
        // The progress shown by ConversationActivityR$52 is hidden on success and on error alike.
        Utils.hideProgress(this.this$1.this$0);
    }
}
