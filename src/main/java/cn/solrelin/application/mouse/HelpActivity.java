/*
 * Shows an online help page in a WebView, picking the page by the app's language string, and lets
 * the back key step back through the WebView's history before leaving.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

public class HelpActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		webView = (WebView) findViewById(R.id.web_view);
		webView.setWebViewClient(new HelpWebViewClient(this));
		webView.loadUrl(String.format("http://help.example/use_the_help.php?ll=%s", getString(R.string.language)));
		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first; once no history remains, the activity handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
