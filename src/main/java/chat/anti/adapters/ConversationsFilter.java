/*
 * Filters dialogues by display name for ConversationsAdapter and holds the list the adapter is
 * showing. performFiltering builds the matching list, and publishResults swaps it in and asks the
 * adapter to redraw; getFiltered changes only through publishResults.
 */
package chat.anti.adapters;

import android.widget.Filter;

import chat.anti.objects.SDialogue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ConversationsFilter extends Filter
{
    private final ConversationsAdapter adapter;
    private final List allDialogues;
    private List filteredDialogues;

    public ConversationsFilter(List allDialogues, List filteredDialogues, ConversationsAdapter adapter)
    {
        super();
        this.allDialogues = allDialogues;
        this.filteredDialogues = filteredDialogues;
        this.adapter = adapter;
    }

    public List getFiltered()
    {
        return this.filteredDialogues;
    }

    /**
     * Matching is a case-insensitive substring test on the display name, so "ann" matches
     * "Joanna". A null or empty constraint returns the full list object itself, not a copy.
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        FilterResults filterResults = new FilterResults();
        if (constraint != null && constraint.length() != 0)
        {
            List filtered = new ArrayList();
            Iterator it = allDialogues.iterator();

            while (it.hasNext())
            {
                SDialogue dialogue = (SDialogue) it.next();
                if (dialogue.getDisplayName().toUpperCase().contains(constraint.toString().toUpperCase()))
                {
                    filtered.add(dialogue);
                }
            }

            filterResults.values = filtered;
            filterResults.count = filtered.size();
        }
        else
        {
            filterResults.values = allDialogues;
            filterResults.count = allDialogues.size();
        }

        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults filterResults)
    {
        // Replaces the shown list; the adapter's count and rows follow it on the redraw.
        filteredDialogues = (List)filterResults.values;
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
