/*
 * Keeps a stack of terrain layers for each hex cell, with matching art names and drawing offsets,
 * on top of a permanent grassland base. The surface map is shared with the caller and always holds
 * each cell's top layer; before reads and changes, synchronize rebuilds all stacks from it if the
 * two disagree. Moving terrain is done in two steps: prepare describes the move as a Move record,
 * and apply then pops the top of the source and pushes it onto the destination, writing the new
 * tops back to the surface. Flashes record a bounded list of visual effects for recent moves.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ClassicTerrainLayers {

  private final String seed;

  private final Map<HexCell, List<String>> kinds = new HashMap<>();

  private final Map<HexCell, List<String>> arts = new HashMap<>();

  private final Map<HexCell, List<Offset>> offsets = new HashMap<>();

  private final List<Map<String, Object>> flashes = new ArrayList<>();

  /**
   * Held by reference and written by apply and removeTop, so changes made here are visible to the
   * caller.
   */
  private final Map<HexCell, String> surface;

  private int flashSequence;

  private int offsetSequence;

  ClassicTerrainLayers(String seed, Map<HexCell, String> surface) {
    this.seed = seed;
    this.surface = surface;
    rebuild();
  }

  /**
   * A rebuild happens when a cell was added or removed, or any cell's top kind no longer matches
   * the surface; a rebuild collapses every stack to grassland plus at most one layer.
   */
  void synchronize() {
    if (kinds.size() != surface.size()
        || surface.entrySet().stream().anyMatch(
            item -> {
              var stack = kinds.get(item.getKey());
              return stack == null
                  || stack.isEmpty()
                  || !last(stack).equals(item.getValue());
            })) {
      rebuild();
    }
  }

  String art(HexCell cell) {
    synchronize();
    return last(arts.get(cell));
  }

  Map<String, Double> offset(HexCell cell) {
    synchronize();
    return last(offsets.get(cell)).snapshot();
  }

  /**
   * Describes moving the source's top layer without changing the kind stacks; the result should be
   * passed to apply before the surface changes again.
   */
  Move prepare(HexCell source, HexCell destination) {
    synchronize();
    var sourceKinds = kinds.get(source);
    var destinationKinds = kinds.get(destination);
    String kind = last(sourceKinds);
    // A source holding only grassland keeps grassland after the move, since the base layer is
    // never removed.
    String sourceAfter = sourceKinds.size() > 1
        ? sourceKinds.get(sourceKinds.size() - 2)
        : "grassland";
    boolean replacesGrass = kind.equals("grassland")
        && last(destinationKinds).equals("grassland");
    var sourceArts = arts.get(source);
    var sourceOffsets = offsets.get(source);
    String baseArt = last(sourceArts);
    String art = baseArt;
    var offset = last(sourceOffsets);
    // When the source is bare grassland, the moved piece uses the tile art and the old offset,
    // while the source gets a fresh offset so the grass left behind looks different.
    if (sourceArts.size() == 1) {
      art = baseArt.replace("grass-texture-", "grass-tile-");
      sourceOffsets.set(0, rawOffset(source, ++offsetSequence));
    }
    if (replacesGrass) {
      sourceArts.set(sourceArts.size() - 1, baseArt);
    }
    String sourceAfterArt = sourceArts.size() > 1
        ? sourceArts.get(sourceArts.size() - 2)
        : last(sourceArts);
    var sourceAfterOffset = sourceOffsets.size() > 1
        ? sourceOffsets.get(sourceOffsets.size() - 2)
        : last(sourceOffsets);
    return new Move(source, destination, kind, sourceAfter, art, sourceAfterArt, baseArt,
        replacesGrass, offset, sourceAfterOffset);
  }

  /**
   * Apply does not call synchronize, so it relies on the stacks prepared earlier; the source loses
   * its top only if something lies above the base grassland.
   */
  void apply(Move move) {
    var sourceKinds = kinds.get(move.source());
    var destinationKinds = kinds.get(move.destination());
    if (sourceKinds.size() > 1) {
      sourceKinds.remove(sourceKinds.size() - 1);
    }
    if (!move.replacesGrass()) {
      destinationKinds.add(move.kind());
    }
    var sourceArts = arts.get(move.source());
    var destinationArts = arts.get(move.destination());
    if (sourceArts.size() > 1) {
      sourceArts.remove(sourceArts.size() - 1);
    }
    if (!move.replacesGrass()) {
      destinationArts.add(move.art());
    }
    var sourceOffsets = offsets.get(move.source());
    var destinationOffsets = offsets.get(move.destination());
    if (sourceOffsets.size() > 1) {
      sourceOffsets.remove(sourceOffsets.size() - 1);
    }
    if (!move.replacesGrass()) {
      destinationOffsets.add(move.offset());
    }
    // Grassland moved onto grassland adds no layer; instead the destination's top art becomes the
    // texture form of the moved art with the moved offset.
    if (move.replacesGrass()) {
      destinationArts.set(destinationArts.size() - 1,
          move.baseArt().replace("grass-tile-", "grass-texture-"));
      destinationOffsets.set(destinationOffsets.size() - 1, move.offset());
    }
    // Writing both new tops back keeps the surface consistent, so the next synchronize does not
    // rebuild.
    surface.put(move.source(), last(sourceKinds));
    surface.put(move.destination(), last(destinationKinds));
  }

  /**
   * Water art gets a blue flash with a white centre, and all other art gets a brown one; ids rise
   * by one per flash.
   */
  void flash(Move move) {
    var flash = ClassicProjection.map(
        "id", ++flashSequence,
        "q", move.destination().q(),
        "r", move.destination().r(),
        "kind", move.kind(),
        "art", move.art(),
        "color", move.art().startsWith("water-") ? "#0047ab" : "#6b3b20",
        "centerColor", move.art().startsWith("water-") ? "#ffffff" : "#d6a36c");
    flashes.add(flash);
    // Only the newest MAX_EFFECTS flashes are kept.
    if (flashes.size() > ClassicDeaths.MAX_EFFECTS) {
      flashes.remove(0);
    }
  }

  /**
   * Throws when the cell is unknown or holds only its base grassland, and returns the kind that
   * becomes the new top.
   */
  String removeTop(HexCell cell) {
    synchronize();
    var layerKinds = kinds.get(cell);
    if (layerKinds == null || layerKinds.size() <= 1) {
      throw new IllegalArgumentException(
          "Permanent Grassland cannot be removed.");
    }
    layerKinds.remove(layerKinds.size() - 1);
    var layerArts = arts.get(cell);
    layerArts.remove(layerArts.size() - 1);
    var layerOffsets = offsets.get(cell);
    layerOffsets.remove(layerOffsets.size() - 1);
    String uncovered = last(layerKinds);
    surface.put(cell, uncovered);
    return uncovered;
  }

  List<Map<String, Object>> flashes() {
    return List.copyOf(flashes);
  }

  /**
   * Every stack starts with grassland at offset nonce 0; a non-grassland surface kind is added
   * above it with nonce 1.
   */
  private void rebuild() {
    kinds.clear();
    arts.clear();
    offsets.clear();
    for (var entry : surface.entrySet()) {
      var cell = entry.getKey();
      var kind = entry.getValue();
      var stackKinds = new ArrayList<>(List.of("grassland"));
      var stackArts = new ArrayList<>(
          List.of(TerrainVisuals.art(seed, cell, "grassland")));
      var stackOffsets = new ArrayList<>(List.of(rawOffset(cell, 0)));
      if (!kind.equals("grassland")) {
        stackKinds.add(kind);
        stackArts.add(TerrainVisuals.art(seed, cell, kind));
        stackOffsets.add(rawOffset(cell, 1));
      }
      kinds.put(cell, stackKinds);
      arts.put(cell, stackArts);
      offsets.put(cell, stackOffsets);
    }
  }

  private Offset rawOffset(HexCell cell, int nonce) {
    var raw = TerrainVisuals.rawOffset(seed, cell, nonce);
    return new Offset(raw[0], raw[1]);
  }

  private static <I> I last(List<I> values) {
    return values.get(values.size() - 1);
  }

  record Offset(int x, int y) {
    Map<String, Double> snapshot() {
      // Raw offsets are divided by 400, so a raw x of 200 becomes 0.5.
      return Map.of("x", x / 400.0, "y", y / 400.0);
    }
  }

  record Move(
      HexCell source,
      HexCell destination,
      String kind,
      String sourceAfter,
      String art,
      String sourceAfterArt,
      String baseArt,
      boolean replacesGrass,
      Offset offset,
      Offset sourceAfterOffset) {

    Map<String, Object> snapshot(String actorId, long startedAt) {
      return ClassicProjection.map(
          "actorId", actorId,
          "source", ClassicProjection.cell(source),
          "destination", ClassicProjection.cell(destination),
          "kind", kind,
          "sourceAfter", sourceAfter,
          "art", art,
          "sourceAfterArt", sourceAfterArt,
          "offset", offset.snapshot(),
          "sourceAfterOffset", sourceAfterOffset.snapshot(),
          "replacesGrass", replacesGrass,
          "startedAt", startedAt,
          "endsAt", startedAt + 4_000);
    }
  }
}
