/*
 * Shows the current user's pending friend requests in one list, incoming first and sent second,
 * with a header before each non-empty group. When a user is logged in, onCreate calls the
 * "getMyFriendRequests" cloud function with no parameters. A successful list result is converted
 * request by request, answered ones are dropped, and the rest are split by whether the current
 * user wrote the request message. The mixed list of headers and requests then goes to
 * FriendRequestAdapter.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import chat.anti.adapters.FriendRequestAdapter;
import chat.anti.helpers.Utils;
import chat.anti.helpers.ParseConverter;
import chat.anti.objects.FriendRequest;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendRequests extends AppCompatActivity {

    private ParseUser currentUser = null;
    private String currentUserId = null;
    private ListView friendList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        friendList = findViewById(R.id.list);

        currentUser = Utils.getCurrentUser();
        // Without a logged-in user nothing is loaded and the list stays empty; currentUserId must
        // be set before showFriendRequests compares authors.
        if (currentUser != null) {
            currentUserId = currentUser.getObjectId();
            loadFriendRequests();
        }
    }

    private void loadFriendRequests() {

        Utils.showProgress(this);

        // The progress indicator shown just before is hidden in done whatever the outcome; errors
        // and non-list results leave the list untouched.
        ParseCloud.callFunctionInBackground("getMyFriendRequests", new HashMap<String, Object>(), new FunctionCallback<Object>() {
            @SuppressWarnings("unchecked")
            public void done(Object result, ParseException e) {
                if (e == null) {
                    if (result != null) {
                        if (result instanceof ArrayList<?>) {
                            // Every element of the returned list is assumed to be a ParseObject.
                            List<ParseObject> requests = (ArrayList<ParseObject>) result;
                            showFriendRequests(requests);
                        }
                    }
                }
                Utils.hideProgress(FriendRequests.this);
            }
        });
    }

    private void showFriendRequests(List<ParseObject> requests) {
        List<FriendRequest> outboundRequests = new ArrayList<>();
        List<FriendRequest> inboundRequests = new ArrayList<>();
        List<Object> allRequests = new ArrayList<>();
        for (ParseObject parseObject : requests) {
            FriendRequest req = ParseConverter.toFriendRequest(parseObject);
            if (!req.isAnswered()) {
                // A request whose message the current user wrote is one they sent; all others were
                // sent to them.
                if (currentUserId.equals(req.getMessage().getAuthorId())) {
                    outboundRequests.add(req);
                } else {
                    inboundRequests.add(req);
                }
            }
        }

        // A header goes in only for a non-empty group; two incoming and no sent requests give
        // [incoming header, r1, r2].
        if (inboundRequests.size() > 0) {
            allRequests.add(FriendRequest.headers.getIncomingHeader(this));
            allRequests.addAll(inboundRequests);

        }
        if (outboundRequests.size() > 0) {
            allRequests.add(FriendRequest.headers.getSentHeader(this));
            allRequests.addAll(outboundRequests);
        }
        FriendRequestAdapter adapter = new FriendRequestAdapter(this, allRequests);

        friendList.setAdapter(adapter);
    }
}
