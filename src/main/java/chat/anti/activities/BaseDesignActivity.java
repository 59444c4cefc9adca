/*
 * Base activity that picks a theme before the window is built and, after creation, pads the
 * content view by system bar and keyboard insets. onCreate uses the light theme outside dark mode;
 * in dark mode it uses the dark theme unless the bundle's showActionBar flag is false.
 * onPostCreate enables decor fitting, then setupWindowInsets installs an insets listener whose
 * behaviour depends on whether an action bar is showing.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import chat.anti.helpers.ExtensionsKt;

import com.antiland.R;

public class BaseDesignActivity extends AppCompatActivity {

    /**
     * Creates a bundle when given null and returns it for chaining; the key is the one selectTheme
     * reads.
     */
    public static Bundle withShowActionBar(Bundle bundle, Boolean value) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("showActionBar", value);
        return bundle;
    }

    /**
     * The no-action-bar theme is used only when the flag is explicitly false. On a fresh start
     * savedInstanceState is null, the call throws and the exception is swallowed, so the default
     * theme is kept.
     */
    private int selectTheme(Bundle savedInstanceState) {
        int theme = R.style.StealthyThemeDark;
        try {
            if (!savedInstanceState.getBoolean("showActionBar", true))
                theme = R.style.StealthyThemeNoActionBar;
        } catch (Exception e) {
        }
        return theme;
    }

    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Bottom padding is the larger of keyboard and system bar insets: with a 900 px keyboard
        // and a 48 px navigation bar the content is lifted by 900.
        int bottomPadding = Math.max(
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                statusBarsInsets.bottom);
        view.setPadding(statusBarsInsets.left, statusBarsInsets.top, statusBarsInsets.right, bottomPadding);
        return insets;
    }

    private static WindowInsetsCompat applyInsetsPaddingNoActionBar(View view, WindowInsetsCompat insets) {
        Insets statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int bottomPadding = Math.max(
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                statusBarsInsets.bottom);
        view.setPadding(statusBarsInsets.left, statusBarsInsets.top, statusBarsInsets.right, bottomPadding);
        return insets;
    }

    private void setupWindowInsets() {
        ActionBar actionBar = getSupportActionBar();
        // Action bar shown: pad the content by the system bar and keyboard insets
        if (actionBar != null && actionBar.isShowing()) {
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyInsetsPadding(v, insets));
            }
        } else {
            // No action bar: draw edge to edge and pad the content by the insets
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            
            // Apply padding to the root content view (android.R.id.content) to account for system bars
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyInsetsPaddingNoActionBar(v, insets));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ExtensionsKt.isDarkTheme()) {
            // The theme has to be set before super.onCreate so the window and action bar are built
            // with it.
            setTheme(selectTheme(savedInstanceState));
        } else {
            setTheme(R.style.StealthyTheme);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Let the decor view fit the system windows before the insets are set up
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setupWindowInsets();
    }
}
