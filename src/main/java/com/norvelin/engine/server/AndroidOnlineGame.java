/*
 * Talks to a game server over HTTP on Android, with one-shot JSON requests through request and a
 * long-lived server-sent event stream per match token on a single daemon thread. watch starts the
 * stream, while stopWatching and close end it by bumping a generation counter that each loop
 * checks, so an older loop exits when a newer watch begins. Match state from events and pause
 * responses sets the activeMatch and timedMatch flags. Losing the default network during an active
 * timed match marks a pause as pending, and it is sent only if internet is back after at least two
 * seconds; checking sooner with internet drops it. Connection changes reach the listener only when
 * the reported value flips.
 */
package com.norvelin.engine.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import com.norvelin.game.BuildConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class AndroidOnlineGame {
	private static final String TAG = "NorveLinOnline";
	private static final int MAX_REQUEST_BYTES = 64 * 1024;
	private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
	/**
	 * Outages shorter than this, measured from onLost to a check that finds internet available,
	 * cancel the pending pause instead of sending it.
	 */
	private static final long PAUSE_LOSS_GRACE_MS = 2_000L;
	private final ConnectivityManager connectivity;
	private final ConnectivityManager.NetworkCallback
			networkCallback;
	/**
	 * One thread means a new watch's loop queues until the old loop sees the generation change and
	 * returns; as a daemon it won't keep the process alive.
	 */
	private final ExecutorService events = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "norvelin-online-events");
		thread.setDaemon(true);
		return thread;
	});
	private final Consumer<Map<String, Object>> stateListener;
	private final Consumer<Boolean> connectionListener;
	/**
	 * Held so onLost and stopWatching can disconnect a read blocked on another thread.
	 */
	private volatile HttpURLConnection eventConnection;
	private volatile boolean closed;
	private volatile boolean activeMatch;
	private volatile boolean timedMatch;
	private volatile boolean pausePending;
	private volatile long disconnectedAt;
	private volatile String watchedToken;
	/**
	 * Null until the first signal, so the first report always reaches the listener.
	 */
	private volatile Boolean connected;
	/**
	 * Each event loop captures this value at start and stops once stopWatching has incremented it.
	 */
	private volatile int generation;

	AndroidOnlineGame(
			Context context,
			Consumer<Map<String, Object>> stateListener,
			Consumer<Boolean> connectionListener
	) {
		this.stateListener = stateListener;
		this.connectionListener = connectionListener;
		connectivity = context.getSystemService(ConnectivityManager.class);
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onLost(Network network) {
				if (!activeMatch || !timedMatch) {
					return;
				}
				disconnectedAt = SystemClock.elapsedRealtime();
				pausePending = true;
				signal(false);
				HttpURLConnection active = eventConnection;
				if (active != null) {
					// Disconnecting makes the blocked readLine fail, sending the event loop into
					// its IOException branch, which may request the pause and then reconnects.
					active.disconnect();
				}
			}
		};
		connectivity.registerDefaultNetworkCallback(networkCallback);
	}

	boolean hasInternet() {
		Network network = connectivity.getActiveNetwork();
		if (network == null) {
			return false;
		}
		NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
		// VALIDATED means the system has confirmed reachability, so a connected but unvalidated
		// network counts as offline here.
		return capabilities != null
				&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	Response request(String route, String body) throws IOException {
		HttpURLConnection connection = open(route, body == null ? "GET" : "POST", 10_000);
		try {
			if (body != null) {
				byte[] request = body.getBytes(StandardCharsets.UTF_8);
				if (request.length > MAX_REQUEST_BYTES) {
					throw new IllegalArgumentException("Request is too large.");
				}
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setDoOutput(true);
				try (var output = connection.getOutputStream()) {
					output.write(request);
				}
			}
			int status = connection.getResponseCode();
			// For status 400 and up the body comes from the error stream, so the server's error
			// JSON is parsed and returned with its status rather than thrown.
			try (var input = status >= 400
					? connection.getErrorStream()
					: connection.getInputStream()) {
				if (input == null) {
					throw new IOException("Game server returned no body.");
				}
				// Reading one byte past the limit separates a body of exactly 8 MiB, which is
				// accepted, from a larger one without reading the rest.
				byte[] response = input.readNBytes(MAX_RESPONSE_BYTES + 1);
				if (response.length > MAX_RESPONSE_BYTES) {
					throw new IOException("Game server response is too large.");
				}
				return new Response(status, JsonReader.object(new String(response, StandardCharsets.UTF_8)));
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * State is refreshed before the token check so a repeat call with the same token updates the
	 * flags without restarting the stream.
	 */
	synchronized void watch(String token, Object initialState) {
		updateMatchState(initialState);
		if (token != null && token.equals(watchedToken)) {
			return;
		}
		// stopWatching clears the flags that were just set, so they are saved here and restored
		// for the new stream.
		boolean currentActive = activeMatch;
		boolean currentTimed = timedMatch;
		stopWatching();
		activeMatch = currentActive;
		timedMatch = currentTimed;
		watchedToken = token;
		// Captured after stopWatching's increment, so this loop matches the current generation.
		int selected = generation;
		events.execute(() -> eventLoop(token, selected));
	}

	synchronized void stopWatching() {
		generation++;
		pausePending = false;
		activeMatch = false;
		timedMatch = false;
		watchedToken = null;
		HttpURLConnection active = eventConnection;
		eventConnection = null;
		if (active != null) {
			active.disconnect();
		}
	}

	void close() {
		closed = true;
		stopWatching();
		connectivity.unregisterNetworkCallback(networkCallback);
		events.shutdownNow();
	}

	private void eventLoop(String token, int selected) {
		while (!closed && generation == selected) {
			try {
				if (shouldRequestPause()) {
					requestPause(token);
				}
				readEvents(token, selected);
				if (closed || generation != selected) {
					return;
				}
				// A stream that ends normally while still current goes through the failure path so
				// it reconnects.
				throw new IOException("Game event stream ended.");
			} catch (IOException ignored) {
				if (closed || generation != selected) {
					return;
				}
				signal(false);
				// A failed pause leaves pausePending set, so it is retried before the next
				// connect.
				if (shouldRequestPause()) {
					try {
						requestPause(token);
					} catch (IOException ignoredPause) {
						Log.i(TAG, "pause_deferred_until_reconnect");
					}
				}
				if (!retryDelay()) {
					return;
				}
			} catch (RuntimeException failure) {
				if (closed || generation != selected) {
					return;
				}
				Log.e(TAG, "online_event_stream_failed", failure);
				signal(false);
				if (!retryDelay()) {
					return;
				}
			}
		}
	}

	private void readEvents(String token, int selected) throws IOException {
		// If nothing arrives for 20 seconds the read throws and the loop reconnects.
		HttpURLConnection connection = open("/api/events?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8), "GET", 20_000);
		eventConnection = connection;
		try {
			int status = connection.getResponseCode();
			if (status != 200) {
				throw new IOException("Game event stream returned " + status);
			}
			signal(true);
			// Server-sent events: "event:" and "data:" lines, dispatched on a blank line.
			try (var reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String event = null;
				String data = null;
				String line;
				// Checking generation between lines lets stopWatching end the loop once the next
				// line arrives or the disconnect aborts the read.
				while (generation == selected && (line = reader.readLine()) != null) {
					if (line.startsWith("event:")) {
						event = line.substring(6).trim();
					} else if (line.startsWith("data:")) {
						// A later data line replaces an earlier one in the same event rather than
						// joining it.
						data = line.substring(5).trim();
						if (data.length() > MAX_RESPONSE_BYTES) {
							throw new IOException("Game event is too large.");
						}
					} else if (line.isEmpty()) {
						// A blank line dispatches the buffered event; names other than state and
						// state-update are dropped, and both fields reset either way.
						if ("state".equals(event) && data != null) {
							if (generation != selected) {
								return;
							}
							Map<String, Object> state = JsonReader.object(data);
							updateMatchState(state);
							stateListener.accept(state);
							if (shouldRequestPause()) {
								requestPause(token);
							}
						} else if ("state-update".equals(event) && data != null) {
							if (generation != selected) {
								return;
							}
							Map<String, Object> update = JsonReader.object(data);
							updateMatchStatePatch(update);
							// Patches are wrapped under stateUpdate so the listener can tell them
							// from full snapshots.
							stateListener.accept(Map.of("stateUpdate", update));
							if (shouldRequestPause()) {
								requestPause(token);
							}
						}
						event = null;
						data = null;
					}
				}
			}
		} finally {
			// Cleared only when no newer stream has already replaced it.
			if (eventConnection == connection) {
				eventConnection = null;
			}
			connection.disconnect();
		}
	}

	private void requestPause(String token) throws IOException {
		// Rechecked because the match may have ended or lost its timer since the pause was marked.
		if (!activeMatch || !timedMatch) {
			pausePending = false;
			return;
		}
		Response response = request(
				"/api/pause-match",
				JsonWriter.write(Map.of("token", token, "action", "approve"))
		);
		// A non-2xx reply leaves pausePending set so the next check retries.
		if (response.status() >= 200 && response.status() < 300) {
			pausePending = false;
			Object state = response.data().get("state");
			updateMatchState(state);
			if (state instanceof Map<?, ?> values) {
				@SuppressWarnings("unchecked")
				Map<String, Object> typed = (Map<String, Object>) values;
				stateListener.accept(typed);
			}
		}
	}

	private boolean shouldRequestPause() {
		if (!pausePending) {
			return false;
		}
		if (!activeMatch || !timedMatch) {
			pausePending = false;
			return false;
		}
		if (!hasInternet()) {
			return false;
		}
		// Example: lost at 10000 ms and checked with internet at 11500 gives 1500 < 2000, so the
		// pause is dropped; checked at 12500 it is sent.
		if (SystemClock.elapsedRealtime() - disconnectedAt < PAUSE_LOSS_GRACE_MS) {
			pausePending = false;
			return false;
		}
		return true;
	}

	private void updateMatchState(Object value) {
		if (!(value instanceof Map<?, ?> state)) {
			return;
		}
		// A missing or non-active status counts as inactive, and timed requires options.timed to
		// be exactly Boolean true.
		activeMatch = "active".equals(state.get("status"));
		Object rawOptions = state.get("options");
		timedMatch = rawOptions instanceof Map<?, ?> options
				&& Boolean.TRUE.equals(options.get("timed"));
		if (!activeMatch || !timedMatch) {
			pausePending = false;
		}
	}

	private void updateMatchStatePatch(Map<String, Object> update) {
		if (!(update.get("set") instanceof Map<?, ?> changed)) {
			return;
		}
		// A patch changes only the fields present under set; absent keys keep their previous
		// values.
		if (changed.containsKey("status")) {
			activeMatch = "active".equals(changed.get("status"));
		}
		if (changed.get("options") instanceof Map<?, ?> options) {
			timedMatch = Boolean.TRUE.equals(options.get("timed"));
		}
		if (!activeMatch || !timedMatch) {
			pausePending = false;
		}
	}

	private static HttpURLConnection open(String route, String method, int readTimeout) throws IOException {
		// Only a relative /api/ path without a scheme or line breaks is accepted, so it can only
		// be appended to the configured origin.
		if (route == null || !route.startsWith("/api/") || route.contains("://") || route.contains("\r") || route.contains("\n")) {
			throw new IllegalArgumentException("Game server route is invalid.");
		}
		// A system property, when set, overrides the build-time origin.
		URL destination = new URL(System.getProperty("norvelin.server.origin", BuildConfig.SERVER_ORIGIN) + route);
		if (!"http".equals(destination.getProtocol()) && !"https".equals(destination.getProtocol())) {
			throw new IllegalArgumentException("Game server origin is invalid.");
		}
		HttpURLConnection connection = (HttpURLConnection) destination.openConnection();
		// Redirects are not followed, so a 3xx comes back as its own status.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setConnectTimeout(5_000);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	private void signal(boolean available) {
		if (connected != null && connected == available) {
			return;
		}
		connected = available;
		connectionListener.accept(available);
	}

	private static boolean retryDelay() {
		try {
			Thread.sleep(1_000L);
			return true;
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag; returning false ends the loop, as happens when close
			// calls shutdownNow.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	record Response(int status, Map<String, Object> data) {
		String encoded() {
			// Wraps status and body into one JSON object.
			return JsonWriter.write(Map.of("status", status, "data", data));
		}
	}
}
