package chat.anti.helpers;

import com.parse.ParseObject;

import chat.anti.objects.FriendRequest;

/**
 * Turns server values into what the screens show.
 */
public class ParseConverter {

    /** A price with the locale's thousands grouping, e.g. 12500 gives "12,500" in English. */
    public static String formatPrice(Integer price) {
        return KUtilsKt.formatThousands(price);
    }

    /** A friend request read from its server object: its message's sender and whether it was answered. */
    public static FriendRequest toFriendRequest(ParseObject object) {
        ParseObject message = object.getParseObject("message");
        return new FriendRequest(new FriendRequest.RequestMessage(message != null ? message.getString("senderId") : null),
                object.getBoolean("answered"));
    }
}
