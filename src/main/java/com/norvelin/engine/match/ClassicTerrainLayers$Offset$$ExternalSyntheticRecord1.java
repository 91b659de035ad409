package com.norvelin.engine.match;

public final class ClassicTerrainLayers$Offset$$ExternalSyntheticRecord1 {
  /**
   * For x 2 and y 3 this gives 31 * 2 + 3 = 65.
   */
  public static int m(int x, int y) {
      return 31 * x + y;
  }
}
