/*
 * Builds the opening position of a classic match while players are still joining, rebuilding all
 * derived state from the stored loadouts and inventories each time a player is added or removed. A
 * rebuild empties the caller's piece list, then for each player fills in the effective loadout,
 * technologies, credits, reserve pieces and a seeded random deployment of ordinary pieces. Outside
 * all-tech mode, the flag and wheat pieces a player picks are given to the next player, held back,
 * and only placed when deploySpecials runs afterwards. Placement is seeded from the match id, so
 * the same joins give the same layout.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.random.PythonSeededRandom;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ClassicStartingSetup {

  private final String matchId;

  private final String mode;

  private final int playerLimit;

  private final int hostSeat;

  /**
   * Indexed by join order; each value is the seat that player occupies, which picks their starting
   * home.
   */
  private final List<Integer> startingSeats = new ArrayList<>();

  private final List<List<String>> loadouts = new ArrayList<>();

  private final List<Map<String, Integer>> inventories = new ArrayList<>();

  private final List<List<String>> effectiveLoadouts = new ArrayList<>();

  private final List<List<String>> technologies = new ArrayList<>();

  private final List<List<ClassicPiece>> reserves = new ArrayList<>();

  private final List<List<String>> weaknesses = new ArrayList<>();

  private final List<ClassicPiece> undeployed = new ArrayList<>();

  /**
   * Maps each held-back special piece id to the player whose loadout produced it, used as the
   * placer when it is deployed.
   */
  private final Map<String, Integer> specialSources = new HashMap<>();

  private final List<Map<String, Object>> placements = new ArrayList<>();

  ClassicStartingSetup(String matchId, String mode, int playerLimit) {
    // Without an explicit host seat the first player to join sits in seat 0.
    this(matchId, mode, playerLimit, 0);
  }

  ClassicStartingSetup(String matchId, String mode, int playerLimit, int hostSeat) {
    this.matchId = matchId;
    this.mode = StartingTechnologies.normalizeMode(mode);
    this.playerLimit = playerLimit;
    this.hostSeat = hostSeat;
  }

  void addPlayer(
      List<String> loadout,
      Map<String, Integer> inventory,
      List<ClassicPiece> pieces,
      Map<HexCell, String> terrain,
      List<Integer> credits) {
    // The first player takes the host seat, and each later player takes the lowest seat index
    // below playerLimit that is still free.
    if (startingSeats.isEmpty()) {
      startingSeats.add(hostSeat);
    } else {
      for (int index = 0; index < playerLimit; index++) {
        if (!startingSeats.contains(index)) {
          startingSeats.add(index);
          break;
        }
      }
    }
    loadouts.add(StartingTechnologies.normalizeLoadout(loadout));
    inventories.add(Map.copyOf(inventory));
    // Every join redoes the whole setup, because one player's loadout changes the specials,
    // weaknesses and blocks of the others.
    rebuild(pieces, terrain, credits);
  }

  void removeWaitingPlayer(
      int player,
      List<ClassicPiece> pieces,
      Map<HexCell, String> terrain,
      List<Integer> credits) {
    // Removes by list index, so later players shift down one place along with their loadouts and
    // inventories.
    startingSeats.remove(player);
    loadouts.remove(player);
    inventories.remove(player);
    rebuild(pieces, terrain, credits);
  }

  private void rebuild(
      List<ClassicPiece> pieces,
      Map<HexCell, String> terrain,
      List<Integer> credits) {
    // The caller's piece list is emptied here and refilled, so pieces from an earlier rebuild
    // never linger.
    pieces.clear();
    effectiveLoadouts.clear();
    technologies.clear();
    reserves.clear();
    weaknesses.clear();
    undeployed.clear();
    specialSources.clear();
    placements.clear();
    // All weakness lists are created first because each owner writes into the list of the player
    // after them, which the loop has not reached yet.
    for (int player = 0; player < loadouts.size(); player++) {
      weaknesses.add(new ArrayList<>());
    }
    for (int owner = 0; owner < loadouts.size(); owner++) {
      var effective = StartingTechnologies.effectiveForPlayer(
          matchId, owner, mode, loadouts, inventories);
      effectiveLoadouts.add(effective);
      var owned = effective.stream().filter(kind -> !kind.equals("credit")).toList();
      technologies.add(owned);
      // Uses set, so the caller's credits list must already hold an entry for every player.
      credits.set(owner,
          StartingTechnologies.startingCreditsFor(owner, mode, loadouts));
      if (mode.equals(StartingTechnologies.ALL_TECH_MODE)) {
        pieces.addAll(ClassicSetup.company(matchId, owner, playerLimit, startingSeat(owner),
            terrain));
        reserves.add(new ArrayList<>());
        continue;
      }

      // Special pieces belong to the next player, remembering who chose them.
      var specials = owned.stream().filter(ClassicStartingSetup::isSpecial).toList();
      // The modulo wraps the last player round to player 0; with three players, player 2's
      // specials go to player 0.
      weaknesses.get((owner + 1) % loadouts.size()).addAll(specials);
      for (var piece : newPieces((owner + 1) % loadouts.size(), specials)) {
        undeployed.add(piece);
        specialSources.put(piece.id(), owner);
      }
      // The reserve holds one set of pieces for every non-special unit kind the player did not
      // choose.
      var reserveKinds = UnitDefinition.all().keySet().stream()
          .filter(kind -> !isSpecial(kind) && !owned.contains(kind))
          .toList();
      reserves.add(newPieces(owner, reserveKinds));
      var ordinary = owned.stream().filter(kind -> !isSpecial(kind)).toList();
      randomlyDeploy(owner, newPieces(owner, ordinary), pieces, terrain);
    }
  }

  /**
   * Must run after rebuild; it places each held-back special inside the home of the player who now
   * owns it, then empties the held-back list.
   */
  void deploySpecials(
      List<ClassicPiece> pieces, Map<HexCell, String> terrain) {
    if (mode.equals(StartingTechnologies.ALL_TECH_MODE)) {
      return;
    }
    for (int owner = 0; owner < loadouts.size(); owner++) {
      int currentOwner = owner;
      // Flags are placed before any other special, and ties are broken by piece id so the order
      // stays repeatable.
      var remaining = undeployed.stream()
          .filter(piece -> piece.owner() == currentOwner)
          .sorted(Comparator.comparing((ClassicPiece piece) -> !piece.kind().equals("flag"))
              .thenComparing(ClassicPiece::id))
          .toList();
      for (var piece : remaining) {
        int placer = specialSources.get(piece.id());
        var legal = new ArrayList<HexCell>();
        var startingHome = StartingHomes.forSeat(playerLimit, startingSeat(owner));
        // A flag may only go on the outer ring of the home; other specials may use any home cell,
        // but never wilderness or an occupied cell.
        for (var cell : piece.kind().equals("flag")
            ? startingHome.outer()
            : startingHome.cells()) {
          if (!terrain.get(cell).equals("wilderness") && unoccupied(pieces, cell)) {
            legal.add(cell);
          }
        }
        // Sorting the candidate cells makes the seeded choice depend only on the seed and not on
        // the order of the home's cell collection.
        legal.sort(Comparator.comparingInt(HexCell::q).thenComparingInt(HexCell::r));
        if (legal.isEmpty()) {
          throw new IllegalStateException("No starting placement exists.");
        }
        var random = new PythonSeededRandom(matchId + ":clockwise:" + placer
            + ":owner:" + owner + ":" + piece.id());
        piece.setPosition(random.choice(legal));
        // Adding each piece at once means later specials in this loop see its cell as taken.
        pieces.add(piece);
        placements.add(Map.of("owner", owner, "placer", placer, "pieceId", piece.id()));
      }
    }
    undeployed.clear();
  }

  private void randomlyDeploy(
      int owner,
      List<ClassicPiece> company,
      List<ClassicPiece> pieces,
      Map<HexCell, String> terrain) {
    var startingHome = StartingHomes.forSeat(playerLimit, startingSeat(owner));
    var cells = new ArrayList<>(startingHome.cells());
    // Ordinary pieces use only the inner home cells, leaving the outer ring free for flags.
    cells.removeAll(startingHome.outer());
    cells.removeIf(cell -> terrain.get(cell).equals("wilderness"));
    // Seeded by match and player index, so a rebuild with the same players reproduces the same
    // shuffle.
    new PythonSeededRandom(matchId + ":player:" + owner + ":deployment").shuffle(cells);
    if (company.size() > cells.size()) {
      throw new IllegalStateException("Starting company does not fit its home.");
    }
    for (int item = 0; item < company.size(); item++) {
      var piece = company.get(item);
      piece.setPosition(cells.get(item));
      pieces.add(piece);
    }
  }

  /**
   * Each kind yields as many pieces as its unit definition count, numbered per kind; a kind with
   * count 2 for owner 1 gives ids ending in -0 and -1, and all start at the off-board cell (-1,
   * -1).
   */
  private static List<ClassicPiece> newPieces(
      int owner, List<String> kinds) {
    var counts = new HashMap<String, Integer>();
    var pieces = new ArrayList<ClassicPiece>();
    for (var kind : kinds) {
      for (int item = 0;
          item < UnitDefinition.forKey(kind).count();
          item++) {
        int sequence = counts.getOrDefault(kind, 0);
        counts.put(kind, sequence + 1);
        pieces.add(new ClassicPiece("p" + owner + "-" + kind + "-" + sequence, owner, kind,
            new HexCell(-1, -1)));
      }
    }
    return pieces;
  }

  private static boolean unoccupied(
      List<ClassicPiece> pieces, HexCell cell) {
    return pieces.stream().noneMatch(piece -> piece.position().equals(cell));
  }

  private static boolean isSpecial(String kind) {
    return kind.equals("flag") || kind.equals("wheat");
  }

  String mode() {
    return mode;
  }

  int startingSeat(int player) {
    return startingSeats.get(player);
  }

  /**
   * These return the live lists, which rebuild clears and refills in place, so a held reference
   * always shows the latest setup.
   */
  List<List<String>> effectiveLoadouts() {
    return effectiveLoadouts;
  }

  List<List<String>> technologies() {
    return technologies;
  }

  List<List<ClassicPiece>> reserves() {
    return reserves;
  }

  List<List<String>> weaknesses() {
    return weaknesses;
  }

  List<Map<String, Object>> placements() {
    return placements;
  }

  List<String> loadoutBlockNotices(int player) {
    var notices = new ArrayList<String>();
    var denied = StartingTechnologies.deniedFor(player, mode, loadouts, inventories);
    for (var kind : loadouts.get(player)) {
      // Null loadout slots are skipped; a denied kind is reported with its first letter
      // capitalised.
      if (kind != null && denied.contains(kind)) {
        notices.add(Character.toUpperCase(kind.charAt(0))
            + kind.substring(1)
            + " was replaced by random technology because an opponent blocked it.");
      }
    }
    int blockedCredits = StartingTechnologies.blockedCreditsFor(player, loadouts);
    if (blockedCredits > 0) {
      // One blocked card reads "1 Credit card was blocked…", two read "2 Credit cards were
      // blocked…".
      notices.add(blockedCredits + " Credit card"
          + (blockedCredits == 1 ? " was" : "s were")
          + " blocked and replaced by random technology.");
    }
    return notices;
  }

  boolean hasFlagWeakness(int player) {
    // In all-tech mode every player counts as having the flag weakness.
    return mode.equals(StartingTechnologies.ALL_TECH_MODE) || weaknesses.get(player).contains("flag");
  }
}
