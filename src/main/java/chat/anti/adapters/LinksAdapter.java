package chat.anti.adapters;

import android.app.Activity;

import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row a link, the link's text as it is, for the links dialog (Utils.showLinksDialog).
 */
public class LinksAdapter extends ArrayAdapter<Object> {

    public LinksAdapter(Activity activity, List links) {
        super(activity, android.R.layout.simple_list_item_1, links);
    }
}
