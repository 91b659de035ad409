/*
 * Runs a whole local session: a human seat and an AI seat play a round, unknown routes and tokens
 * are refused with their status codes, and the exported journal is restored into a fresh runtime.
 * playRound is shared with other tests; it expects turn to read 1 after the human's move and polls
 * until it reads 0 again.
 */
package com.norvelin.engine.server;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.junit.Test;

public class LocalGameRuntimeTest {
    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(String response, long status) {
        Map<String, Object> envelope = JsonReader.object(response);
        // Checks the envelope's status code first and shows the whole response on a mismatch.
        assertEquals(response, status, envelope.get("status"));
        return (Map<String, Object>) envelope.get("data");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state(String response) {
        return (Map<String, Object>) data(response, 200).get("state");
    }

    /** Makes one move (skipping any continuation) and waits until the AI has answered it. */
    static Map<String, Object> playRound(LocalGameRuntime runtime, String token) throws InterruptedException {
        Map<String, Object> moved = state(runtime.request("/api/move",
            Moves.firstMove(token, JsonWriter.write(state(runtime.request("/api/state?token=" + token, null))))));
        // Skips each optional continuation until none is left, so the move finishes the turn.
        while (moved.get("continuationPiece") != null) {
            moved = state(runtime.request("/api/skip", "{\"token\":\"" + token + "\"}"));
        }
        assertEquals(1L, moved.get("turn"));
        // Polls up to 1000 times, 10 ms apart, so the AI has about ten seconds to reply before the
        // test fails.
        for (int wait = 0; wait < 1000; wait++) {
            Map<String, Object> current = state(runtime.request("/api/state?token=" + token, null));
            if (current.get("turn").equals(0L)) {
                return current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The AI did not answer.");
    }

    @Test
    public void answersRoutesAndRestoresItsJournal() throws Exception {
        String token;
        String moved;
        String journal;
        try (LocalGameRuntime runtime = new LocalGameRuntime(new JvmDelayScheduler(), null)) {
            // A four-seat untimed join stays waiting; the session used below comes from the
            // separate local-ai route.
            assertEquals("waiting", state(runtime.request("/api/join", "{\"playerLimit\":4,\"timed\":false}")).get("status"));
            Map<String, Object> joined = data(runtime.request("/api/local-ai", "{\"playerLimit\":2,\"count\":1}"), 200);
            token = (String) joined.get("token");
            moved = JsonWriter.write(playRound(runtime, token).get("pieces"));
            assertEquals("Not found.", data(runtime.request("/api/unknown", "{}"), 404).get("error"));
            assertEquals("Session expired. Join again.", data(runtime.request("/api/state?token=nobody", null), 400).get("error"));
            assertEquals("Choose a valid pieceId.", data(runtime.request("/api/move", "{\"token\":\"" + token + "\",\"q\":1,\"r\":1}"), 400).get("error"));
            // Exported inside the try block, before close, while the runtime still holds the
            // session.
            journal = runtime.exportJournal();
        }
        try (LocalGameRuntime restored = new LocalGameRuntime()) {
            // The restored session hands back the original token and the pieces as they stood
            // after the AI's reply.
            Map<String, Object> resumed = data(restored.restoreJournal(journal), 200);
            assertEquals(token, resumed.get("token"));
            assertEquals(moved, JsonWriter.write(((Map<String, Object>) resumed.get("state")).get("pieces")));
        }
    }
}
