package chat.anti.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.helpers.FriendsHelper;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.FriendRequest;

import com.antiland.R;

import java.util.List;

/**
 * Rows of FriendRequests: a header row for each item that is not a FriendRequest (its text), and a
 * row for each request. An incoming request (one the current user did not write) can be accepted
 * or hidden; the row goes once the server has taken the answer.
 */
public class FriendRequestAdapter extends ArrayAdapter<Object> {

    private final Activity activity;
    private final String currentUserId;

    public FriendRequestAdapter(Activity activity, List items) {
        super(activity, R.layout.friend_request_item, items);
        this.activity = activity;
        com.parse.ParseUser user = com.parse.ParseUser.getCurrentUser();
        this.currentUserId = user != null ? user.getObjectId() : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.friend_request_item, parent, false);
        TextView text = (TextView) row.findViewById(R.id.friend_request_text);
        Button accept = (Button) row.findViewById(R.id.friend_request_accept);
        Button hide = (Button) row.findViewById(R.id.friend_request_hide);

        final Object item = getItem(position);
        if (!(item instanceof FriendRequest)) {
            text.setText(String.valueOf(item));
            accept.setVisibility(View.GONE);
            hide.setVisibility(View.GONE);
            return row;
        }

        final String authorId = ((FriendRequest) item).getMessage().getAuthorId();
        text.setText(authorId);
        boolean incoming = authorId != null && !authorId.equals(currentUserId);
        accept.setVisibility(incoming ? View.VISIBLE : View.GONE);
        hide.setVisibility(incoming ? View.VISIBLE : View.GONE);
        final CustomCallback removeRow = new CustomCallback() {
            public void onSuccess(Object data) {
                remove(item);
            }
        };
        accept.setOnClickListener(v -> FriendsHelper.acceptFriend(activity, authorId, removeRow));
        hide.setOnClickListener(v -> FriendsHelper.hideFriendRequest(activity, authorId, removeRow));
        return row;
    }
}
