/*
 * Tears down the promotion when its hide animation ends: the WebView is destroyed and the
 * container emptied, but the container itself stays in the activity's content view.
 */
package cn.solrelin.feed;

import android.view.animation.Animation;

final class PromotionAnimationListener implements Animation.AnimationListener
{
	final UpdateManager manager;

	PromotionAnimationListener(UpdateManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		if(manager.webView != null)
		{
			manager.webView.destroy();
		}
		manager.container.removeAllViews();
	}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public final void onAnimationStart(Animation animation)
	{

	}
}
