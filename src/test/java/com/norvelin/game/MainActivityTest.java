/*
 * Drives MainActivity's offline routes under Robolectric. Each test's Page builds the activity,
 * sends JSON requests through its JavaScript bridge, and reads answers and pushed states back from
 * the scripts the WebView evaluated. The tests check seat counts, AI filling, session lookup,
 * ending a match, and resuming a journaled match after the activity is recreated. moveAndAwaitAi
 * plays one human turn and then waits for the AI's reply.
 */
package com.norvelin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norvelin.game.Page.error;
import static com.norvelin.game.Page.state;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import com.norvelin.engine.server.Moves;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The offline jobs, through the real activity and bridge, with this test doing the page's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for every test method, so each test starts with a newly built
     * activity through this Page.
     */
    private final Page page = new Page();

    private JSONObject localAi() throws Exception {
        return page.request("/api/local-ai", "{\"playerLimit\":2,\"count\":1}").getJSONObject("data");
    }

    /** Moves a unit of the page's player and waits until the AI has answered with its own turn. */
    private JSONObject moveAndAwaitAi(String token) throws Exception {
        // Moves.firstMove builds the move body from the token and the current state, so the state
        // has to be read first.
        JSONObject before = state(page.request("/api/state?token=" + token, null));
        // Scripts before this index came before the move, so the wait below can't match an older
        // turn-0 state.
        int mark = page.received.size();
        JSONObject moved = state(page.request("/api/move", Moves.firstMove(token, before.toString())));
        // A move may leave a piece able to continue, and skipping ends the turn, so the loop runs
        // until continuationPiece is null.
        while (!moved.isNull("continuationPiece")) {
            moved = state(page.request("/api/skip", "{\"token\":\"" + token + "\"}"));
        }
        assertEquals(moved.getString("lastAction"), 1, moved.getInt("turn"));
        int revision = moved.getInt("revision");
        // Matches the first pushed state that is back on turn 0 with a newer revision, which means
        // the AI has moved. If this state has revision 5, a script with "revision":7, passes and
        // one with 5 does not. The regex needs a comma after the number.
        String reply = page.await(mark, line -> line.startsWith("state ") && line.contains("\"turn\":0,")
            && Integer.parseInt(line.replaceAll(".*\"revision\":(\\d+),.*", "$1")) > revision);
        // Drops the six characters of the "state " prefix that Page puts on pushed states.
        return new JSONObject(reply.substring(6));
    }

    /**
     * Restarting must leave exactly one network callback registered, so the destroyed activity has
     * to drop its own callback while the new one adds another.
     */
    @Test
    public void startShowsTheGamePageWithTheBridgeUntilDestroyed() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        assertNotNull(page.bridge());
        assertEquals(BuildConfig.SERVER_ORIGIN + "/", page.loadedUrl());
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        page.restart();
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    /**
     * Only 2, 4 or 7 seats are accepted. A seven-seat table is 31 wide, stays waiting and untimed,
     * and blocks a second join until it ends. Truncated JSON gets a 400.
     */
    @Test
    public void offlineTableTakesTwoFourOrSevenSeatsOneMatchAtATime() throws Exception {
        assertEquals("Offline play supports two-, four-, or seven-player tables.",
            error(page.request("/api/join", "{\"playerLimit\":3}"), 400));
        JSONObject seven = state(page.request("/api/join", "{\"playerLimit\":7,\"name\":\"Ann\"}"));
        assertEquals(31, seven.getInt("boardWidth"));
        assertEquals("waiting", seven.getString("status"));
        assertFalse(seven.getJSONObject("options").getBoolean("timed"));
        assertEquals("Finish the current offline match before starting another.",
            error(page.request("/api/join", "{\"playerLimit\":2}"), 400));
        assertTrue(error(page.request("/api/join", "{\"playerLimit\":"), 400).startsWith("Malformed JSON"));
    }

    @Test
    public void quickMatchAgainstAiPlaysTheAiTurnsToThePage() throws Exception {
        JSONObject joined = localAi();
        assertEquals("active", joined.getJSONObject("state").getString("status"));
        JSONObject reply = moveAndAwaitAi(joined.getString("token"));
        assertTrue(reply.getString("lastAction"), reply.getString("lastAction").contains("Ebony"));
    }

    /**
     * The join takes one of the four seats, so count 4 is one too many, while count 3 fills the
     * table and makes it active.
     */
    @Test
    public void addAiFillsAWaitingTable() throws Exception {
        String token = page.request("/api/join", "{\"playerLimit\":4}").getJSONObject("data").getString("token");
        assertEquals("AI seats may be added while space is open.",
            error(page.request("/api/add-ai", "{\"token\":\"" + token + "\",\"count\":4}"), 400));
        JSONObject filled = state(page.request("/api/add-ai", "{\"token\":\"" + token + "\",\"count\":3}"));
        assertEquals("active", filled.getString("status"));
        assertEquals(3, filled.getJSONArray("aiPlayers").length());
    }

    @Test
    public void stateIsReadForTheLocalSession() throws Exception {
        JSONObject joined = localAi();
        String token = joined.getString("token");
        assertTrue(page.bridge().hasLocalSession(token));
        assertFalse(page.bridge().hasLocalSession("unknown"));
        JSONObject read = state(page.request("/api/state?token=" + token, null));
        assertEquals(joined.getJSONObject("state").getString("gameId"), read.getString("gameId"));
        assertEquals(joined.getJSONObject("state").getInt("revision"), read.getInt("revision"));
    }

    /**
     * Ending the match sends the page to the lobby and drops the session, so a new join succeeds
     * instead of failing with the finish-the-current-match error.
     */
    @Test
    public void endMatchLeavesTheTableForANewOne() throws Exception {
        String token = localAi().getString("token");
        JSONObject left = page.request("/api/end-match", "{\"token\":\"" + token + "\"}");
        assertTrue(left.getJSONObject("data").getBoolean("lobby"));
        assertFalse(page.bridge().hasLocalSession(token));
        assertEquals(200, page.request("/api/join", "{\"playerLimit\":4}").getInt("status"));
    }

    @Test
    public void restartResumesTheJournaledMatch() throws Exception {
        String token = localAi().getString("token");
        JSONObject played = moveAndAwaitAi(token);
        // Destroys and recreates the activity, so the same revision and pieces must come back from
        // the journal, read through the new bridge.
        page.restart();
        assertTrue(page.bridge().hasLocalSession(token));
        JSONObject resumed = state(page.request("/api/state?token=" + token, null));
        assertEquals(played.getInt("revision"), resumed.getInt("revision"));
        assertEquals(played.getJSONArray("pieces").toString(), resumed.getJSONArray("pieces").toString());
    }
}
