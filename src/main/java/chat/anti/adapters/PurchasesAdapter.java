/*
 * Lists Gift entries as purchase rows showing an id line, a price line and either a processed icon
 * or a button. Each bind hides both markers, then shows exactly one, chosen by whether getQuantity
 * is 1.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.objects.Gift;

import com.antiland.R;

import java.util.List;

public class PurchasesAdapter extends ArrayAdapter<Gift> {

    protected Context context;
    protected List purchases;

    public PurchasesAdapter(Context context, List purchases) {
        super(context, R.layout.users_profiles, purchases);
        this.context = context;
        this.purchases = purchases;
    }

    /**
     * Caches a row's four views; it is stored as the row tag on first inflation.
     */
    public static class ViewHolder {
        TextView orderIdView;
        TextView productView;
        ImageView processedImageView;
        Button unprocessedButtonView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        View rowView = convertView;

        if (convertView == null) {

            LayoutInflater inflator = LayoutInflater.from(context);

            rowView = inflator.inflate(R.layout.purchase_item, null);

            viewHolder = new ViewHolder();
            viewHolder.orderIdView = (TextView) rowView.findViewById(R.id.orderId);
            viewHolder.productView = (TextView) rowView.findViewById(R.id.product);
            viewHolder.processedImageView = (ImageView) rowView.findViewById(R.id.processedImage);
            viewHolder.unprocessedButtonView = (Button) rowView.findViewById(R.id.unprocessedButton);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Both hidden first because a recycled row may still show the marker of the previous
        // purchase.
        viewHolder.processedImageView.setVisibility(View.GONE);
        viewHolder.unprocessedButtonView.setVisibility(View.GONE);

        Gift purchase = (Gift) purchases.get(position);

        // The price is appended to a fixed prefix character, so a price of 5 yields that character
        // followed by "5".
        String product = "\u24B6" + purchase.getPrice();

        viewHolder.productView.setText(product);

        // The thumbnail URL field is what fills the order id line.
        String orderId = purchase.getThumbnailUrl();

        viewHolder.orderIdView.setText(orderId);

        int processed = purchase.getQuantity();

        // Only exactly 1 counts as processed; 0, 2 or any other quantity shows the unprocessed
        // button.
        if (processed == 1) {
            viewHolder.processedImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.unprocessedButtonView.setVisibility(View.VISIBLE);
        }

        return rowView;
    }
}
