/*
 * Shows the people who viewed the user's profile, as returned by the Parse cloud function
 * "getMyGuests". onCreate binds the list view, sets the action bar title and starts the load. The
 * background callback turns each returned map into an SProfile and hands the collected profiles to
 * a new MyGuestsAdapter. For hidden guests only age, gender, the hidden flag and guestId are kept,
 * and the list is left untouched when the call fails or yields no usable entries.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import chat.anti.adapters.MyGuestsAdapter;
import chat.anti.objects.SProfile;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyGuestsActivity extends BaseDesignActivity {

    /**
     * Assigned in onCreate before loadGuests runs, so the callback always finds it set.
     */
    private ListView list;

    /**
     * Builds a fresh adapter on each call, replacing whatever the list showed before; its only
     * caller is the getMyGuests callback.
     */
    private void setupAdapter(List items) {

        MyGuestsAdapter adapter = new MyGuestsAdapter(MyGuestsActivity.this, items);
        list.setAdapter(adapter);

    }

    private void loadGuests() {

        // No arguments are sent; the cloud function gets an empty parameter map.
        HashMap<String, String> params = new HashMap<>();

        ParseCloud.callFunctionInBackground("getMyGuests", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {

                // On an error the callback does nothing, so the screen keeps its current contents.
                if (e == null) {

                    List guestsArray = new ArrayList<SProfile>();

                    // Only a List result is walked, and any element that is not a HashMap is
                    // skipped.
                    if (result instanceof List<?>) {
                        for (Object obj : (List)result) {
                            if (obj instanceof HashMap<?, ?>) {
                                HashMap<String, Object> hash = (HashMap<String, Object>) obj;
                                // These four keys are read without a containsKey check for every
                                // entry, unlike the optional keys read below.
                                Integer age = (Integer) hash.get("age");
                                String gender = hash.get("gender").toString();
                                Boolean hidden = (Boolean) hash.get("hidden");
                                String guestId = hash.get("guestId").toString();

                                // Defaults for the optional fields, used when a key is missing.
                                String profileName = "";
                                String userId = "";
                                Boolean isVIP = false;
                                Integer anties = 0;
                                Integer karma = 0;

                                // Optional fields are read only for visible guests; for a hidden
                                // guest they keep the defaults and are never set on the profile.
                                if (!hidden) {

                                    if (hash.containsKey("profileName")) {
                                        profileName = hash.get("profileName").toString();
                                    }

                                    if (hash.containsKey("userId")) {
                                        userId = hash.get("userId").toString();
                                    }

                                    if (hash.containsKey("isVIP")) {
                                        isVIP = (Boolean) hash.get("isVIP");
                                    }

                                    if (hash.containsKey("avatar")) {
                                        // The "avatar" value is held in anties and later passed to
                                        // setAvatar.
                                        anties = (Integer) hash.get("avatar");
                                    }

                                    if (hash.containsKey("karma")) {
                                        karma = (Integer) hash.get("karma");
                                    }

                                }

                                SProfile profile = new SProfile();
                                profile.setAge(age);
                                profile.setFemale(gender.equals("female"));
                                // The profile stores flags as ints: hidden becomes 1 or 0, and
                                // isVIP does the same below.
                                profile.setHidden(hidden ? 1 : 0);

                                profile.setGuestId(guestId);

                                if (!hidden) {
                                    profile.setDisplayName(profileName);
                                    profile.setUserId(userId);
                                    profile.setVip(isVIP ? 1 : 0);
                                    profile.setAvatar(anties);
                                    profile.setKarma(karma);
                                }

                                guestsArray.add(profile);

                            }
                        }
                    }

                    // An empty result installs no adapter, so an earlier list stays on screen.
                    if (!guestsArray.isEmpty()) {
                        setupAdapter(guestsArray);
                    }


                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guests);

        list = (ListView) findViewById(R.id.list);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(R.string.WHO_VIEWED_MY_PROFILE));
        }

        // Runs after list is assigned, because the callback's setupAdapter writes to it.
        loadGuests();

    }
}
