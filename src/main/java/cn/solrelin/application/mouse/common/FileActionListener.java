package cn.solrelin.application.mouse.common;

/**
 * Told when a horizontal scroll reaches its start, its end, or a place in between.
 */
public interface FileActionListener {

    public void onScrolledToEnd();

    public void onScrolledToStart();

    public void onScrolledBetween();
}
