/*
 * Holds process-wide plugin settings as static fields shared by every caller: the user agent and
 * its prefix, the URL allow list, the script to inject after page loads with its alert scheme, and
 * a debug flag. Setters validate some input and silently ignore what fails, so getters may return
 * null until a valid value is set. isAllowedUrl combines a string prefix check with an origin
 * comparison. setCookie and enableDebugging act on WebView-wide state through CookieManager and
 * the WebView class.
 */
package com.mellelia.jackpot.web;

import android.annotation.SuppressLint;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/****************************************************************************
 * 
 * プラグインとしての設定値を持ちます。
 * 
 ****************************************************************************/
public class Config {
    private static String sUserAgent;
    private static String sUserAgentPrefix;
    /**
     * Holds only strings that parsed as a URL, each at most once.
     */
    private static ArrayList<String> sAllowingUrls = new ArrayList<String>();
    private static String sPluginScript;
    private static String sPluginScheme;
    private static boolean sIsDebug;

    public static boolean isDebug() {
        return sIsDebug;
    }

    public static String userAgent() {
        return sUserAgent;
    }

    
    public static String userAgentPrefix() {
        return sUserAgentPrefix;
    }

    
    public static String pluginScript() {
        return sPluginScript;
    }
    
    
    public static String pluginScheme() {
        return sPluginScheme;
    }
    
    
    public static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        for (String allowingUrl : sAllowingUrls) {
            if (url.startsWith(allowingUrl) && isSameOrigin(url, allowingUrl)) {
                return true;
            }
        }
        return false;
    }


    private static boolean isSameOrigin(String url, String allowingUrl) {
        try {
            URL target = new URL(url);
            URL allowing = new URL(allowingUrl);
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            int allowingPort = allowing.getPort() == -1 ? allowing.getDefaultPort() : allowing.getPort();
            return target.getProtocol().equalsIgnoreCase(allowing.getProtocol())
                && target.getHost().equalsIgnoreCase(allowing.getHost())
                && targetPort == allowingPort;
        } catch (MalformedURLException e) {
            // An unparsable URL never counts as allowed.
            return false;
        }
    }
    
    
    /**
     * Invalid when either value is null or empty, or when input does not start with the prefix.
     */
    private static boolean isUserAgentInvalid(String input, String userAgentPrefix) {
        return (input == null
            || userAgentPrefix == null
            || input.length() <= 0
            || userAgentPrefix.length() <= 0
            || !input.startsWith(userAgentPrefix));
    }


    /**
     * Invalid input leaves both stored values unchanged, so the stored user agent always starts
     * with the stored prefix.
     */
    public static void setUserAgent(String input, String prefix) {
        if (isUserAgentInvalid(input, prefix)) {
            return;
        }
        sUserAgent = input;
        sUserAgentPrefix = prefix;
    }
    
    
    /**
     * Stored without checks; a null or empty scheme disables the alert bridge, and a null or empty
     * script is not injected.
     */
    public static void setPluginScript(String script, String scriptScheme) {
        sPluginScript = script;
        sPluginScheme = scriptScheme;
    }
    
    
    /**
     * new URL rejects malformed strings and unknown protocols; any exception drops the URL
     * silently, and an exact duplicate is skipped.
     */
    public static void addAllowingUrl(String url) {
        try {
            @SuppressWarnings("unused")
            URL u = new URL(url);
        } catch (Exception e) {
            return;
        }

        if (sAllowingUrls.contains(url)) return;
        sAllowingUrls.add(url);
    }


    /**
     * Builds "name=value" with an optional ";Expires=" part, e.g. name "sid", value "1", empty
     * expires gives "sid=1"; a missing name or value becomes the text "null".
     */
    public static void setCookie(String url, HashMap<String, String> map) {
        String key = map.get("name");
        String val = map.get("value");
        String exp = map.get("expires");

        String data = key + "=" + val;
        if (exp != null && !exp.isEmpty()) {
            data += (";Expires=" + exp);
        }

        // From Lollipop, flush() persists cookies; earlier versions need CookieSyncManager created
        // before getInstance() and sync() to persist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().setCookie(url, data);
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
            android.webkit.CookieManager.getInstance().flush();
        } else {
            android.webkit.CookieSyncManager.createInstance(com.unity3d.player.UnityPlayer.currentActivity);
            android.webkit.CookieManager.getInstance().setCookie(url, data);
            android.webkit.CookieSyncManager.getInstance().sync();
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        }
    }


    /**
     * The flag is set at once, while WebView remote debugging, available from KitKat, is switched
     * on later from the UI thread.
     */
    @SuppressLint("NewApi")
    public static void enableDebugging() {
        sIsDebug = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            runOnUiThread(new Runnable() {
                public void run() {
                    android.webkit.WebView.setWebContentsDebuggingEnabled(true);
                }
            });
        }
    }


    private static void runOnUiThread(Runnable task) {
        // Depends on UnityPlayer.currentActivity being set when called.
        UnityPlayer.currentActivity.runOnUiThread(task);
    }

}
