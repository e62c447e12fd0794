/*
 * Reports horizontal scrolling to a FileActionListener as reaching the start, reaching the end, or
 * lying in between. The end position is worked out at each measure as the child's width minus the
 * view's own width.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewWithListener extends HorizontalScrollView {
    private FileActionListener scrollListener;
    private int lastMaxScroll;

    public HorizontalScrollViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastMaxScroll = 0;
    }

    public final void setScrollListener(FileActionListener listener) {
        scrollListener = listener;
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        View child = getChildAt(0);
        if (child == null) {
            lastMaxScroll = 0;
        } else {
            // Example: a 1500-pixel child in a 1080-pixel view gives 420, so scrolling to x 420
            // counts as the end.
            lastMaxScroll = child.getMeasuredWidth() - MeasureSpec.getSize(widthSpec);
        }
    }

    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);
        View child = getChildAt(0);
        // Vertical-only changes are ignored; the listener is called without a null check, so it
        // must be set before the user can scroll.
        if (child != null && newX != oldX) {
            // The start is tested first, so when the child fits (max scroll 0) reaching x 0
            // reports the start.
            if (newX == 0) {
                scrollListener.onScrolledToStart();
            } else if (newX == lastMaxScroll) {
                scrollListener.onScrolledToEnd();
            } else {
                scrollListener.onScrolledBetween();
            }
        }
    }
}
