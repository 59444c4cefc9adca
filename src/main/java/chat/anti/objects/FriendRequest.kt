package chat.anti.objects

import android.content.Context
import com.antiland.R

/**
 * A friend request: the message it was sent with and whether it has been answered. A request
 * whose message the current user wrote is one this user sent.
 */
class FriendRequest(val message: RequestMessage, val isAnswered: Boolean) {

    class RequestMessage(val authorId: String?)

    // The header rows FriendRequests puts before each group of requests; the adapter shows their text
    companion object headers {
        fun getIncomingHeader(context: Context): String = context.getString(R.string.FRIEND_REQUESTS_INCOMING)

        fun getSentHeader(context: Context): String = context.getString(R.string.FRIEND_REQUESTS_SENT)
    }
}
