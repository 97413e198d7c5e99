/*
 * Shows a web page in a WebView under a title bar whose text comes from the intent's "title"
 * extra, loading the address in its "url" extra, with a back button that closes the screen.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.R;

/** Shows the page the caller passes: its title in the "title" extra, its address in "url". */
public class Web extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);
		((TextView) findViewById(R.id.webTitle)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.webBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
