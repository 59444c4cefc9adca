/*
 * Shows one user's profile and, when opened from a chat message, a button to complain about that
 * message. onCreate first draws the avatar number passed in the intent, then fetchProfile's
 * onProgress hands an SProfile to showProfile, which fills the name, karma, bio and accessorised
 * avatar. complain sends the request and, when its callback reports progress, returns the result
 * extras and closes.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.SProfile;

import com.antiland.R;

/**
 * A user's profile screen. It shows the profile named by the extra "userId" (cached or fetched
 * with Utils.fetchProfile). Opened from a chat message (extras "dialogueId", "messageId" and
 * "message"), it lets the user complain about that message and returns RESULT_OK with
 * "complained", "userId" and "msgtext", which the chat uses to mask that text.
 */
public class ProfileView extends BaseDesignActivity {

    private String userId;
    private ImageView avatarView;
    private TextView nameView;
    private TextView infoView;
    private TextView bioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);

        avatarView = (ImageView) findViewById(R.id.profile_avatar);
        nameView = (TextView) findViewById(R.id.profile_name);
        infoView = (TextView) findViewById(R.id.profile_info);
        bioView = (TextView) findViewById(R.id.profile_bio);
        Button complainButton = (Button) findViewById(R.id.profile_complain);

        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        final String dialogueId = intent.getStringExtra("dialogueId");
        final String messageId = intent.getStringExtra("messageId");
        final String messageText = intent.getStringExtra("message");

        // Nothing can be shown without a user id, so the screen closes at once.
        if (userId == null) {
            finish();
            return;
        }

        // Draws the avatar from the "avatar" extra (0 when absent), without accessories, until the
        // fetched profile replaces it.
        showAvatar(intent.getIntExtra("avatar", 0), null);

        // The complain button appears only when both the dialogue and the message are known,
        // because the request needs both.
        if (dialogueId != null && messageId != null) {
            complainButton.setVisibility(View.VISIBLE);
            complainButton.setOnClickListener(v -> complain(dialogueId, messageId, messageText));
        } else {
            complainButton.setVisibility(View.GONE);
        }

        // In this callback onProgress carries the profile. onSuccess is what this screen treats as
        // a failed fetch, and it only shows a "try later" toast.
        Utils.fetchProfile(userId, this, new CustomCallback() {
            @Override
            public void onProgress(Object data) {
                if (data instanceof SProfile) {
                    showProfile((SProfile) data);
                }
            }

            @Override
            public void onSuccess(Object data) {
                Toast.makeText(ProfileView.this, getString(R.string.ERROR_TRY_LATER), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProfile(SProfile profile) {
        // The fetch can finish after the screen is closing, and then the views are left alone.
        if (isFinishing()) {
            return;
        }
        nameView.setText(profile.getDisplayName());
        // For example, a karma of 42 gives the KARMASIGN text, then "42 ", then the KARMA text.
        infoView.setText(getString(R.string.KARMASIGN) + profile.getKarma() + " " + getString(R.string.KARMA));
        bioView.setText(profile.getSignature());
        showAvatar(profile.getAvatar(), profile.getAccessories());
    }

    private void showAvatar(int avatarId, java.util.List<String> keys) {
        AccessoryUtilsKt.getAvatarAsync(avatarId, keys, this, 1f, 1, null, bitmap -> {
            // A null bitmap leaves the image already shown in place.
            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    private void complain(String dialogueId, String messageId, final String messageText) {
        Utils.sendComplaintRequest(dialogueId, messageId, userId, false, null, this, new CustomCallback() {
            @Override
            public void onProgress(Object data) {
                // The chat screen reads these extras to mask the reported message's text from this
                // user.
                Intent result = new Intent();
                result.putExtra("complained", true);
                result.putExtra("userId", userId);
                result.putExtra("msgtext", messageText);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
