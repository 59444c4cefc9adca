/*
 * Shows a three-slide onboarding carousel built on AppIntro and, once the user presses done or
 * skip, closes it and records through PrefsRepository that the intro was seen. Slides are added in
 * onCreate, while window-inset handling runs later in onPostCreate. There, decor fitting is first
 * reset and then a padding strategy is chosen by whether the action bar is showing.
 */
package chat.anti.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class Intro extends AppIntro {

    /**
     * Both done and skip end here. finish only schedules the activity's teardown, so the
     * preference write after it still runs.
     */
    private void finishIntro() {
        finish();
        PrefsRepository.getInstance().setIntroSeen(true);
    }

    private static WindowInsetsCompat applyInsetsPaddingWithTopOffset(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // On API 35 and above, a fixed top padding of 60 px replaces the status-bar inset; below
        // that, the top padding is 0. The side and bottom paddings still follow the system-bar
        // insets.
        int topPadding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? 60 : 0;
        view.setPadding(systemBars.left, topPadding, systemBars.right, systemBars.bottom);
        return insets;
    }

    /**
     * Applies every system-bar inset as padding, so a 24 px status bar gives 24 px of top padding.
     */
    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    private Fragment createSlide(String title, String description, int drawable) {
        SliderPage slide = new SliderPage();
        slide.setTitle(title);
        slide.setDescription(description);
        // A resource id of 0 means no image, so the slide is built without a drawable.
        if (drawable != 0) {
            slide.setImageDrawable(drawable);
        }
        slide.setBgColor(getResources().getColor(R.color.background));
        return AppIntroFragment.newInstance(slide);
    }

    /**
     * With the action bar showing, decor fitting stays on and the top-offset variant is used.
     * Otherwise decor fitting is turned off so content extends under the bars, and the full insets
     * are padded back. A null content view leaves the padding unchanged.
     */
    private void setupWindowInsets() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyInsetsPaddingWithTopOffset(v, insets));
            }
        } else {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyInsetsPadding(v, insets));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added.
        addSlide(createSlide(getString(R.string.PUBLIC_CHATS), getString(R.string.DISCOVER_CHATS), R.raw.intro1));
        addSlide(createSlide(getString(R.string.RANDOM_CHATS), getString(R.string.INTRO2_TEXT), R.raw.intro2));
        addSlide(createSlide(getString(R.string.THE_RULES), getString(R.string.INTRO3_TEXT), R.raw.gift_moderator));

        setBarColor(getResources().getColor(R.color.actionbarcolor));
        setDoneText(getString(R.string.OK));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finishIntro();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Decor fitting is set to true first; setupWindowInsets may switch it off again when no
        // action bar is showing.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setupWindowInsets();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finishIntro();
    }

    /**
     * Only delegates; there is no per-slide behaviour.
     */
    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
