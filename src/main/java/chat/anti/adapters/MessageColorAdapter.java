/*
 * Lists selectable message colors as swatches, each a tinted shape with a mark shown on enabled
 * entries. It reads straight from the List<MessageColor> given at construction and exposes it
 * through getItem and getColors.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.objects.MessageColor;

import com.antiland.R;

import java.util.List;

public class MessageColorAdapter extends BaseAdapter{

    private Context context;
    private final List<MessageColor> colors;

    public MessageColorAdapter(Context context, List<MessageColor> message_colors) {
        this.context = context;
        this.colors = message_colors;
    }

    public static class ViewHolder
    {
        TextView selectedMarkView;
        ImageView colorView;
    }

    @Override
    public MessageColor getItem(int position) {
        return colors.get(position);
    }

    public List<MessageColor> getColors() {
        return colors;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View rowView = convertView;

        if (convertView == null) {

            holder = new ViewHolder();

            LayoutInflater inflator = LayoutInflater.from(context);

            rowView = inflator.inflate(R.layout.msg_color_layout, null);

            holder.selectedMarkView = (TextView) rowView.findViewById(R.id.selectedMark);
            holder.colorView = (ImageView) rowView.findViewById(R.id.color);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        // object item based on the position
        MessageColor obj = colors.get(position);

        String color = obj.getColorName();
        // The color name must be a format Color.parseColor accepts, such as "#FF0000"; any other
        // string makes it throw IllegalArgumentException. The mutate() call that follows gives
        // this row its own copy of the background, so tinting it does not recolor other swatches
        // sharing the same drawable state. The background must be a GradientDrawable for the cast
        // to succeed.
        int selectedColor = Color.parseColor(color);

        ((GradientDrawable)holder.colorView.getBackground().mutate()).setColor(selectedColor);

        boolean enabled = obj.isEnabled();

        // Visibility is set in both cases because a recycled row may still show the mark from an
        // earlier item.
        if (enabled) holder.selectedMarkView.setVisibility(View.VISIBLE);
        else holder.selectedMarkView.setVisibility(View.GONE);

        return rowView;
    }

}
