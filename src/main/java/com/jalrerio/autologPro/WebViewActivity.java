/*
 * Builds its screen in code rather than from a layout resource: a padded title above a WebView,
 * both filled from the extras of the launching intent. The WebView gets the whole space left under
 * the title.
 */
package com.jalrerio.autologPro;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a web page inside the app under a title. Extras: URL_INTENT_ID (String) and
 * TITLE_INTENT_ID (String or CharSequence).
 */
public class WebViewActivity extends Activity {

	public static final String URL_INTENT_ID = "webview_url";
	public static final String TITLE_INTENT_ID = "webview_title";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView title = new TextView(this);
		// getCharSequenceExtra also accepts a String extra, since String is a CharSequence; a
		// missing extra gives null, which TextView shows as empty text.
		title.setText(getIntent().getCharSequenceExtra(TITLE_INTENT_ID));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// Turns 12 dp into pixels for this screen; at density 2.0 the padding is 24 px, and at 1.5
		// it is 18 px after the int cast.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		title.setPadding(pad, pad, pad, pad);

		WebView webView = new WebView(this);
		// keep the links inside the app
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(URL_INTENT_ID));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(title);
		// With MATCH_PARENT in a vertical LinearLayout added after the title, the WebView fills
		// the height left below the title.
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}
}
