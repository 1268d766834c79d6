package com.bridaro.bdz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Binds ElementTable items to the element_table layout, writing each item's five strings into five
 * text views. New rows are inflated once and cache their views in a holder stored with setTag, and
 * recycled rows reuse that holder.
 */
public class CustomListViewAdapterTable extends ArrayAdapter<ElementTable> {
    Context context;

    public CustomListViewAdapterTable(Context context, int resourceId,
                                      List<ElementTable> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView tv_train;
        TextView tv_destination;
        TextView tv_time;
        TextView tv_place;
        TextView tv_late;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ElementTable rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation and the five findViewById lookups run only for new rows; a recycled row reuses
        // the holder saved in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.element_table, null);
            holder = new ViewHolder();
            holder.tv_train = convertView.findViewById(R.id.tv_train);
            holder.tv_destination = convertView.findViewById(R.id.tv_destination);
            holder.tv_place = convertView.findViewById(R.id.tv_place);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.tv_late = convertView.findViewById(R.id.tv_late);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // All five views are written on every call, so a recycled row never keeps the previous
        // item's train, destination, time, place or late text.
        holder.tv_train.setText(rowItem.getTrain());
        holder.tv_destination.setText(rowItem.getDestination());
        holder.tv_time.setText(rowItem.getTime());
        holder.tv_place.setText(rowItem.getPlace());
        holder.tv_late.setText(rowItem.getLate());

        return convertView;
    }
}
