package chat.anti.activities;

import android.os.Bundle;
import android.widget.Toast;

import chat.anti.newiap.Avatar;
import chat.anti.newiap.IAPRepository;
import chat.anti.views.AutoGridView;
import chat.anti.views.TileAvatarAdapter;

import com.antiland.R;
import com.parse.ParseUser;

import kotlin.Unit;

/**
 * Lets a user with super powers pick the avatar shown for them (the user's "premiumAvatar", which
 * Utils.getAvatarId shows for VIP users) among the visible avatars. Only a free or purchased
 * avatar can be picked; the extra "my_avatar" is the avatar the user has now.
 */
public class AvatarChooserActivity extends BaseDesignActivity {

    private int myAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_chooser);

        myAvatar = getIntent().getIntExtra("my_avatar", 0);
        final AutoGridView grid = (AutoGridView) findViewById(R.id.avatar_grid);

        IAPRepository.Companion.getFromCache(this, response -> {
            grid.setAdapter(new TileAvatarAdapter(this, response.getAvatars().getVisibleAvatars(), response,
                    this::onAvatarChosen));
            return Unit.INSTANCE;
        });
    }

    private void onAvatarChosen(Avatar avatar) {
        if (avatar.getIdx() == myAvatar) {
            finish();
            return;
        }
        if (!avatar.isFree() && !avatar.isPurchased()) {
            Toast.makeText(this, getString(R.string.AVATAR_NOT_OWNED), Toast.LENGTH_SHORT).show();
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return;
        }
        user.put("premiumAvatar", avatar.getIdx());
        user.saveInBackground(e -> {
            if (e == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.ERROR_TRY_LATER), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
