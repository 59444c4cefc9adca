/*
 * Supplies the pages of a FragmentPagerAdapter: one page holding MainFragment in lite mode,
 * otherwise three pages ordered top chats, main and contact picker. The three fragments are
 * created once in the constructor, and the same instances are returned on every getItem call.
 */
package chat.anti.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import chat.anti.fragments.MainFragment;
import chat.anti.fragments.SingleContactPickerFragment;
import chat.anti.fragments.TopChatsFragment;
import chat.anti.helpers.Utils;

public class FragmentAdapter extends FragmentPagerAdapter  {

    private final boolean liteMode;
    private MainFragment mainFragment;
    private TopChatsFragment chatsFragment;
    private SingleContactPickerFragment contactPickerFragment;

    public FragmentAdapter(FragmentManager fm) {
        super(fm);

        // Read once, so changing the app mode later does not change the page count of this
        // adapter.
        liteMode = Utils.getAppMode().equals("lite");

        mainFragment = new MainFragment();
        chatsFragment = new TopChatsFragment();
        contactPickerFragment = new SingleContactPickerFragment();
    }

    @Override
    public int getCount() {
        if (liteMode) return 1;
        else return 3;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (liteMode) return mainFragment;
                else return chatsFragment;
            case 1:
                return mainFragment;
            case 2:
                if (liteMode) return mainFragment;
                else return contactPickerFragment;
        }
        // Reached only for positions outside 0 to 2.
        return null;
    }

}
