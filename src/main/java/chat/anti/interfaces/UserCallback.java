/*
 * Listener with one method that receives a loaded ParseUser; the link settings screens implement
 * it and pass themselves to Utils.loadCurrentUser.
 */
package chat.anti.interfaces;

import com.parse.ParseUser;

public interface UserCallback {
    void onUserLoaded(ParseUser user);
}
