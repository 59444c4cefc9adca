/*
 * Lists Language entries as rows with a display name and a checkbox reflecting each language's
 * enabled flag. Items come from the ArrayAdapter's own list via getItem, and getLanguages returns
 * the list reference passed to the constructor.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import chat.anti.helpers.Utils;
import chat.anti.objects.Language;

import com.antiland.R;

import java.util.List;

public class StealthyLanguageAdapter extends ArrayAdapter<Language> {

    protected Context context;
    protected List languages;

    public StealthyLanguageAdapter(Context context, List languages) {
        super(context, R.layout.language_picker_item_layout, languages);
        this.context = context;
        this.languages = languages;
    }

    public static class ViewHolder {
        TextView languageNameView;
        CheckBox checkBoxView;
    }


    public List getLanguages() {
        return languages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView = convertView;

        if (convertView == null) {
            LayoutInflater inflator = LayoutInflater.from(context);

            rowView = inflator.inflate(R.layout.language_picker_item_layout, null);

            viewHolder = new ViewHolder();
            viewHolder.languageNameView = (TextView) rowView.findViewById(R.id.langname);
            viewHolder.checkBoxView = (CheckBox) rowView.findViewById(R.id.langCB);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // object item based on the position
        Language language = getItem(position);

        // set the language name and its checked state
        if (language != null) {

            // The stored name goes through Utils.getLanguageName to get the text shown to the
            // user.
            String name = Utils.getLanguageName(language.getName());

            viewHolder.languageNameView.setText(name);

            // Set on every bind so a recycled row never keeps another language's check state; a
            // null item leaves the row's previous content in place.
            viewHolder.checkBoxView.setChecked(language.isEnabled());
        }

        return rowView;
    }

}
