/*
 * Bridges page JavaScript to the WebViewAdapter: console output goes to the adapter's log, and
 * alert() calls whose text starts with the configured plugin scheme are URL-decoded and forwarded
 * to the adapter as HandleReceiveMessage instead of being shown. Any other alert is left to the
 * default WebView handling.
 */
package com.mellelia.jackpot.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/****************************************************************************
 * 
 * デバッグ用のログや、UnityPlayerとのブリッジに使います。
 * JavaScriptに対するメッセージをUnityに送るのが主な処理です。
 * 
 ****************************************************************************/
class AdapterWebChromeClient extends WebChromeClient {

    private static final String kMessageReceiveMessage = "HandleReceiveMessage";
    private WebViewAdapter mAdapter;
    
    public AdapterWebChromeClient(WebViewAdapter adapter) {
        super();
        mAdapter = adapter;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled, suppressing the default console logging.
        mAdapter.log(consoleMessage.message());
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        String scheme = Config.pluginScheme();
        // Returning false lets the WebView show an ordinary alert; a null or empty scheme disables
        // the bridge.
        if (scheme == null || scheme.length() <= 0 || !message.startsWith(scheme)) {
            return false;
        } else {
            // e.g. with scheme "unity:" the message "unity:hello%20world" yields "hello%20world",
            // which decodes to "hello world".
            String encoded = message.substring(scheme.length());
            String parsed = null;
            try {
                // URLDecoder also turns "+" into a space and throws IllegalArgumentException on a
                // malformed "%" sequence, which the Throwable branch catches.
                parsed = URLDecoder.decode(encoded, "utf-8");
            } catch (UnsupportedEncodingException e) {
                mAdapter.log("unsupported encoding format: " + encoded);
                mAdapter.log(e.getMessage());
            } catch (Throwable e) {
                mAdapter.log("invalid encoding: " + encoded);
                // 不正なエンコードでもアラートは閉じる
                result.confirm();
                return true;
            }

            if (parsed != null) {
                if (mAdapter != null) {
                    mAdapter.sendMessage(kMessageReceiveMessage, parsed);
                }
            }

            // Confirming closes the alert and resumes the blocked JavaScript.
            result.confirm();
            return true;
        }
    }

}
