/*
 * Hashes a canonical public-state string behind a domain tag and protocol version, and returns the
 * result as hex; action envelopes record this hash as their base state.
 */
package com.norvelin.engine.protocol;

/** Domain-separated SHA-256 hash of the canonical public-state representation. */
public final class PublicStateHash {
  /**
   * Action envelopes and piece commitments use this same version, so changing it changes every
   * hash, and envelopes built with any other version are rejected.
   */
  public static final int PROTOCOL_VERSION = 1;

  private PublicStateHash() {}

  public static String compute(String canonicalPublicState) {
    if (canonicalPublicState == null) {
      throw new IllegalArgumentException("Canonical public state is required.");
    }
    CanonicalEncoding encoding =
        new CanonicalEncoding()
            .field("domain", "norvelin.public-state")
            .field("protocolVersion", PROTOCOL_VERSION)
            .field("state", canonicalPublicState);
    return Hex.encode(Sha256.digest(encoding.toByteArray()));
  }
}
