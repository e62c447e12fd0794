/*
 * Caches a file row's icon, name and checkbox for reuse through the view tag.
 */
package cn.solrelin.application.mouse.common;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class FileCheckViewHolder {
    public ImageView icon;
    public TextView name;
    public CheckBox checkBox;
}
