package com.bridaro.bdz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Binds ElementTrain items to the element_train layout, putting each item's city, go and arrive
 * strings into three text views. Views are looked up once per inflated row and kept in a holder
 * stored in the row's tag.
 */
public class CustomListViewAdapterTrain extends ArrayAdapter<ElementTrain> {
    Context context;

    public CustomListViewAdapterTrain(Context context, int resourceId,
                                      List<ElementTrain> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView tv_city;
        TextView tv_go;
        TextView tv_arrive;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ElementTrain rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a new row is inflated and its views looked up; a recycled row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.element_train, null);
            holder = new ViewHolder();
            holder.tv_city = convertView.findViewById(R.id.tv_city);
            holder.tv_go = convertView.findViewById(R.id.tv_go);
            holder.tv_arrive = convertView.findViewById(R.id.tv_arrive);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // All three views are set on every call so reused rows show only the current item.
        holder.tv_city.setText(rowItem.getCity());
        holder.tv_go.setText(rowItem.getGo());
        holder.tv_arrive.setText(rowItem.getArrive());

        return convertView;
    }
}
