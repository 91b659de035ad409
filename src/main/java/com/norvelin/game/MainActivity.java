package com.norvelin.game;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.norvelin.engine.server.AndroidGameBridge;

/**
 * Shows the game's web client and answers its requests through {@link AndroidGameBridge}.
 */
public final class MainActivity extends Activity {
    /** The name the page reaches the bridge under. */
    public static final String BRIDGE_NAME = "NorveLinNative";

    private AndroidGameBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        // The page has to run script to call the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge answers from its own threads; scripts run on the web view's thread.
        bridge = new AndroidGameBridge(this, script -> webView.post(() -> webView.evaluateJavascript(script, null)));
        // Added before loadUrl because an injected object only appears to a page loaded after the
        // call.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(BuildConfig.SERVER_ORIGIN + "/");
    }

    @Override
    protected void onDestroy() {
        // The bridge is closed before the activity's own teardown. onCreate always sets it first.
        bridge.close();
        super.onDestroy();
    }
}
