package com.norvelin.engine.server;

import java.util.Objects;

public final class BooleanRecordHash {
  public static int combine(boolean first, Object second) {
    // Boolean.hashCode gives 1231 for true and 1237 for false, then the usual 31-multiplier step.
    return Boolean.hashCode(first) * 31 + Objects.hashCode(second);
  }
}
