/*
 * Binds a list of Country objects to rows inflated from the country_view layout, reusing each
 * recycled row's ViewHolder to avoid repeated view lookups. getView shows the name and ISO code,
 * and restyles the entry named "none" as a compact black separator.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.objects.Country;

import com.antiland.R;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {

    private Context context;
    /**
     * Same list handed to the ArrayAdapter superclass; getView reads items straight from it by
     * position.
     */
    private final List countries;

    public CountryAdapter(Context context, List countries) {
        super(context, R.layout.country_view, countries);
        this.countries = countries;
        this.context = context;
    }

    /**
     * Caches the three child views of a row; it is stored as the row's tag when the row is first
     * inflated and read back when the row is recycled.
     */
    public static class ViewHolder {
        TextView nameView;
        TextView codeView;
        RelativeLayout rootView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView =  LayoutInflater.from(context).inflate(R.layout.country_view, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.country);
            viewHolder.codeView = (TextView) convertView.findViewById(R.id.code);
            viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.root);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // object item based on the position
        Country obj = (Country) countries.get(position);

        // set the country name and code; the "none" entry is shown as a small separator
        if (obj!=null) {
            String country = obj.getName();
            viewHolder.nameView.setText(country);
            viewHolder.codeView.setText(obj.getIsoCode());

            // Both branches set background, code visibility and text size, because a recycled row
            // may still carry the other style; e.g. a separator row reused for a normal country
            // gets a white background, a visible code and size 20 back.
            if (country.equals("none")) {
                viewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.black));
                viewHolder.codeView.setVisibility(View.GONE);
                viewHolder.nameView.setTextSize(10);
            } else {
                viewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.white));
                viewHolder.codeView.setVisibility(View.VISIBLE);
                viewHolder.nameView.setTextSize(20);
            }
        }

        return convertView;
    }

}
