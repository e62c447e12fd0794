package cn.solrelin.application.mouse.common;

/**
 * Receives refresh, confirm and dismiss events from whatever drives it.
 */
public interface FileActionListener {

    public void onRefresh();

    public void onConfirm();

    public void onDismiss();
}
