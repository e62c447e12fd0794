/*
 * Caches a grid cell's thumbnail and check image views for reuse.
 */
package cn.solrelin.application.mouse.common;

import android.widget.ImageView;

final class ThumbnailViewHolder {
    ImageView thumbnail;
    ImageView check;
}
