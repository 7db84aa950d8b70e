package fja.geodiversion.solidarityribbon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authentication page from the extra URL; once the page sends the browser to the
 * callback address, it returns that address's oauth_verifier.
 */
public class TwitterWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			// Returning false for every other URL lets the WebView load it in place, so the login
			// pages stay inside this activity.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The callback that LogTwitterActivity asked for the request token
				if (url.startsWith("oauth://t4jsample")) {
					Intent data = new Intent();
					// The verifier is null when the callback carries none, yet the result is still
					// RESULT_OK.
					data.putExtra("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
					setResult(RESULT_OK, data);
					finish();
					return true;
				}
				return false;
			}
		});
		// The URL extra must hold the authentication page.
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
