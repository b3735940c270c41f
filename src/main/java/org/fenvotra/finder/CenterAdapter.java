/*
 * Binds a list of Center objects to row views for a list widget, filling one name and one location
 * text view per row. Rows use the view-holder pattern: a newly inflated row stores its two text
 * views in a CenterHolder tag, and a recycled row reuses that tag instead of searching its views
 * again.
 */
package org.fenvotra.finder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class CenterAdapter extends ArrayAdapter<Center> {
    private static final String LOG_TAG = "TEST/CenterAdapter";
    private int layoutResourceId;
    private Context context;
    private List<Center> data = null;

    /**
     * data is kept so getView can index it directly by the row position.
     */
    public CenterAdapter(Context context, int layoutResourceId, List<Center> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CenterHolder holder;
        if(convertView == null) {
            // The context given to the constructor must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new CenterHolder();
            holder.txtName = (TextView)convertView.findViewById(R.id.name_of_center);
            holder.txtLocation = (TextView)convertView.findViewById(R.id.location_of_center);
            // Storing the holder on the row lets a recycled row skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (CenterHolder)convertView.getTag();
        }
        // position comes from the list widget and indexes the same list handed to the superclass.
        Center c = data.get(position);
        holder.txtName.setText(c.name);
        holder.txtLocation.setText(c.location);
        return convertView;
    }

    static class CenterHolder {
        TextView txtName;
        TextView txtLocation;
    }

}
