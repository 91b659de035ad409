package com.norvelin.engine.match;

/** Updates player names, titles and colors. */
final class ClassicMatchIdentity {
  private ClassicMatchIdentity() {}

  /** Replaces the player's name and title and advances the revision. */
  static void update(ClassicMatch match, int role, String name, String title) {
    if (role < 0 || role >= match.players().size()) {
      throw new IllegalArgumentException("Player seat is invalid.");
    }
    var player = match.players().get(role);
    // Keeps color and AI flag; only name and title change.
    match.players().set(role, new ClassicPlayer(name, title, player.color(), player.ai()));
    match.advanceRevision();
  }

  /** Replaces the player's name and color. */
  static void applyAppearance(ClassicMatch match, int role, String name, String color) {
    if (role < 0 || role >= match.players().size()) {
      throw new IllegalArgumentException("Player seat is invalid.");
    }
    var player = match.players().get(role);
    // Does not advance the revision, so clients are not notified of this change alone.
    match.players().set(role, new ClassicPlayer(name, player.title(), color, player.ai()));
  }

  /** Replaces the name and title of a seat in a finished match. */
  static void applyAward(ClassicMatch match, int role, String name, String title) {
    // Awards may only be applied after the match has finished.
    if (!match.status().equals("finished") || role < 0 || role >= match.players().size()) {
      throw new IllegalArgumentException("Finished player seat is invalid.");
    }
    var player = match.players().get(role);
    match.players().set(role, new ClassicPlayer(name, title, player.color(), player.ai()));
  }
}
