/*
 * Caches a grid cell's icon, title and summary views for reuse.
 */
package cn.solrelin.application.mouse.common;

import android.widget.ImageView;
import android.widget.TextView;

final class MainGridViewHolder {
    ImageView icon;
    TextView title, summary;
}
