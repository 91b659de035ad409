/*
 * Shadows WebView so that every script passed to evaluateJavascript is also appended, in order, to
 * scripts, which Page reads by index. The superclass call keeps ShadowWebView's own record of the
 * last script.
 */
package com.norvelin.game;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the WebView is given, not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
