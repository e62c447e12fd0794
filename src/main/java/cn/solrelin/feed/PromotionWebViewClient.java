/*
 * Shows the promotion once its HTML has loaded: onPageFinished builds the overlay views, puts the
 * WebView into the manager's container, adds that container to the activity and starts the show
 * animation that UpdateHandler prepared. Every added view reports clicks to the manager's shared
 * click listener, which tells them apart by tag.
 */
package cn.solrelin.feed;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

final class PromotionWebViewClient extends WebViewClient
{
	final UpdateHandler handler;

	PromotionWebViewClient(UpdateHandler handler)
	{
		this.handler = handler;
	}

   	@Override
    public final void onPageFinished(WebView view, String url)
    {
   		 // a page that finishes loading again (a reload or a link inside it) finds the overlay already shown
   		 if(!((Activity) handler.manager.context).isFinishing() && handler.manager.container.getParent() == null)
 		 {
   			 PressableView pv = new PressableView(handler.manager.context);
   			 // Tag 1 makes UpdateButtonListener open the promotion link when the overlay is
   			 // tapped.
   			 pv.setTag(1);
			 pv.setOnClickListener(handler.manager.clickListener);
			 if(handler.manager.mode == 8)
			 {
				 // Mode 8 sizes the WebView at the promotion size times density, so 300 by 250 at
				 // density 2 gives 600 by 500 pixels, and offsets it by the promotion's x and y as
				 // given.
				 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(handler.manager.promotion.getWidth() * handler.manager.density),(int)(handler.manager.promotion.getHeight() * handler.manager.density));
				 RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams((int)(handler.manager.promotion.getWidth() * handler.manager.density),(int)(handler.manager.promotion.getHeight() * handler.manager.density));

				 webViewParams.leftMargin = handler.manager.promotion.getX();
				 webViewParams.topMargin = handler.manager.promotion.getY();

				 handler.manager.container.addView(handler.manager.webView, webViewParams);
			     handler.manager.webView.addView(pv, lp);
			 } else {
				 CloseButton closeButton = new CloseButton(handler.manager.context);
				 // Tag 0 makes UpdateButtonListener post message 1001, which starts the hide
				 // animation.
				 closeButton.setTag(0);
				 closeButton.setOnClickListener(handler.manager.clickListener);

				 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(handler.manager.promotion.getWidth() * handler.manager.density),(int)(handler.manager.promotion.getHeight() * handler.manager.density));
				 LinearLayout buttonLayout = new LinearLayout(handler.manager.context);
				 buttonLayout.setOrientation(LinearLayout.VERTICAL);
				 buttonLayout.addView(closeButton,handler.manager.buttonLayoutParams);

				 handler.manager.container.addView(handler.manager.webView, handler.manager.webLayoutParams);
				 handler.manager.webView.addView(pv, lp);
				 // The button sits in a vertical layout so that the right gravity and top margin
				 // UpdateHandler set per mode place it over the page.
				 handler.manager.webView.addView(buttonLayout,lp);
			 }

			 ((Activity) handler.manager.context).addContentView(handler.manager.container, handler.manager.webLayoutParams);
			 DebugLog.logDebug(handler.manager.urlPrefix, "add content view");
			 if(handler.manager.showAnimation != null)
			 {
				 handler.manager.container.startAnimation(handler.manager.showAnimation);
			 }
 		}
    }
}
