/*
 * Creates WebViews over the Unity activity and drives them. Every view operation is posted to the
 * UI thread through runOnUiThread and first checks mWebView, so a call made without initialize, or
 * after destroy, does nothing. All instances share one static full-screen FrameLayout, added to
 * the activity once, and each adapter adds its own WebView to it. canGoBack and canGoForward
 * instead block the caller until the UI thread answers. The failing URL and the headers-required
 * flag are set through package-level setters; reload and isDefaultHeadersRequired read them.
 */
package com.mellelia.jackpot.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@SuppressWarnings("unused")
public class WebViewAdapter {
	/**
	 * Shared by every adapter instance. It is created on the first initialize, added to the
	 * current activity's content view, and then holds each adapter's WebView as a child.
	 */
	private static FrameLayout sLayout = null;
	/**
	 * Main-looper handler, created lazily by callOnUiThread and reused for every blocking query.
	 */
	private static Handler sUiHandler = null;

	private boolean mIsInitialized = false;
	private String mReceiverName = null;
	/**
	 * Set through setFailingUrl. reload consumes it once and loads this URL again instead of
	 * reloading the current page.
	 */
	private String mFailingUrl = null;
	private WebView mWebView = null;
	private boolean mDefaultHeadersRequired;
	/**
	 * The map is kept as given, so later changes made by the caller affect later loads.
	 */
	private HashMap<String, String> mDefaultHeaders = null;

	public void setDefaultHeaders(HashMap<String, String> headers) {
		mDefaultHeaders = headers;
	}

