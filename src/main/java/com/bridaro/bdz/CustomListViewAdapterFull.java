/*
 * Binds ElementProgramFull items to rows of the element_full layout for a ListView. Each row is
 * inflated once, and its text views are cached in a holder stored in the row's tag, so recycled
 * rows skip the lookups. Each getView call copies nine string fields from the item into the
 * matching views.
 */
package com.bridaro.bdz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CustomListViewAdapterFull extends ArrayAdapter<ElementProgramFull> {

    /**
     * Kept because getView fetches the layout inflater from it on every call.
     */
    private Context context;

    public CustomListViewAdapterFull(Context context, int resourceId,
                                     List<ElementProgramFull> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView text_go;
        TextView text_arrive;
        TextView text_additions;
        TextView text_time;
        TextView text_from;
        TextView text_to;
        TextView text_number;
        TextView text_go2;
        TextView text_arrive2;
        LinearLayout lay_additions;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ElementProgramFull rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // views are looked up. Otherwise the holder saved in the row's tag is reused, which relies
        // on every recycled row having been built by this adapter.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.element_full, null);
            holder = new ViewHolder();
            holder.text_go = convertView.findViewById(R.id.text_go);
            holder.text_arrive = convertView.findViewById(R.id.text_arrive);
            holder.text_additions = convertView.findViewById(R.id.text_additions);
            // The time field is bound to the view whose id is text_long.
            holder.text_time = convertView.findViewById(R.id.text_long);
            holder.text_from = convertView.findViewById(R.id.text_from);
            holder.text_to = convertView.findViewById(R.id.text_to);
            holder.text_number = convertView.findViewById(R.id.text_number);
            holder.text_go2 = convertView.findViewById(R.id.text_go2);
            holder.text_arrive2 = convertView.findViewById(R.id.text_arrive2);

            holder.lay_additions = convertView.findViewById(R.id.lay_additions);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Every field is set on every call, so a recycled row keeps no text from its previous
        // item. Fields the item never set are null, and setText shows them as empty text.
        holder.text_go.setText(rowItem.getGo());
        holder.text_arrive.setText(rowItem.getArrive());
        holder.text_additions.setText(rowItem.getAdditions());
        holder.text_time.setText(rowItem.getTime());
        holder.text_from.setText(rowItem.getFrom());
        holder.text_to.setText(rowItem.getTo());
        holder.text_number.setText(rowItem.getNumber());
        holder.text_go2.setText(rowItem.getGo2());
        holder.text_arrive2.setText(rowItem.getArrive2());

        return convertView;
    }
}
