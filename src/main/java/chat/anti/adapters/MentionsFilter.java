/*
 * Narrows the mention candidates to those whose clean name contains the typed text, ignoring case.
 * performFiltering runs off the UI thread and builds a new list. publishResults then swaps it into
 * filteredMessages and asks the adapter to redraw, and the adapter reads that field through
 * getFilteredMessages.
 */
package chat.anti.adapters;

import android.content.Context;
import android.widget.Filter;

import chat.anti.objects.Message;

import java.util.ArrayList;
import java.util.List;

public class MentionsFilter extends Filter {

    private List sourceMessages;
    private List filteredMessages;

    private MentionsAdapter adapter;

    private Context context;

    public MentionsFilter(List sourceMessages, List filteredMessages, MentionsAdapter adapter, Context context) {
        super();

        this.sourceMessages = sourceMessages;
        this.filteredMessages = filteredMessages;
        this.adapter = adapter;
        this.context = context;
    }

    public List getFilteredMessages() {
        return filteredMessages;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();

        // A null or empty constraint returns the source list itself, not a copy, so every message
        // shows.
        if (constraint == null || constraint.length() == 0) {
            filterResults.values = sourceMessages;
            filterResults.count = sourceMessages.size();
        } else {
            List<Message> filteredList = new ArrayList<>();

            String subject;
            Message message;
            for (int i = 0; i < sourceMessages.size(); i++) {
                message = (Message)sourceMessages.get(i);

                subject = message.getCleanName();

                // Both sides are upper-cased, so typing "an" matches "Anna" ("AN" in "ANNA");
                // messages with a null clean name never match.
                if (subject != null && subject.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filteredList.add(message);
                }
            }

            filterResults.values = filteredList;
            filterResults.count = filteredList.size();
        }
        return filterResults;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        filteredMessages = (List<Message>) results.values;

        if (adapter != null) {
            try {
                // Any exception from the redraw is printed and dropped, and the new results stay
                // stored.
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
