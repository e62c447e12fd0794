/*
 * Callback interface whose two methods each receive the SlidingViewSwitcher that opened or closed.
 */
package cn.solrelin.application.mouse.common;

public interface SlidingListener {
  public void onSlidingOpened(SlidingViewSwitcher switcher);

  public void onSlidingClosed(SlidingViewSwitcher switcher);
}
