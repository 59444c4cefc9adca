package chat.anti.activities;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

/**
 * All three callbacks are empty, so tabs using this listener react to nothing.
 */
class MainSliderActivity$18 implements ActionBar.TabListener {
    @Override
    public void a(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void b(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void c(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
