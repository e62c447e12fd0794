/*
 * Caches a file row's type icon, name and path views for reuse.
 */
package cn.solrelin.application.mouse.common;

import android.widget.ImageView;
import android.widget.TextView;

final class FileViewHolder {
    public ImageView icon;
    public TextView name, path;
}
