/*
 * Holds the fixed catalogue of unit kinds, each with rank, movement, movement style, count, cost
 * and ability text. definitions builds the catalogue once during class initialisation into an
 * insertion-ordered map and wraps it as unmodifiable. all returns that map and forKey looks up a
 * single entry. Instances are immutable and shared by every caller.
 */
package com.norvelin.engine.rules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UnitDefinition {
  /**
   * Filled once when the class initialises, so every lookup sees the complete catalogue.
   */
  private static final Map<String, UnitDefinition> DEFINITIONS = definitions();

  private final String name;
  private final int rank;
  /**
   * This is the step limit for MovementRules' path search. A value of 0 means the unit cannot
   * move, and the runner's -1 only appears together with straight movement.
   */
  private final int movement;
  /**
   * True for units that move along a straight hex line instead of searching for a path.
   */
  private final boolean straight;
  /**
   * True for units that may enter wilderness; among the entries below these are the flyer and the
   * engineer.
   */
  private final boolean allTerrain;
  private final int count;
  private final int cost;
  /**
   * Null when the unit has no ability, paired with empty ability text.
   */
  private final String ability;
  private final String abilityText;
  /**
   * In the entries below this is null or one of circular, adjacent and adjacent_self.
   */
  private final String effectRange;

  private UnitDefinition(
      String name, int rank, int movement, boolean straight, boolean allTerrain, int count,
      int cost, String ability, String abilityText, String effectRange) {
    this.name = name;
    this.rank = rank;
    this.movement = movement;
    this.straight = straight;
    this.allTerrain = allTerrain;
    this.count = count;
    this.cost = cost;
    this.ability = ability;
    this.abilityText = abilityText;
    this.effectRange = effectRange;
  }

  public String name() { return name; }
  public int movement() { return movement; }
  public int rank() { return rank; }
  public boolean straight() { return straight; }
  public boolean allTerrain() { return allTerrain; }
  public int count() { return count; }
  public int cost() { return cost; }
  public String ability() { return ability; }
  public String abilityText() { return abilityText; }
  public String effectRange() { return effectRange; }

  /**
   * Every caller gets the same unmodifiable map, whose iteration follows the add order in
   * definitions: flag first and wheat last.
   */
  public static Map<String, UnitDefinition> all() {
    return DEFINITIONS;
  }

  /**
   * An unknown key gets an IllegalArgumentException naming it rather than a null result. This
   * includes null, which the LinkedHashMap simply reports as absent.
   */
  public static UnitDefinition forKey(String key) {
    final UnitDefinition definition = DEFINITIONS.get(key);
    if (definition == null) {
      throw new IllegalArgumentException("Unknown unit kind: " + key);
    }
    return definition;
  }

  /**
   * Arguments follow the constructor order after the key. Example: the runner line gives rank 2,
   * movement -1, straight true, allTerrain false, count 4, cost 1 and no ability.
   */
  private static Map<String, UnitDefinition> definitions() {
    final Map<String, UnitDefinition> result = new LinkedHashMap<>();
    add(result, "flag", "Flag", 0, 0, false, false, 1, 0, null, "", null);
    add(result, "spy", "Spy", 1, 2, false, false, 1, 3, null, "", null);
    add(result, "runner", "Runner", 2, -1, true, false, 4, 1, null, "", null);
    add(result, "scout", "Scout", 2, 2, false, false, 4, 1, "reveal", "Reveal an enemy within circle range.", "circular");
    add(result, "miner", "Miner", 3, 1, false, false, 3, 1, "swap_bomb", "Swap with any friendly Bomb.", "circular");
    add(result, "bomb", "Bomb", 1, 0, false, false, 4, 1, "detonate", "Defeats all attacking units except Miners. May self-destruct outside Forest to destroy every adjacent unit outside Forest.", "adjacent");
    add(result, "flyer", "Flyer", 4, 2, false, true, 3, 1, null, "", null);
    add(result, "raider", "Raider", 1, 1, false, false, 1, 3, null, "", "circular");
    add(result, "guardian", "Guardian", 3, 2, false, false, 1, 3, null, "", "circular");
    add(result, "priest", "Priest", 5, 1, false, false, 1, 3, "convert", "Try to convert an adjacent lower-rank enemy.", "adjacent");
    add(result, "chariot", "Chariot", 6, 1, false, false, 3, 1, null, "", null);
    add(result, "twins", "Twins", 7, 1, false, false, 2, 2, null, "", null);
    add(result, "general", "General", 8, 1, false, false, 1, 3, null, "", null);
    add(result, "archer", "Archer", 2, 1, false, false, 3, 1, "ranged", "Safely strike at effective rank + 3 within circle range.", "circular");
    add(result, "portal", "Portal", 1, 2, false, false, 2, 2, "transport", "Transport an adjacent friendly unit through any other friendly Portal.", "adjacent");
    add(result, "wizard", "Wizard", 1, 1, false, false, 1, 3, null, "", "circular");
    add(result, "engineer", "Engineer", 1, 2, false, true, 1, 3, "move_terrain", "Move a top terrain tile beneath or adjacent to it one hex. No units are moved with terrain. Engineer may cross all terrain.", "adjacent_self");
    add(result, "wheat", "Wheat", 0, 0, false, false, 4, 0, null, "", null);
    return Collections.unmodifiableMap(result);
  }

  /**
   * A repeated key would replace the earlier entry but keep its original position in the order;
   * the keys listed above are all distinct.
   */
  private static void add(
      Map<String, UnitDefinition> result, String key, String name, int rank, int movement,
      boolean straight, boolean allTerrain, int count, int cost, String ability,
      String abilityText, String effectRange) {
    result.put(
        key,
        new UnitDefinition(
            name, rank, movement, straight, allTerrain, count, cost,
            ability, abilityText, effectRange));
  }
}
