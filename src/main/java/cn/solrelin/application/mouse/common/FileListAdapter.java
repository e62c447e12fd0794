/*
 * Binds FileEntry items to rows that show a type icon, a shortened name and a shortened path taken
 * from the entry's description. Rows are reused through a FileViewHolder in the view tag. An entry
 * with a null description cannot be shown, because its length is read.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrelin.application.mouse.R;

import java.util.List;

public final class FileListAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    
    private List items;


    @SuppressWarnings("unchecked")
    public FileListAdapter(Context context, List items) {
        super(context, R.layout.file_list_view, items);
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder = null;

        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = inflater.inflate(R.layout.document_item_view, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.file_item_type);
            holder.name = (TextView) convertView.findViewById(R.id.file_item_name);
            holder.path = (TextView) convertView.findViewById(R.id.file_item_path);
            convertView.setTag(holder);
        } else
            holder = (FileViewHolder) convertView.getTag();

        FileEntry file = (FileEntry) items.get(position);
        if (file != null) {
            int iconRes = R.drawable.file_type_other;
            // Types 0 to 4 pick a specific icon; any other value keeps the generic one.
            switch (file.getType()) {
                case 1:
                    iconRes = R.drawable.file_type_ie;
                    break;
                case 2:
                    iconRes = R.drawable.file_type_media;
                    break;
                case 3:
                    iconRes = R.drawable.file_type_ppt;
                    break;
                case 4:
                    iconRes = R.drawable.file_type_pic;
                    break;
                case 0:
                    iconRes = R.drawable.file_type_txt;
                    break;
            }
            
            String path = file.getDescription();
            String name = file.getName();
            int length = path.length();
            // A path over 30 characters keeps a head up to the first backslash at or after index
            // 4, capped at 15 characters, or 15 characters if there is no such backslash. It also
            // keeps a tail that starts between index 15 and 20. For
            // C:\Data\Projects\Reports\summary.txt (36 characters), the head ends at 7 and the
            // name sits at 24, which is clamped to 20, giving C:\Data..orts\summary.txt.
            if (length > 30) {
                int iBegin = path.indexOf('\\', 4);
                int iEnd = path.lastIndexOf("\\" + name);
                
                if (iBegin > 15)
                    iBegin = 15;
                else if (iBegin < 0)
                    iBegin = 15;
                
                if (iEnd < 15)
                    iEnd = 15;
                else if (iEnd > 20)
                    iEnd = 20;
                
                String head = path.substring(0, iBegin);
                String tail = path.substring(iEnd, length);
                path = String.format("%s..%s", head, tail);
            }
            
            String fileName = name;
            length = name.length();
            // A name over 15 characters keeps only its last 15 behind two dots, so
            // quarterly_report.pdf becomes ..erly_report.pdf.
            if (length > 15)
                fileName = ".." + name.substring(length - 15, length);
            
            holder.icon.setImageResource(iconRes);
            holder.name.setText(fileName);
            holder.path.setText(path);
        }

        return convertView;
    }
}
