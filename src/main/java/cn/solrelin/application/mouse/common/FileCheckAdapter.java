/*
 * Shows LocalFile items as rows with an icon or thumbnail, a name and a selection checkbox, and
 * reuses rows through a holder in the view tag. Each checkbox carries its row position as its tag
 * and this adapter as its click listener. A tap therefore flips that item's selected flag and asks
 * the hosting FolderViewController to refresh its select-all state.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrelin.application.mouse.FolderViewController;
import cn.solrelin.application.mouse.R;

import java.io.IOException;
import java.util.List;

public final class FileCheckAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    
    /**
     * May be null, in which case getCount reports zero rows.
     */
    private List items;


    public FileCheckAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        FileCheckViewHolder holder = null;

        if (convertView == null) {
            holder = new FileCheckViewHolder();
            convertView = inflater.inflate(R.layout.file_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.file_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.file_item_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_item_check);
            convertView.setTag(holder);
        } else
            holder = (FileCheckViewHolder) convertView.getTag();

        LocalFile item = (LocalFile) items.get(position);
        if (item != null) {
            String name = item.getName();
            int iconRes = item.getIconRes();
            String thumbPath = item.getThumbPath();
            
            // Only items with a thumbnail path get a bitmap; the rest use their type icon.
            if (thumbPath != null) {
                Bitmap bitmap = null;

                try {                
                    // A read failure is logged. Like a null result, it leaves the bitmap null, so
                    // the full image file at the item's path is decoded instead.
                    byte[] data = FileCache.readFile(context, thumbPath);
                    bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeFile(item.getPath());
                
                holder.icon.setImageDrawable(new BitmapDrawable(bitmap));
            } else {
                holder.icon.setImageResource(iconRes);
            }
            
            holder.name.setText(name);
            holder.checkBox.setChecked(item.isSelected());
            // onClick uses this position tag to find the item, so it is reset on every bind of a
            // recycled row.
            holder.checkBox.setTag(position);
            holder.checkBox.setOnClickListener(this);            
            // Only entries built from a real file get a checkbox. Named entries hide it, and it
            // takes no space.
            holder.checkBox.setVisibility(item.isFromFile() ? View.VISIBLE : View.GONE);
        }
        
        return convertView;
    }

    @Override
    public final void onClick(View v) {
        // The context must be a FolderViewController. Otherwise the cast that follows throws
        // ClassCastException after the flag has already flipped.
        LocalFile file = (LocalFile) items.get((Integer) v.getTag());
        file.setSelected(!file.isSelected());
        
        ((FolderViewController) context).updateSelectAllState();
    }
}
