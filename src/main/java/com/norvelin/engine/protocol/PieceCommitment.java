/*
 * Commits to a hidden piece's owner, id, starting cell and unit type by hashing them together with
 * a secret nonce. This lets the hash be published first and checked once the fields and nonce are
 * revealed. compute builds the domain-tagged canonical encoding and hashes it, and verify
 * recomputes that hash and compares it with the expected one.
 */
package com.norvelin.engine.protocol;

/** Hidden-piece commitments over a nonce of at least 128 bits. */
public final class PieceCommitment {
  private static final int MINIMUM_NONCE_BYTES = 16;

  private PieceCommitment() {}

  public static String compute(
      String matchId,
      int ownerId,
      String pieceId,
      int initialQ,
      int initialR,
      String unitType,
      String nonceHex) {
    byte[] nonce = Hex.decode(nonceHex);
    // A nonce of 16 bytes is 32 hex characters.
    if (nonce.length < MINIMUM_NONCE_BYTES) {
      throw new IllegalArgumentException("Piece commitment nonces need at least 128 bits.");
    }
    CanonicalEncoding encoding =
        new CanonicalEncoding()
            .field("domain", "norvelin.hidden-piece")
            .field("protocolVersion", PublicStateHash.PROTOCOL_VERSION)
            .field("matchId", matchId)
            .field("ownerId", ownerId)
            .field("pieceId", pieceId)
            .field("initialQ", initialQ)
            .field("initialR", initialR)
            .field("unitType", unitType)
            .bytes("nonce", nonce);
    return Hex.encode(Sha256.digest(encoding.toByteArray()));
  }

  public static boolean verify(
      String expectedCommitment,
      String matchId,
      int ownerId,
      String pieceId,
      int initialQ,
      int initialR,
      String unitType,
      String nonceHex) {
    // A malformed expected value returns false instead of throwing, but a short nonce still throws
    // from compute.
    if (!Hex.isSha256(expectedCommitment)) {
      return false;
    }
    // String equality is exact, so the expected value must use the same letter case as Hex.encode
    // output.
    return expectedCommitment.equals(
        compute(matchId, ownerId, pieceId, initialQ, initialR, unitType, nonceHex));
  }
}
