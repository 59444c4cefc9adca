package chat.anti.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import chat.anti.adapters.ConversationsAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

import com.antiland.R;

import java.util.List;

/**
 * The featured (top chats) page of the main slider: the dialogues stored under the top-chats user
 * in SQLite, shown in the top-chat row layout and filtered by the search bar.
 */
public class TopChatsFragment extends ListFragment {

    private ConversationsAdapter adapter;
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_chats, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTopChats();
    }

    private void loadTopChats() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        DBHelper dbHelper = DBHelper.getInstance(activity);
        List dialogues = dbHelper.getDialogues(dbHelper.topChatsUserId, false, true);
        adapter = new ConversationsAdapter(activity, dialogues, 345);
        setListAdapter(adapter);
        if (query != null) {
            adapter.getFilter().filter(query);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter == null || getActivity() == null) {
            return;
        }
        SDialogue dialogue = (SDialogue) adapter.getFilteredDialogues().get(position);
        Utils.openDialogue(dialogue, getActivity());
    }

    /**
     * Every change of the search text narrows the list by dialogue name.
     */
    public void onQueryChanged(String query) {
        this.query = query;
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    /**
     * A search the user ran: the list is narrowed and, when scrollToTop, shown from its first row.
     */
    public void search(String query, boolean scrollToTop) {
        onQueryChanged(query);
        if (scrollToTop && adapter != null && getView() != null) {
            getListView().setSelection(0);
        }
    }
}
