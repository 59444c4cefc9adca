package chat.anti.objects

/**
 * A friend request: the message it was sent with and whether it has been answered. A request
 * whose message the current user wrote is one this user sent.
 */
class FriendRequest(val message: RequestMessage, val isAnswered: Boolean) {

    class RequestMessage(val authorId: String?)
}
