package com.norvelin.engine.match;

import java.util.Objects;

/**
 * Combines the Move fields into a hash, taking replacesGrass first and then each field in turn, as
 * 31 * hash + next.
 */
public final class ClassicTerrainLayers$Move$$ExternalSyntheticRecord0 {
  public static int m(
      boolean replacesGrass,
      Object source,
      Object destination,
      Object kind,
      Object sourceAfter,
      Object art,
      Object sourceAfterArt,
      Object baseArt,
      Object offset,
      Object sourceAfterOffset) {
      // Null fields hash to 0 through Objects.hashCode.
      return (31
                  * (31
                      * (31
                          * (31
                              * (31
                                  * (31
                                      * (31
                                          * (31
                                              * (31 * Boolean.hashCode(replacesGrass)
                                                  + Objects.hashCode(source))
                                              + Objects.hashCode(destination))
                                          + Objects.hashCode(kind))
                                      + Objects.hashCode(sourceAfter))
                                  + Objects.hashCode(art))
                              + Objects.hashCode(sourceAfterArt))
                          + Objects.hashCode(baseArt))
                      + Objects.hashCode(offset))
              + Objects.hashCode(sourceAfterOffset));
  }
}
