package cn.solrelin.application.mouse.common;

/**
 * Told when the soft keyboard shows or hides.
 */
public interface ActionCallback {
    public void onKeyboardShown();

    public void onKeyboardHidden();
}
