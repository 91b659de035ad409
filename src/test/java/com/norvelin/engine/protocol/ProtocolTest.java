/*
 * Pins the protocol hashing helpers to fixed expected outputs and checks how envelopes and piece
 * commitments refuse mismatched or malformed input. STATE_HASH is the value PublicStateHash gives
 * for "{}", and COMMITMENT is the value PieceCommitment gives for the piece tuple that both tests
 * share.
 */
package com.norvelin.engine.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class ProtocolTest {
    private static final String STATE_HASH = "04e04aa95f0838b80404e86cb35624b62388af8f8d8e2801338e8f6e70805c35";
    private static final String NONCE = "00112233445566778899aabbccddeeff";
    private static final String COMMITMENT = "384a367df8961b668e607c8743bf4e65b15fcb20ab0ba92e7806ed1065bc1761";

    @Test
    public void digestsMatchTheKnownValues() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            Hex.encode(Sha256.digest("abc".getBytes(StandardCharsets.UTF_8))));
        assertEquals(STATE_HASH, PublicStateHash.compute("{}"));
        assertEquals(COMMITMENT, PieceCommitment.compute("m1", 0, "p1", 3, 4, "archer", NONCE));
        // The envelope's base hash is STATE_HASH, so requireBase accepts exactly that value below
        // and throws IllegalStateException for any other well-formed hash.
        ActionEnvelope envelope = new ActionEnvelope(1, "m1", "action-0001", 0, 0, STATE_HASH, "move", "{}");
        assertEquals("bd43f228accfeb95166f4684590f99451d4523a694e687d617cfec7bb1763928", envelope.digest());
        envelope.requireBase(STATE_HASH);
        assertThrows(IllegalStateException.class, () -> envelope.requireBase(COMMITMENT));
        // A malformed base hash is refused earlier, at construction, with IllegalArgumentException
        // instead.
        assertThrows(IllegalArgumentException.class, () -> new ActionEnvelope(1, "m1", "action-0001", 0, 0, "abc", "move", "{}"));
    }

    @Test
    public void commitmentsVerifyOnlyTheCommittedPiece() {
        assertTrue(PieceCommitment.verify(COMMITMENT, "m1", 0, "p1", 3, 4, "archer", NONCE));
        assertFalse(PieceCommitment.verify(COMMITMENT, "m1", 0, "p1", 3, 5, "archer", NONCE));
        assertFalse(PieceCommitment.verify(COMMITMENT, "m1", 0, "p1", 3, 4, "archer", "ff112233445566778899aabbccddeeff"));
        // Verification is case-sensitive: the same commitment in uppercase does not match.
        assertFalse(PieceCommitment.verify(COMMITMENT.toUpperCase(), "m1", 0, "p1", 3, 4, "archer", NONCE));
        // Malformed nonces throw rather than fail quietly: one shorter than NONCE here, and one
        // with non-hex characters on verify.
        assertThrows(IllegalArgumentException.class, () -> PieceCommitment.compute("m1", 0, "p1", 3, 4, "archer", "0011"));
        assertThrows(IllegalArgumentException.class, () -> PieceCommitment.verify(COMMITMENT, "m1", 0, "p1", 3, 4, "archer", "zz"));
    }
}
