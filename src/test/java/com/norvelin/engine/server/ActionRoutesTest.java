/*
 * Before each test two joins with a limit of two fill the table, the first becoming host and the
 * second guest. Requests go through runtime.request as JSON text built around a seat's token; post
 * asserts the reply's data has no error and returns its state, while refusal returns that error.
 */
package com.norvelin.engine.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-match routes that a fresh two-player table reaches, through LocalGameRuntime. */
public class ActionRoutesTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own runtime, which close releases
     * afterwards.
     */
    private final LocalGameRuntime runtime = new LocalGameRuntime();
    private String host;
    private String guest;

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(String response) {
        return (Map<String, Object>) JsonReader.object(response).get("data");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String route, String token, String fields) {
        // fields is spliced in after the token, so it must be empty or start with a comma.
        Map<String, Object> data = data(runtime.request(route, "{\"token\":\"" + token + "\"" + fields + "}"));
        // Prints the whole data object if an error comes back, so the failure shows the refusal
        // message.
        assertEquals(data.toString(), null, data.get("error"));
        return (Map<String, Object>) data.get("state");
    }

    private String refusal(String route, String token, String fields) {
        return (String) data(runtime.request(route, "{\"token\":\"" + token + "\"" + fields + "}")).get("error");
    }

    @Before
    public void seatTwoPlayers() {
        host = (String) data(runtime.request("/api/join", "{\"playerLimit\":2,\"name\":\"Ann\"}")).get("token");
        guest = (String) data(runtime.request("/api/join", "{\"playerLimit\":2,\"name\":\"Bob\"}")).get("token");
    }

    @After
    public void close() {
        runtime.close();
    }

    @Test
    public void moveChangesTheBoardOrAnswersTheRule() {
        Map<String, Object> before = data(runtime.request("/api/state?token=" + host, null));
        // firstMove picks a host piece that can step onto a free grassland cell, so the move is
        // legal in the unchanged state.
        Map<String, Object> move = JsonReader.object(Moves.firstMove(host, JsonWriter.write(before.get("state"))));
        String fields = ",\"pieceId\":\"" + move.get("pieceId") + "\",\"q\":" + move.get("q") + ",\"r\":" + move.get("r");
        assertEquals("It is not your turn.", refusal("/api/move", guest, fields));
        assertEquals("That hex is outside the board.", refusal("/api/move", host, ",\"pieceId\":\"" + move.get("pieceId") + "\",\"q\":-1,\"r\":0"));
        // A stale expectedRevision is refused; 3 is the revision of a fresh table, as the
        // finish-transition test also shows, and is accepted on the next line.
        assertEquals("The board changed. Try that action again.", refusal("/api/move", host, fields + ",\"expectedRevision\":1"));
        Map<String, Object> moved = post("/api/move", host, fields + ",\"expectedRevision\":3");
        assertNotEquals(JsonWriter.write(((Map<?, ?>) before.get("state")).get("pieces")), JsonWriter.write(moved.get("pieces")));
    }

    @Test
    public void skipAndFinishTransitionNeedSomethingOpen() {
        // A fresh table has no continuation, yet finish-transition is accepted and leaves the
        // revision at 3.
        assertEquals("There is no optional continuation to skip.", refusal("/api/skip", host, ""));
        Map<String, Object> state = post("/api/finish-transition", host, ",\"expectedEndsAt\":12345");
        assertEquals(3L, state.get("revision"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boughtUnitsArePlacedBesideFriends() {
        assertEquals("That unit type is not available to buy.", refusal("/api/buy", host, ",\"kind\":\"flag\",\"quantity\":1"));
        Map<String, Object> shop = (Map<String, Object>) ((Map<String, Object>) data(runtime.request("/api/state?token=" + host, null)).get("state")).get("shop");
        Map<String, Object> item = ((List<Map<String, Object>>) shop.get("items")).get(0);
        Map<String, Object> bought = post("/api/buy", host, ",\"kind\":\"" + item.get("kind") + "\",\"quantity\":1");
        // Both seats start with 3 credits; only the buyer's drops, by one unit's cost.
        assertEquals(List.of(3L - (Long) item.get("unitCost"), 3L), bought.get("credits"));
        Map<String, Object> placement = (Map<String, Object>) bought.get("purchasePlacement");
        Map<String, Object> cell = ((List<Map<String, Object>>) placement.get("legalCells")).get(0);
        Map<String, Object> placed = post("/api/place-purchase", host, ",\"q\":" + cell.get("q") + ",\"r\":" + cell.get("r"));
        // Placing the unit clears the pending placement and sets turn to 1.
        assertNull(placed.get("purchasePlacement"));
        assertEquals(1L, placed.get("turn"));
    }

    @Test
    public void timedMatchPausesWhenEveryoneAgrees() {
        assertEquals("Choose a valid pause action.", refusal("/api/pause-match", host, ",\"action\":\"stop\""));
        // One approval alone does not pause; the match pauses only once the second seat approves
        // too.
        assertEquals(false, post("/api/pause-match", host, ",\"action\":\"approve\"").get("paused"));
        assertEquals(true, post("/api/pause-match", guest, ",\"action\":\"approve\"").get("paused"));
        // While paused, skip reports the pause rather than the missing continuation seen earlier.
        assertEquals("This match is paused.", refusal("/api/skip", host, ""));
        assertEquals(false, post("/api/pause-match", guest, ",\"action\":\"resume\"").get("paused"));
    }
}
