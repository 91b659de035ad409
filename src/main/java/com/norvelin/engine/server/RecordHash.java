package com.norvelin.engine.server;

import java.util.Objects;

public final class RecordHash {
  /**
   * Combines an int hash with the hash of a second value.
   */
  public static int combine(int firstHash, Object second) {
    // Standard 31-multiplier hash step; a null second value contributes 0.
    return 31 * firstHash + Objects.hashCode(second);
  }
}
