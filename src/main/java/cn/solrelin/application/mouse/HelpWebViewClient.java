/*
 * Keeps clicked links inside the same WebView: each URL is loaded there, and returning true marks
 * the request as handled.
 */
package cn.solrelin.application.mouse;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class HelpWebViewClient extends WebViewClient {
	final HelpActivity activity;
	HelpWebViewClient(HelpActivity activity) {
		this.activity = activity;
	}

	public final boolean shouldOverrideUrlLoading(WebView view,
			String url) {
		view.loadUrl(url);
		return true;
	}
}
