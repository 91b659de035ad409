/*
 * Before each test, runs GameServerStandIn as a separate JVM on a free loopback port, points the
 * app at it through the norvelin.server.origin property and gives the page a validated network.
 * After each test, it recreates the activity, kills the process and clears the property. The tests
 * cover online joins and event streams, actions and account routes that need the server, pausing a
 * timed match on a long network loss, a local AI match ending online matchmaking, and falling back
 * to a local table.
 */
package com.norvelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.norvelin.game.Page.error;
import static com.norvelin.game.Page.state;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The online jobs against the stand-in game server of stubs/, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OnlineJobsTest {
    private Process server;
    private Page page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and stderr is merged so one reader drains all
        // output.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/classes", "stubs/GameServerStandIn.java", "0").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the first line, "listening PORT", whose second word is the port used below.
        String listening = output.readLine();
        // The stand-in logs each request it answers; reading the log keeps its pipe from filling.
        Thread log = new Thread(() -> output.lines().forEach(line -> System.out.println("stand-in: " + line)));
        log.setDaemon(true);
        log.start();
        System.setProperty("norvelin.server.origin", "http://127.0.0.1:" + listening.split(" ")[1]);
        page = new Page();
        // With no origin kept yet, this only sets validated internet capabilities.
        page.network(true);
    }

    @After
    public void stopServer() {
        // The activity is destroyed before its server goes away. Clearing the property keeps this
        // port away from other tests, because Page falls back to BuildConfig.SERVER_ORIGIN when
        // the property is not set.
        page.restart();
        server.destroy();
        System.clearProperty("norvelin.server.origin");
    }

    private String join() throws Exception {
        JSONObject joined = page.request("/api/join", "{\"playerLimit\":2}");
        assertEquals(200, joined.getInt("status"));
        return joined.getJSONObject("data").getString("token");
    }

    /** An online table filled with an AI, which makes it an active timed match. */
    private String activeMatch() throws Exception {
        String token = join();
        // With no count, the one open seat of the two-seat table is filled, which starts the
        // match.
        JSONObject filled = page.request("/api/add-ai", "{\"token\":\"" + token + "\"}");
        assertEquals("active", state(filled).getString("status"));
        return token;
    }

    @Test
    public void joinReachesTheServerAndWatchesItsEvents() throws Exception {
        String token = join();
        assertFalse(page.bridge().hasLocalSession(token));
        // Searches from index 0 because the connection and state scripts may arrive before or
        // after the join's response.
        page.await(0, line -> line.equals("connection true"));
        page.await(0, line -> line.startsWith("state {\"gameId\""));
    }

    @Test
    public void stateAndActionsGoToTheServerOrWaitForIt() throws Exception {
        String token = activeMatch();
        assertEquals("active", state(page.request("/api/state?token=" + token, null)).getString("status"));
        // The server rejects this move with its own message. Once offline, a skip is held for
        // later and answered with 503.
        assertEquals("Choose one of your own pieces.", error(page.request("/api/move",
            "{\"token\":\"" + token + "\",\"pieceId\":\"p1-flag-0\",\"q\":0,\"r\":0}"), 400));
        page.network(false);
        assertEquals("Action queued until the game server is online.",
            error(page.request("/api/skip", "{\"token\":\"" + token + "\"}"), 503));
    }

    @Test
    public void accountRoutesNeedTheServer() throws Exception {
        JSONObject created = page.request("/api/account/create", "{\"name\":\"ann\",\"password\":\"secret\"}");
        String session = created.getJSONObject("data").getString("session");
        JSONObject profile = page.request("/api/account/profile", "{\"session\":\"" + session + "\"}");
        assertEquals("ann", profile.getJSONObject("data").getJSONObject("account").getString("name"));
        page.network(false);
        assertEquals("Account service is offline. Changes will sync later.",
            error(page.request("/api/account/profile", "{\"session\":\"" + session + "\"}"), 503));
    }

    /**
     * A loss undone at once does not pause the match, even after 1.5 s of real time. A loss held
     * for 3 s of main-looper time does pause it, and the pause reaches the page as a pushed state
     * once back online.
     */
    @Test
    public void lostNetworkPausesTheTimedMatchUnlessItWasABlip() throws Exception {
        String token = activeMatch();
        // Waits for the live connection so the loss below follows an established link.
        page.await(0, line -> line.equals("connection true"));
        page.network(false);
        page.network(true);
        Thread.sleep(1_500);
        assertFalse(state(page.request("/api/state?token=" + token, null)).getBoolean("paused"));
        page.network(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.network(true);
        page.await(0, line -> line.startsWith("state ") && line.contains("\"paused\":true"));
    }

    @Test
    public void localAiMatchEndsTheOnlineMatchmaking() throws Exception {
        String online = join();
        JSONObject local = page.request("/api/local-ai", "{\"playerLimit\":2,\"onlineToken\":\"" + online + "\"}");
        assertTrue(page.bridge().hasLocalSession(local.getJSONObject("data").getString("token")));
        // Ending the online seat is not immediate, so this polls up to 100 times at 50 ms, 5 s in
        // all, until its state stops answering 200.
        for (int wait = 0; wait < 100 && page.request("/api/state?token=" + online, null).getInt("status") == 200; wait++) {
            Thread.sleep(50);
        }
        assertEquals("Session expired. Join again.", error(page.request("/api/state?token=" + online, null), 400));
    }

    @Test
    public void joinFallsBackToALocalTableWhenTheServerIsDown() throws Exception {
        // Binding port 0 and closing it at once leaves a port that nothing listens on, so the join
        // below can't reach any server.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("norvelin.server.origin", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertTrue(page.bridge().hasLocalSession(join()));
    }
}
