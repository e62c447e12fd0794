package cn.solrelin.application.mouse.common;

/**
 * Receives the positive or the negative outcome of a two-way choice.
 */
public interface ActionCallback {
    public void onPositive();

    public void onNegative();
}
