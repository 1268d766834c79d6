package com.bridaro.bdz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each ElementLive as a one-line row from the element_live layout. Recycled rows are reused
 * through a holder kept in each row's tag, and each row's text is set to the item's info string.
 */
public class CustomListViewAdapterLive extends ArrayAdapter<ElementLive> {
    Context context;

    public CustomListViewAdapterLive(Context context, int resourceId,
                                     List<ElementLive> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView tv_live;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ElementLive rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a new row is inflated and looked up; a recycled row gets its holder back from the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.element_live, null);
            holder = new ViewHolder();
            holder.tv_live = convertView.findViewById(R.id.tv_live);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // This is set on every call so a recycled row drops the previous item's text.
        holder.tv_live.setText(rowItem.getInfo());

        return convertView;
    }
}
