/*
 * Connects a WebView page to the offline game engine and the online game service. The page calls
 * requestAsync with an id, a route and a JSON body, and the work runs on one of two single-thread
 * executors. request then decides whether local guest sessions or AndroidOnlineGame answers, and
 * the JSON reply goes back as a __norvelinNativeResolve script run through the javascript
 * consumer. State pushes from local sessions and connection changes from the online side reach the
 * page the same way through queueState and queueConnection. The offline match journal lives in
 * SharedPreferences: the constructor restores it and persist rewrites it after local changes.
 */
package com.norvelin.engine.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

public final class AndroidGameBridge {
  private static final String TAG = "NorveLinOffline";
  private static final int MAX_BODY_LENGTH = 64 * 1024;
  /**
   * While there is no internet these routes are refused with 503. When they carry a body they are
   * forwarded to the online service unchanged.
   */
  private static final Set<String> ACCOUNT_PATHS = Set.of(
      "/api/account/create", "/api/account/login", "/api/account/profile",
      "/api/account/offline/sync", "/api/account/matches", "/api/account/history",
      "/api/account/replay", "/api/account/public", "/api/account/search",
      "/api/account/friends", "/api/account/logout", "/api/account/colors",
      "/api/account/friend/request", "/api/account/friend/respond",
      "/api/account/trade/create", "/api/account/trade/modify",
      "/api/account/trade/respond", "/api/account/match/resume");

