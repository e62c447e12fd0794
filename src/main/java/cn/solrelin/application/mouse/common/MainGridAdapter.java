/*
 * Fills a grid from three parallel arrays of resource ids, one cell per entry, each showing an
 * icon, a bold title and a summary. The icon array sets the cell count, so the title and summary
 * arrays must be at least as long, or binding throws ArrayIndexOutOfBoundsException.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrelin.application.mouse.R;

public final class MainGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int[] iconIds, titleIds, summaryIds;

    public MainGridAdapter(Context context, int[] iconIds, int[] titleIds, int[] summaryIds) {
        this.iconIds = iconIds;
        this.titleIds = titleIds;
        this.summaryIds = summaryIds;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return iconIds.length;
    }

    @Override
    public final Object getItem(int position) {
        // Cells carry no data object, so callers must work from the position.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MainGridViewHolder holder = null;
        if (convertView == null) {
            // The holder kept in the tag saves three lookups when a cell is reused.
            convertView = inflater.inflate(R.layout.main_grid_view, null);
            holder = new MainGridViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.main_grid_item_img);
            holder.title = (TextView) convertView.findViewById(R.id.main_grid_item_tv);
            holder.summary = (TextView) convertView.findViewById(R.id.main_grid_item_summary);
            convertView.setTag(holder);
        } else
            holder = (MainGridViewHolder) convertView.getTag();
        
        holder.icon.setImageResource(iconIds[position]);
        holder.title.setText(titleIds[position]);
        // Bold is set on the title's paint at every bind, so recycled cells keep it too.
        holder.title.getPaint().setFakeBoldText(true);
        holder.summary.setText(summaryIds[position]);
        return convertView;
    }
}
