/*
 * Holds one player's proposed action, checked on construction, and turns it into domain-tagged
 * canonical bytes and a hex SHA-256 digest. The base hash ties the action to the public state it
 * was proposed against, and requireBase rejects the action once that state has changed.
 */
package com.norvelin.engine.protocol;

import java.util.regex.Pattern;

/** Canonical action identity and its SHA-256 digest. */
public final class ActionEnvelope {
  /**
   * Action ids must be 8 to 80 letters, digits, underscores or hyphens.
   */
  private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_-]{8,80}");
  private final int protocolVersion;
  private final String matchId;
  private final String actionId;
  private final int actorId;
  private final int proposedSequence;
  private final String basePublicStateHash;
  private final String kind;
  private final String canonicalArguments;

  public ActionEnvelope(
      int protocolVersion,
      String matchId,
      String actionId,
      int actorId,
      int proposedSequence,
      String basePublicStateHash,
      String kind,
      String canonicalArguments) {
    // Only the single protocol version held in PublicStateHash is accepted.
    if (protocolVersion != PublicStateHash.PROTOCOL_VERSION) {
      throw new IllegalArgumentException("Unsupported action protocol version.");
    }
    if (matchId == null || matchId.isEmpty()) {
      throw new IllegalArgumentException("Action identity is invalid.");
    }
    if (actionId == null || !IDENTIFIER.matcher(actionId).matches()) {
      throw new IllegalArgumentException("Action identity is invalid.");
    }
    if (actorId < 0 || proposedSequence < 0 || !Hex.isSha256(basePublicStateHash)) {
      throw new IllegalArgumentException("Action source state is invalid.");
    }
    // The kind must not be empty, but empty arguments are allowed; only null arguments are
    // rejected.
    if (kind == null || kind.isEmpty() || canonicalArguments == null) {
      throw new IllegalArgumentException("Action payload is invalid.");
    }
    this.protocolVersion = protocolVersion;
    this.matchId = matchId;
    this.actionId = actionId;
    this.actorId = actorId;
    this.proposedSequence = proposedSequence;
    this.basePublicStateHash = basePublicStateHash;
    this.kind = kind;
    this.canonicalArguments = canonicalArguments;
  }

  /** Fails when the action was proposed against an older public state. */
  public void requireBase(String currentPublicStateHash) {
    if (!basePublicStateHash.equals(currentPublicStateHash)) {
      throw new IllegalStateException("The public game state changed before this action.");
    }
  }

  public byte[] canonicalBytes() {
    // The field names and their order are part of the digest, so changing either changes every
    // action digest. The "norvelin.action" domain keeps these bytes apart from state and piece
    // encodings that use the same format.
    return new CanonicalEncoding()
        .field("domain", "norvelin.action")
        .field("protocolVersion", protocolVersion)
        .field("matchId", matchId)
        .field("actionId", actionId)
        .field("actorId", actorId)
        .field("proposedSequence", proposedSequence)
        .field("basePublicStateHash", basePublicStateHash)
        .field("kind", kind)
        .field("arguments", canonicalArguments)
        .toByteArray();
  }

  public String digest() {
    return Hex.encode(Sha256.digest(canonicalBytes()));
  }
}
