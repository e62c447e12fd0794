/*
 * Shows LocalFile images as fixed square grid cells. Each cell has a thumbnail fetched from the
 * MediaStore by the item's media id and a check image whose level marks selection. Cell size comes
 * from the screen density captured in the constructor. Holders are stored under a resource-id tag
 * key, next to the position.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.solrelin.application.mouse.R;

import java.util.List;

public final class ThumbnailGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Captured once, so cells are 96 dp square: at a density of 2.0 that is 192 by 192 pixels.
     */
    private float density;
    
    private List items;

    public ThumbnailGridAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        density = dm.density;
    }

    @Override
    public final int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        // Position -1 returns the whole list rather than one item.
        return  position == -1 ? items : items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailViewHolder holder = null;

        if (convertView == null) {
            holder = new ThumbnailViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_grid_view, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_item_img);
            holder.check = (ImageView) convertView.findViewById(R.id.grid_item_chb);
            
            convertView.setTag(R.string.tag_view, holder);
            // Set only when a cell is first inflated, so a recycled cell keeps the position it was
            // created for.
            convertView.setTag(R.string.tag_obj, position);
            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (96f * density), (int) (96f * density)));
        } else
            holder = (ThumbnailViewHolder) convertView.getTag(R.string.tag_view);

        LocalFile item = (LocalFile) items.get(position);
        
        if (item != null) {
            // The item holds the MediaStore image id, which whoever fills the list must store.
            long imageId = item.getMediaId();
            boolean selected = item.isSelected();

            // The micro thumbnail is fetched on the calling thread at every bind, with no caching
            // here.
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            
            holder.thumbnail.setImageBitmap(bitmap);
            // Level 1 is used for a selected item and 0 otherwise; the check drawable's levels
            // decide how each looks.
            holder.check.setImageLevel(selected ? 1 : 0);
        }
        
        return convertView;
    }
}
