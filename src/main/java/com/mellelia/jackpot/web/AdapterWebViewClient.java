package com.mellelia.jackpot.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/****************************************************************************
 *
 * Handle success and failure loading.
 * And open URLs that are not allowed in an external app.
 *
 ****************************************************************************/
class AdapterWebViewClient extends WebViewClient {

    private static final String kMessageStartLoad = "HandleStartLoad";
    private static final String kMessageSuccessLoad = "HandleSuccessLoad";
    private static final String kMessageFailureLoad = "HandleFailureLoad";

    private WebViewAdapter mAdapter;

    public AdapterWebViewClient(WebViewAdapter adapter) {
        super();
        mAdapter = adapter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // javascript: URLs run in the current page and are never redirected.
        if (url.startsWith("javascript:")) return false;

        // URLs outside the allow list open in an external app. Returning true keeps the WebView
        // from loading them, also when no app handles the URL.
        if (!Config.isAllowedUrl(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Context context = view.getContext();
            try {
                if (context != null) context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app handles the URL, so it is not opened at all.
            }
            return true;
        }

        // 必要ならアダプタ経由で読み込み直す
        boolean isRequired = mAdapter.isDefaultHeadersRequired();
        // Returning true cancels the WebView's own navigation, so the adapter's load is the only
        // one.
        if (isRequired) {
            mAdapter.loadUrl(url);
            return true;
        }

        return false;
    }

    // Page loading is started.
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (url.startsWith("javascript:")) return;
        
        // Every page start, finish and error sets this flag back to true.
        mAdapter.setDefaultHeadersRequired(true);
        mAdapter.sendMessage(kMessageStartLoad, url);
    }

    /**
     * Called when a page is loaded.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (url.startsWith("javascript:")) return;

        mAdapter.setDefaultHeadersRequired(true);

        // The plugin script is injected after every page finishes, before Unity is told the load
        // succeeded.
        String script = Config.pluginScript();
        if (mAdapter == null) return;
        if (script != null && script.length() > 0) {
            mAdapter.evaluateJs(script);
        }

        mAdapter.sendMessage(kMessageSuccessLoad, url);
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (failingUrl.startsWith("javascript:")) return;

        if (mAdapter == null) return;

        mAdapter.setDefaultHeadersRequired(true);
        // The URL is stored before the message is sent, so it is already set when Unity handles
        // the failure.
        mAdapter.setFailingUrl(failingUrl);
        mAdapter.sendMessage(kMessageFailureLoad, failingUrl);
    }

}
