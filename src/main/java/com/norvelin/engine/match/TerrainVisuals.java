/*
 * Picks terrain art names and in-tile offsets from SHA-256 hashes of a seed and a cell's q and r
 * coordinates, so the same seed always draws the same map. Grassland uses smoothed value noise
 * over a coarse grid so that its textures form patches. Every other kind picks a variant from a
 * 64-bit hash. Offsets hash a layer number (0 for grassland, 1 for all other kinds) and give two
 * values in 0..399, either raw or divided by 400.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.protocol.Sha256;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Deterministic terrain art variants and offsets derived from a seed and a hex cell. */
final class TerrainVisuals {
  private static final Map<String, List<String>> VARIANTS =
      Map.of(
          "grassland", List.of("grass-tile-a", "grass-tile-b"),
          "road", List.of("road-a", "road-b"),
          "forest", List.of("forest"),
          "city", List.of("city"),
          "wilderness", List.of("mountain-a", "mountain-b", "water-a", "water-b"));

  private TerrainVisuals() {}

  static String art(String seed, HexCell cell, String kind) {
    if (kind.equals("grassland")) {
      return baseGrass(seed, cell);
    }
    List<String> variants = VARIANTS.get(kind);
    if (variants == null) {
      throw new IllegalArgumentException("Unknown terrain kind.");
    }
    // The unsigned remainder keeps the index in 0..size-1 even when the hash's top bit is set.
    long index = Long.remainderUnsigned(hash(seed, cell.q(), cell.r(), kind), variants.size());
    return variants.get((int) index);
  }

  static Map<String, Double> offset(String seed, HexCell cell, String kind) {
    int layer = kind.equals("grassland") ? 0 : 1;
    byte[] digest =
        Sha256.digest(
            (seed + ":" + cell.q() + ":" + cell.r() + ":offset:" + layer)
                .getBytes(StandardCharsets.UTF_8));
    // Uses the digest's first and second 4-byte words; for example, a word of 1000 gives 1000 %
    // 400 = 200, and 200 / 400.0 = 0.5.
    long x = unsignedInt(digest, 0) % 400;
    long y = unsignedInt(digest, 4) % 400;
    return Map.of("x", x / 400.0, "y", y / 400.0);
  }

  static int[] rawOffset(String seed, HexCell cell, String kind) {
    int layer = kind.equals("grassland") ? 0 : 1;
    return rawOffset(seed, cell, layer);
  }

  static int[] rawOffset(String seed, HexCell cell, int layer) {
    byte[] digest =
        Sha256.digest(
            (seed + ":" + cell.q() + ":" + cell.r() + ":offset:" + layer)
                .getBytes(StandardCharsets.UTF_8));
    return new int[] { (int) (unsignedInt(digest, 0) % 400), (int) (unsignedInt(digest, 4) % 400) };
  }

  private static String baseGrass(String seed, HexCell cell) {
    // One noise lattice step spans 3.2 cells, so neighbouring cells get close values. The result
    // falls below 0.19 for dirt, below 0.60 for texture a, below 0.87 for texture b, and otherwise
    // texture c.
    double value = valueNoise(seed, cell.q() / 3.2, cell.r() / 3.2);
    if (value < 0.19) {
      return "grass-texture-dirt";
    }
    if (value < 0.60) {
      return "grass-texture-a";
    }
    return value < 0.87 ? "grass-texture-b" : "grass-texture-c";
  }

  private static double valueNoise(String seed, double x, double y) {
    // Uses floor rather than a cast so that negative coordinates go to the lower corner: -0.5
    // gives -1, not 0.
    int x0 = (int) Math.floor(x);
    int y0 = (int) Math.floor(y);
    double tx = fade(x - x0);
    double ty = fade(y - y0);
    double n00 = unit(seed, x0, y0);
    double n10 = unit(seed, x0 + 1, y0);
    double n01 = unit(seed, x0, y0 + 1);
    double n11 = unit(seed, x0 + 1, y0 + 1);
    // Interpolates the four corner values bilinearly, weighted by the faded fractions.
    double nx0 = (n10 - n00) * tx + n00;
    double nx1 = (n11 - n01) * tx + n01;
    return (nx1 - nx0) * ty + nx0;
  }

  private static double fade(double value) {
    // The curve 6t^5 - 15t^4 + 10t^3 maps 0 to 0 and 1 to 1, with zero slope at both ends, so
    // there are no visible seams at lattice lines.
    return value * value * value * ((value * 6 - 15) * value + 10);
  }

  private static double unit(String seed, int q, int r) {
    // Divides the unsigned 64-bit hash by 2^64 to give a value from 0 to 1. Going through the
    // unsigned string keeps the top bit from being read as a sign.
    return Double.parseDouble(Long.toUnsignedString(hash(seed, q, r, "base")))
        / 18_446_744_073_709_551_616.0;
  }

  private static long hash(String seed, int q, int r, String suffix) {
    byte[] digest =
        Sha256.digest(
            (seed + ":" + q + ":" + r + ":" + suffix).getBytes(StandardCharsets.UTF_8));
    // Joins the digest's first 8 bytes, big-endian, into one long.
    return (unsignedInt(digest, 0) << 32) | unsignedInt(digest, 4);
  }

  private static long unsignedInt(byte[] bytes, int first) {
    return ((long) (bytes[first] & 0xFF) << 24)
        | ((long) (bytes[first + 1] & 0xFF) << 16)
        | ((long) (bytes[first + 2] & 0xFF) << 8)
        | (bytes[first + 3] & 0xFF);
  }
}
