/*
 * Shows a web page in a full-screen WebView added over the activity, and lets the page run native
 * handlers by name through a JavaScript bridge. start builds the view on the UI thread. Each page
 * message is also moved to the UI thread before its handler runs. Closing removes and destroys the
 * view, then tells the delegate.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A form page shown in a WebView over the activity. The page calls
 * TTPForm.postMessage(action, paramsJson); each action runs the handler added for it, and the
 * action "close" closes the form.
 */
public class TTPFormWebView {
    private static final String TAG = TTPFormWebView.class.getSimpleName();
    public static final String JAVASCRIPT_INTERFACE_NAME = "TTPForm";

    public interface Delegate {
        /** Runs once the form has closed. */
        void onClosed(TTPFormWebView formWebView);
    }

    public interface Action {
        void run(@Nullable JSONObject params);
    }

    private final String mStore;
    /**
     * Holds one handler per action name; adding a handler under an existing name replaces it,
     * including the built-in close.
     */
    private final Map<String, Action> mActions = new HashMap<>();
    private Delegate mDelegate;
    private Activity mActivity;
    private WebView mWebView;

    public TTPFormWebView(String store) {
        mStore = store;
        mActions.put("close", this::closeWebView);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void addAction(String name, Action action) {
        mActions.put(name, action);
    }

    public void start(String url, Activity activity) {
        Log.d(TAG, "start: store=" + mStore + " url=" + url);
        mActivity = activity;
        // Views may only be created and attached on the UI thread, so all view work is posted
        // there.
        activity.runOnUiThread(() -> {
            mWebView = new WebView(activity);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new Bridge(), JAVASCRIPT_INTERFACE_NAME);
            activity.addContentView(mWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.loadUrl(url);
        });
    }

    /**
     * Both close and page messages use the activity that start stores, so start must run first.
     */
    public void closeWebView(@Nullable JSONObject params) {
        mActivity.runOnUiThread(() -> {
            // A second close, for example one from the page and one from the host, finds no view
            // and returns without calling the delegate again.
            if (mWebView == null) {
                return;
            }
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
            if (mDelegate != null) {
                mDelegate.onClosed(this);
            }
        });
    }

    /** What the page calls; WebView calls it off the UI thread. */
    public class Bridge {
        @JavascriptInterface
        public void postMessage(String action, String paramsJson) {
            // Moves to the UI thread because handlers touch views and the actions map is a plain
            // HashMap.
            mActivity.runOnUiThread(() -> {
                Action handler = mActions.get(action);
                if (handler == null) {
                    Log.e(TAG, "postMessage: unknown action " + action);
                    return;
                }
                try {
                    // A null paramsJson gives the handler a null object; malformed JSON is logged
                    // and the handler is skipped.
                    handler.run(paramsJson == null ? null : new JSONObject(paramsJson));
                } catch (JSONException e) {
                    Log.e(TAG, "postMessage: bad params for " + action + ": " + e.getMessage());
                }
            });
        }
    }
}
