/*
 * Shows web content in a WebView that has JavaScript enabled, taking either a URL or an HTML
 * string from the intent extras named in Constants. A URL takes priority over HTML data when both
 * are present, and the activity closes when neither is given. Links the user follows load inside
 * the same view, and the back key closes the screen.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

public class WebViewActivity extends MeldenorV5Activity {
    
    WebView mWebView;
    String mWebViewData = null;
    String mURLString = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        
        // intent context
        Intent i = getIntent();
        // finish() only schedules closing and does not stop this method; with both fields null,
        // the code below still runs and reaches the final finish branch.
        if (i != null) {
            mWebViewData = i.getStringExtra(Constants.webData);
            mURLString = i.getStringExtra(Constants.webUrl);
        } else {
            finish();
        }

        mWebView = (WebView) findViewById(R.id.webviewActivityWebview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        
        if (mURLString != null) {
        	mWebView.loadUrl(mURLString);
        }
        else if (mWebViewData != null) {
        	// Renders the HTML string directly as UTF-8 text/html with no base URL.
        	mWebView.loadDataWithBaseURL(null, mWebViewData, "text/html", "UTF-8", null);
        }
        else {
        	finish();
        }
        
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps followed links inside this WebView; returning true tells the WebView the load is
     * already handled here.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
    
    /**
     * Back closes the activity rather than stepping back through the WebView's history, even after
     * links were followed.
     */
    @Override
    protected boolean backButtonHandled(KeyEvent event) {
        finish();
        return true;
    }
}
