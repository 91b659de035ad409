package com.norvelin.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.norvelin.engine.server.AndroidGameBridge;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Does the web page's part under Robolectric: sends requests through the bridge that MainActivity
 * registered, and reads back every script the WebView is given. Needs RecordingWebView as a shadow.
 */
public final class Page {
    private static final String ORIGIN = "norvelin.server.origin";
    /** Each script the WebView received, as "response ID JSON", "state JSON" or "connection BOOL". */
    public final List<String> received = new ArrayList<>();
    /** The game server's origin, kept while the network is taken. */
    private String origin;
    private ActivityController<MainActivity> controller;
    private RecordingWebView webView;
    private AndroidGameBridge bridge;
    /**
     * Index into webView.scripts of the next script to copy into received.
     */
    private int read;
    private int requests;

    public Page() {
        start();
    }

    public AndroidGameBridge bridge() {
        return bridge;
    }

    public String loadedUrl() {
        return webView.getLastLoadedUrl();
    }

    /** Sends one request as the page does (a null body is a GET) and waits for its answer. */
    public JSONObject request(String route, String body) throws JSONException {
        // IDs r1, r2, ... stay unique for this Page's life, across restarts and after received is
        // cleared, so a response is matched by its prefix alone.
        String id = "r" + ++requests;
        bridge.requestAsync(id, route, body);
        String prefix = "response " + id + " ";
        // Scans from 0; the unique id rules out an older match.
        return new JSONObject(await(0, line -> line.startsWith(prefix)).substring(prefix.length()));
    }

    /** The state of a 200 response. */
    public static JSONObject state(JSONObject response) throws JSONException {
        assertEquals(response.toString(), 200, response.getInt("status"));
        return response.getJSONObject("data").getJSONObject("state");
    }

    /** The error message of a response with that status. */
    public static String error(JSONObject response, int status) throws JSONException {
        assertEquals(response.toString(), status, response.getInt("status"));
        return response.getJSONObject("data").getString("error");
    }

    /** Waits up to 20 s for a script from received's index from on that matches the test. */
    public String await(int from, Predicate<String> test) {
        // Wall-clock deadline, 20 000 ms from now.
        long deadline = System.currentTimeMillis() + 20_000;
        for (int seen = from; ; ) {
            // Answers posted to the main thread run and reach the WebView only when the looper is
            // idled here.
            drain();
            for (; seen < received.size(); seen++) {
                if (test.test(received.get(seen))) {
                    return received.get(seen);
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No such script arrived; received " + received);
            }
            sleep();
        }
    }

    /** Runs what is posted to the main thread and collects the scripts it evaluated. */
    public void drain() {
        // idle runs only tasks already due; delayed ones wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        for (; read < webView.scripts.size(); read++) {
            received.add(decode(webView.scripts.get(read)));
        }
    }

    /** Destroys the activity and creates it again, as when the app is reopened. */
    public void restart() {
        // Teardown in Android's lifecycle order; start then builds a fresh activity, WebView and
        // bridge.
        controller.pause().stop().destroy();
        start();
    }

    /** Gives or takes the validated network; taking it also takes the game server, as on Android. */
    public void network(boolean online) throws IOException {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A fresh instance, so the offline branch yields capabilities without VALIDATED or
        // INTERNET.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Restores only an origin saved by an earlier offline call; a second online call leaves
        // the property alone.
        if (online && origin != null) {
            System.setProperty(ORIGIN, origin);
            origin = null;
        } else if (!online) {
            // As on Android without a network: the game server can't be reached (a closed loopback
            // port stands in for it), and the default network callbacks hear onLost.
            origin = origin != null ? origin : System.getProperty(ORIGIN, BuildConfig.SERVER_ORIGIN);
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty(ORIGIN, "http://127.0.0.1:" + closed.getLocalPort());
            }
            // Callbacks are invoked directly on the test thread.
            shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(connectivity.getActiveNetwork()));
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The WebView is taken to be the first child of the content view.
        WebView view = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        webView = Shadow.extract(view);
        bridge = (AndroidGameBridge) webView.getJavascriptInterface(MainActivity.BRIDGE_NAME);
        // Scripts evaluated during setup are skipped; received only gets those that follow.
        read = webView.scripts.size();
    }

    private static String decode(String script) {
        // 16 is the length of "__norvelinNative"; the name runs from there to the first '(', e.g.
        // Resolve. The arguments are parsed as a JSON array, so
        // __norvelinNativeResolve("r1","{...}") gives "response r1 {...}".
        String name = script.substring(script.indexOf("__norvelinNative") + 16, script.indexOf('('));
        try {
            JSONArray arguments = new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
            return switch (name) {
                case "Resolve" -> "response " + arguments.getString(0) + " " + arguments.getString(1);
                case "State" -> "state " + arguments.getString(0);
                // Any other name is read as the connection call; its argument is printed as is,
                // e.g. true.
                default -> "connection " + arguments.get(0);
            };
        } catch (JSONException malformed) {
            throw new AssertionError("Malformed script: " + script, malformed);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException interrupted) {
            // Keeps the interrupt flag for the caller before failing.
            Thread.currentThread().interrupt();
            throw new AssertionError(interrupted);
        }
    }
}