	@SuppressLint("NewApi")
	public void initialize(String receiverName, boolean cache) {
		// A second call returns at once, even with different arguments. The flag is set after the
		// setup is posted, not after it runs, and destroy does not reset it.
		if (mIsInitialized)
			return;
		if (receiverName == null)
			throw new IllegalArgumentException("receiverName");
		mReceiverName = receiverName;
		final Activity currentActivity = UnityPlayer.currentActivity;
		final WebViewAdapter adapter = this;

		// Runnables that other methods post later queue behind this one on the UI thread, so they
		// find mWebView already created.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sLayout == null) {
					sLayout = new FrameLayout(currentActivity);
					sLayout.setFocusable(true);
					sLayout.setFocusableInTouchMode(true);
					currentActivity.addContentView(sLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}

				mWebView = new WebView(currentActivity);
				// With a transparent background, parts of the page without content show what lies
				// beneath the layout.
				mWebView.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setFocusable(true);
				mWebView.setFocusableInTouchMode(true);
				mWebView.setVerticalScrollbarOverlay(true);
				mWebView.setHorizontalScrollbarOverlay(true);
				sLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

				// Long presses are disabled and also routed to LongClickSuppressor; both clients
				// below receive this adapter.
				mWebView.setLongClickable(false);
				mWebView.setOnLongClickListener(new LongClickSuppressor());
				mWebView.setWebChromeClient(new AdapterWebChromeClient(adapter));
				mWebView.setWebViewClient(new AdapterWebViewClient(adapter));

				WebSettings wvSettings = mWebView.getSettings();
				String userAgentAppend = Config.userAgent();
				String userAgentPrefix = Config.userAgentPrefix();
				if (userAgentAppend != null && userAgentPrefix != null) {
					String oldUa = wvSettings.getUserAgentString();
					// The appended text starts with the prefix, so it replaces the old UA from the
					// prefix onwards. With "A B P/1 C" and prefix "P/", the result is "A B " plus
					// the appended text.
					int ix = oldUa.indexOf(Config.userAgentPrefix());
					String newUa = (ix >= 0 ? oldUa.substring(0, ix) : oldUa) + userAgentAppend;
					wvSettings.setUserAgentString(newUa);
				}
				// Pages loaded from file URLs may not read other files or other origins; these
				// setters need API 16, hence the version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					wvSettings.setAllowUniversalAccessFromFileURLs(false);
					wvSettings.setAllowFileAccessFromFileURLs(false);
				}
				wvSettings.setSupportZoom(false);
				wvSettings.setJavaScriptEnabled(true);
				wvSettings.setDomStorageEnabled(true);
				wvSettings.setDatabaseEnabled(true);
				// With caching off, any existing cache is also wiped, not just bypassed.
				if (cache) {
					wvSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
				} else {
					wvSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					mWebView.clearCache(true);
				}
			}
		});

		mIsInitialized = true;
	}

	public void loadUrl(String url) {
		if (url == null)
			return;

		final String urlCopy = url;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;

				// The header map is read on the UI thread when the task runs, so headers set after
				// loadUrl but before the task runs still apply.
				if (mDefaultHeaders != null && !mDefaultHeaders.isEmpty()) {
					setDefaultHeadersRequired(false);
					mWebView.loadUrl(urlCopy, mDefaultHeaders);
				} else {
					mWebView.loadUrl(urlCopy);
				}
			}
		});
	}

	/**
	 * Blocks the calling thread until the UI thread answers; it must be called off the main
	 * thread, since get() waits for a task queued on that same thread. Any failure, including
	 * interruption, is logged in debug builds and reported as false.
	 */
	public boolean canGoBack() {
		Callable<Boolean> action = new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mWebView != null && mWebView.canGoBack();
			}
		};
		try {
			return callOnUiThread(action);
		} catch (CancellationException e) {
			log("error on canGoBack", e);
			return false;
		} catch (ExecutionException e) {
			log("error on canGoBack", e);
			return false;
		} catch (InterruptedException e) {
			log("error on canGoBack", e);
			return false;
		}
	}

	/**
	 * Same blocking rule and false-on-error behaviour as canGoBack.
	 */
	public boolean canGoForward() {
		Callable<Boolean> action = new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mWebView != null && mWebView.canGoForward();
			}
		};
		try {
			return callOnUiThread(action);
		} catch (CancellationException e) {
			log("error on canGoForward", e);
			return false;
		} catch (ExecutionException e) {
			log("error on canGoForward", e);
			return false;
		} catch (InterruptedException e) {
			log("error on canGoForward", e);
			return false;
		}
	}

	public void goBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				mWebView.goBack();
			}
		});
	}

	public void goForward() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				mWebView.goForward();
			}
		});
	}

	public void reload() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;

				String failingUrl = mFailingUrl;
				if (failingUrl != null) {
					mFailingUrl = null;
					loadUrl(failingUrl);
				} else {
					mWebView.reload();
				}
			}
		});
	}

	/**
	 * Params are built on the calling thread and applied on the UI thread. Each call replaces all
	 * four margins rather than adding to them, so setMargins(0, 100, 0, 0) leaves the top 100
	 * pixels of the layout uncovered.
	 */
	public void setMargins(final int left, final int top, final int right, final int bottom) {
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				mWebView.setLayoutParams(params);
			}
		});
	}

	public void setVisibility(final boolean visibility) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;

				if (visibility) {
					mWebView.setVisibility(View.VISIBLE);
					// Focus goes to the shared layout first and then to the WebView, so the
					// WebView receives key input.
					sLayout.requestFocus();
					mWebView.requestFocus();
				} else {
					mWebView.setVisibility(View.GONE);
				}
			}
		});
	}

	public void setScaleToFit(final boolean scale) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;

				// Overview mode and the wide viewport are switched together, which fits the page
				// to the view's width.
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setLoadWithOverviewMode(scale);
				webSettings.setUseWideViewPort(scale);
			}
		});
	}

	public void evaluateJs(String js) {
		if (js == null)
			return;

		final String jsCopy = js;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				// The script runs by loading a javascript: URL; no result comes back to the
				// caller.
				mWebView.loadUrl("javascript:" + jsCopy);
			}
		});
	}

	public void fireKeyDownEvent(final short keyCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				// Only a key-down event is dispatched; no matching key-up follows.
				mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			}
		});
	}

	public void clearCache() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				mWebView.clearCache(true);
			}
		});
	}

	public void destroy() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				// The view is detached from the shared layout and its clients are cleared before
				// destroy, so no further callbacks reach the adapter. Setting mWebView to null
				// makes every later call a no-op.
				sLayout.removeView(mWebView);
				mWebView.stopLoading();
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				mWebView.removeAllViews();
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
					mWebView.freeMemory();
				}
				mWebView.destroy();
				mWebView = null;
			}
		});
	}

	boolean isDefaultHeadersRequired() {
		// An empty header map counts as no headers.
		return (mDefaultHeadersRequired && mDefaultHeaders != null && !mDefaultHeaders.isEmpty());
	}

	void setDefaultHeadersRequired(boolean defaultHeadersRequired) {
		mDefaultHeadersRequired = defaultHeadersRequired;
	}

	void sendMessage(String method, String message) {
		// Goes to the Unity GameObject named at initialize; before initialize the receiver name is
		// null.
		UnityPlayer.UnitySendMessage(mReceiverName, method, message);
	}

	void setFailingUrl(String failingUrl) {
		mFailingUrl = failingUrl;
	}

	/**
	 * Uses the activity Unity reports at call time, not one captured earlier.
	 */
	void runOnUiThread(Runnable action) {
		UnityPlayer.currentActivity.runOnUiThread(action);
	}

	void log(String message) {
		if (!Config.isDebug())
			return;
		Log.d("WebViewAdapter", message);
	}

	private void log(String message, Exception e) {
		if (!Config.isDebug())
			return;
		Log.d("WebViewAdapter", message, e);
	}

	private static <T> T callOnUiThread(Callable<T> action) throws ExecutionException, CancellationException,
			InterruptedException {
		// Created once, on first use, from whichever thread calls. If the main looper does not
		// exist yet, the call fails as a cancellation, which callers handle like any other error.
		if (sUiHandler == null) {
			Looper looper = Looper.getMainLooper();
			if (looper == null)
				throw new CancellationException("MainLooper still not created");
			sUiHandler = new Handler(looper);
		}

		FutureTask<T> task = new FutureTask<T>(action);
		sUiHandler.post(task);
		// get() waits for the UI thread to run the task; an exception thrown by the action arrives
		// wrapped in ExecutionException.
		return task.get();
	}
}
