package chat.anti.helpers;

import chat.anti.fragments.MainFragment;

import com.parse.FunctionCallback;
import com.parse.ParseException;

class Utils$24$1 implements FunctionCallback<Object> {
    final Utils$24 parent;

    Utils$24$1(Utils$24 parent) {
        this.parent = parent;
    }

    @Override
    public void done(Object object, ParseException e) {
        if (e == null) {
            Utils.handleGroupExit(parent.$chatId, parent.$activity);
        } else {
            Utils.showParseError(e, parent.$activity);
        }
        // Runs after success and failure. When a fragment was given, it is marked for reload and
        // progress is hidden through the fragment's activity.
        MainFragment fragment = parent.$fragment;
        if (fragment != null) {
            fragment.needsReload = true;
            Utils.hideProgress(fragment.getActivity());
        }
    }
}
