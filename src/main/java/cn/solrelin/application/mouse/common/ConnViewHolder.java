/*
 * Caches one connection row's five child views for reuse through the view tag.
 */
package cn.solrelin.application.mouse.common;

import android.widget.ImageView;
import android.widget.TextView;

final class ConnViewHolder {
    ImageView icon, state, autoLink;
    TextView name, address;
}