  private final Consumer<String> javascript;
  private final GuestMatchSessions sessions;
  private final GuestGameApi game;
  private final AndroidOnlineGame online;
  private final SharedPreferences storage;
  /**
   * Runs requests on local sessions and their state pushes. Being single-threaded, it runs them
   * one at a time in submission order, and its daemon thread does not hold the process open.
   */
  private final ExecutorService localRequests =
      Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "norvelin-native-requests");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Runs online requests, joins, connection pushes and online match cleanup, so slow network calls
   * do not hold up local-session requests.
   */
  private final ExecutorService networkRequests =
      Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "norvelin-network-requests");
        thread.setDaemon(true);
        return thread;
      });
  private volatile boolean closed;
  private String lastSaved;
  private String lastSavedMarker;

  public AndroidGameBridge(
      Context context,
      Consumer<String> javascript) {
    this.javascript = javascript;
    sessions = new GuestMatchSessions(true, this::queueState);
    game = new GuestGameApi(sessions);
    online = new AndroidOnlineGame(context, this::queueState, this::queueConnection);
    storage = context.getSharedPreferences("norvelin-offline-match", Context.MODE_PRIVATE);
    lastSaved = storage.getString("journal", null);
    if (lastSaved != null) {
      // A stored journal that fails to restore is only logged. lastSavedMarker then stays null
      // while lastSaved keeps the stored text, so a later persist with no journal to export
      // removes the stored entry.
      try {
        sessions.restoreJournal(JsonReader.object(lastSaved));
        lastSavedMarker = sessions.journalMarker();
      } catch (RuntimeException failure) {
        Log.e(TAG, "offline_match_restore_failed", failure);
      }
    }
  }

  /**
   * closed is set first so that no new callbacks are queued. shutdownNow tries to interrupt the
   * running tasks and drops queued requests, which then never get a response. persist runs after
   * both executors stop, so the last journal is saved before the sessions close.
   */
  public void close() {
    closed = true;
    localRequests.shutdownNow();
    networkRequests.shutdownNow();
    persist();
    sessions.close();
    online.close();
  }

  @JavascriptInterface
  public void requestAsync(String requestId, String route, String body) {
    // Ids that are null, or that are not 1 to 80 letters, digits, underscores or hyphens, are
    // dropped without any reply.
    if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,80}")) {
      return;
    }
    final long queuedAt = System.nanoTime();
    try {
      final ExecutorService executor = requestExecutor(route, body);
      executor.execute(
          () -> {
            final long startedAt = System.nanoTime();
            warnSlow("native_request_queue", route, startedAt - queuedAt);
            final String response = request(route, body);
            warnSlow("native_request", route, System.nanoTime() - startedAt);
            sendResponse(requestId, response);
          });
    } catch (RejectedExecutionException failure) {
      sendResponse(requestId, failure(503, "Local game is closing."));
    }
  }

  /**
   * Checks run in order and the first match answers: account routes, a state poll, a join, a local
   * AI match, then any other route. That last route goes to a local session when one holds the
   * token and the path is supported, and otherwise to the online service. An
   * IllegalArgumentException becomes a 400 with its message; any other exception is logged and
   * becomes a 500.
   */
  private String request(String route, String body) {
    try {
      if (route == null || route.length() > 512 || body != null && body.length() > MAX_BODY_LENGTH) {
        throw new IllegalArgumentException("Request is too large.");
      }
      final String path = route.split("\\?", 2)[0];
      final Map<String, Object> payload = body == null
          ? Collections.emptyMap()
          : JsonReader.object(body);
      if (ACCOUNT_PATHS.contains(path) && !online.hasInternet()) {
        return failure(503, "Account service is offline. Changes will sync later.");
      }
      if (body != null && ACCOUNT_PATHS.contains(path)) {
        return online.request(route, body).encoded();
      }
      // A poll for a local session is answered from its snapshot with no network access. Any other
      // token is fetched online and, on a status below 300, watched for further state.
      if (path.equals("/api/state") && body == null) {
        final String token = queryToken(route);
        if (sessions.hasSession(token)) {
          final Map<String, Object> state = sessions.snapshot(token);
          persist();
          return stateResponse(Map.of("state", state));
        }
        final AndroidOnlineGame.Response response = online.request(route, null);
        if (response.status() < 300) {
          online.watch(token, response.data().get("state"));
        }
        return stateResponse(response);
      }
      if (path.equals("/api/join") && body != null) {
        // A leftover offline journal blocks a new match unless discardFinishedJournal clears it as
        // finished.
        if (sessions.exportJournal() != null && !sessions.discardFinishedJournal()) {
          throw new IllegalArgumentException("Finish the current offline match before starting another.");
        }
        // Online matchmaking is tried first. Only an IOException falls back to a local table; an
        // online error status is returned as it is.
        if (online.hasInternet()) {
          try {
            final AndroidOnlineGame.Response response = online.request(route, body);
            final Object token = response.data().get("token");
            if (response.status() < 300 && token instanceof String onlineToken) {
              online.watch(onlineToken, response.data().get("state"));
            }
            return stateResponse(response);
          } catch (IOException failure) {
            Log.i(TAG, "online_matchmaking_unavailable_using_local_table");
          }
        }
        // The seat count defaults to 2, and intValue truncates, so 4 and 4.5 both give a four-seat
        // table. The local table is always untimed.
        final Object seats = payload.getOrDefault("playerLimit", 2L);
        if (!(seats instanceof Number seatCount) || !Set.of(2, 4, 7).contains(seatCount.intValue())) {
          throw new IllegalArgumentException(
              "Offline play supports two-, four-, or seven-player tables.");
        }
        final Map<String, Object> options = new LinkedHashMap<>(payload);
        options.put("timed", false);
        options.put("playerLimit", seatCount.longValue());
        final Map<String, Object> joined = game.post(path, options);
        final String token = (String) joined.get("token");
        persist();
        return stateResponse(Map.of("token", token, "state", joined.get("state")));
      }
      if (path.equals("/api/local-ai") && body != null) {
        if (sessions.exportJournal() != null && !sessions.discardFinishedJournal()) {
          throw new IllegalArgumentException("Finish the current offline match before starting another.");
        }
        final Object onlineTokenValue = payload.get("onlineToken");
        final String onlineToken = onlineTokenValue instanceof String text
            ? text
            : "";
        // Watching stops before the local match starts, and the online match is ended only after
        // the local one has been created and saved; a missing onlineToken leaves it alone.
        online.stopWatching();
        final Map<String, Object> result = game.post(path, payload);
        persist();
        cancelOnlineMatch(onlineToken);
        return stateResponse(result);
      }
      final String token = body == null
          ? queryToken(route)
          : stringToken(payload);
      if (body != null && game.supports(path) && sessions.hasSession(token)) {
        final Map<String, Object> result = game.post(path, payload);
        persist();
        return stateResponse(result);
      }
      // A supported action with no local session and no internet is answered with 503 instead of
      // being sent to the network.
      if (body != null && game.supports(path) && !online.hasInternet()) {
        return failure(503, "Action queued until the game server is online.");
      }
      final AndroidOnlineGame.Response response = online.request(route, body);
      if (path.equals("/api/end-match") && response.status() < 300) {
        online.stopWatching();
      }
      return stateResponse(response);
    } catch (IllegalArgumentException badRequest) {
      return failure(400, badRequest.getMessage());
    } catch (Exception unexpected) {
      // Only the part of the route before the query is logged, so query values such as the token
      // stay out of the log.
      Log.e(TAG, "native_request_failed path=" + safePath(route), unexpected);
      return failure(500, "Game request failed.");
    }
  }

  /**
   * Both arguments are written as JSON strings, so the page receives the response as text to
   * parse. Nothing is sent once close has started.
   */
  private void sendResponse(String requestId, String response) {
    if (closed) return;
    try {
      javascript.accept(
          "globalThis.__norvelinNativeResolve(" + JsonWriter.write(requestId) + ","
              + JsonWriter.write(response) + ");");
    } catch (RuntimeException failure) {
      Log.e(TAG, "native_response_callback_failed", failure);
    }
  }

  @JavascriptInterface
  public boolean hasLocalSession(String token) {
    return sessions.hasSession(token);
  }

  /**
   * The state is persisted before it is pushed, so the journal is saved before the page sees that
   * state. The state is encoded to JSON and then again as a string literal, so the page receives
   * text.
   */
  private void sendState(Map<String, Object> state) {
    if (closed) return;
    persist();
    try {
      final String encoded = JsonWriter.write(state);
      javascript.accept(
          "globalThis.__norvelinNativeState(" + JsonWriter.write(encoded) + ");");
    } catch (RuntimeException failure) {
      Log.e(TAG, "native_state_callback_failed", failure);
    }
  }

  /**
   * When this is called from a task on localRequests, the push runs after that task finishes, and
   * so after that task's response.
   */
  private void queueState(Map<String, Object> state) {
    if (closed) return;
    try {
      localRequests.execute(() -> sendState(state));
    } catch (RejectedExecutionException ignored) {
      Log.i(TAG, "native_state_callback_skipped_closing");
    }
  }

  private void queueConnection(boolean connected) {
    if (closed) return;
    try {
      networkRequests.execute(
          () -> javascript.accept("globalThis.__norvelinNativeConnection(" + connected + ");"));
    } catch (RejectedExecutionException ignored) {
      Log.i(TAG, "native_connection_callback_skipped_closing");
    }
  }

  /**
   * Follows the routing in request: local AI setups and supported routes with a local session go
   * to localRequests, while joins and everything else go to networkRequests.
   */
  private ExecutorService requestExecutor(String route, String body) {
    try {
      final String path = route == null ? "" : route.split("\\?", 2)[0];
      final Map<String, Object> payload = body == null
          ? Collections.emptyMap()
          : JsonReader.object(body);
      if (path.equals("/api/local-ai")) return localRequests;
      if (path.equals("/api/join")) return networkRequests;
      final String token = body == null ? queryToken(route) : stringToken(payload);
      if (game.supports(path) && sessions.hasSession(token)) return localRequests;
    } catch (RuntimeException ignored) {
      // Malformed requests are reported when the request itself runs.
    }
    return networkRequests;
  }

  /**
   * Ends the abandoned online match in the background; its reply is ignored and an IOException is
   * only logged.
   */
  private void cancelOnlineMatch(String token) {
    if (token.isEmpty() || closed) return;
    try {
      networkRequests.execute(
          () -> {
            try {
              online.request("/api/end-match", JsonWriter.write(Map.of("token", token)));
            } catch (IOException ignored) {
              Log.i(TAG, "online_matchmaking_cleanup_deferred");
            }
          });
    } catch (RejectedExecutionException ignored) {
      Log.i(TAG, "online_matchmaking_cleanup_skipped_closing");
    }
  }

  private static void warnSlow(String operation, String route, long nanoseconds) {
    // Integer division truncates, so 99,999,999 ns counts as 99 ms and is not logged, while
    // 250,000,000 ns logs 250.
    final long milliseconds = nanoseconds / 1_000_000L;
    if (milliseconds < 100) return;
    Log.w(TAG, operation + "_slow path=" + safePath(route) + " milliseconds=" + milliseconds);
  }

  private static String safePath(String route) {
    return route == null ? "unknown" : route.split("\\?", 2)[0];
  }

  /**
   * Synchronized because both executors and close call it. Work is skipped when the journal marker
   * is unchanged and non-null, or when both markers are null and nothing is stored. Otherwise the
   * encoded journal is compared with the stored text and written only if it differs, and a null
   * journal removes the key.
   */
  private synchronized void persist() {
    final String marker = sessions.journalMarker();
    if (Objects.equals(marker, lastSavedMarker) && (marker != null || lastSaved == null)) {
      return;
    }
    final Map<String, Object> data = sessions.exportJournal();
    final String encoded = data == null ? null : JsonWriter.write(data);
    if (Objects.equals(encoded, lastSaved)) return;
    final SharedPreferences.Editor editor = storage.edit();
    if (encoded == null) {
      editor.remove("journal");
    } else {
      editor.putString("journal", encoded);
    }
    editor.apply();
    lastSaved = encoded;
    lastSavedMarker = marker;
  }

  /**
   * Returns the first token parameter, URL-decoded as UTF-8, or empty when there is none; a bare
   * token with no = also gives empty. Example: /api/state?x=1&token=a%20b gives "a b". A malformed
   * escape makes decode throw IllegalArgumentException, which request turns into a 400.
   */
  private static String queryToken(String route) {
    final int query = route.indexOf('?');
    if (query < 0) return "";
    final String[] parameters = route.substring(query + 1).split("&");
    for (String parameter : parameters) {
      final String[] pair = parameter.split("=", 2);
      if (pair[0].equals("token")) {
        return URLDecoder.decode(pair.length == 2 ? pair[1] : "", StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  private static String stringToken(Map<String, Object> payload) {
    final Object token = payload.get("token");
    return token instanceof String text ? text : "";
  }

  /**
   * Local results are wrapped as status 200 with a data field, the same shape failure uses.
   */
  private static String success(Map<String, Object> data) {
    return JsonWriter.write(Map.of("status", 200, "data", data));
  }

  private String stateResponse(Map<String, Object> data) {
    return success(data);
  }

  private String stateResponse(AndroidOnlineGame.Response response) {
    return response.encoded();
  }

  private static String failure(int status, String message) {
    return JsonWriter.write(Map.of("status", status, "data", Map.of("error", message)));
  }
}
