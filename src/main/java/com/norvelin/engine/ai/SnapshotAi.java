/*
 * Acts as the AI for one player, reading only snapshots addressed to that player: each public
 * entry point that takes a snapshot rejects any other viewer. observe keeps two pieces of state
 * between calls: the last known kind, rank and cell of every enemy once seen revealed, and a short
 * trail of cells for each of its own pieces. iterActions and fallbackActions call observe first,
 * then combine counter focus, movement scoring, action scoring and the engineer plan into
 * ActionCandidates. Scorers, counter bonuses and placements read whatever memory and focus earlier
 * calls left behind, so call order matters.
 */
package com.norvelin.engine.ai;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.random.PythonSeededRandom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Deterministic AI interface visible only through a canonical viewer snapshot. */
public final class SnapshotAi {
  private final int player;
  private final PythonSeededRandom random;
  private final String placementSeed;
  /**
   * Enemy id to last known kind, rank and cell, kept only for enemies seen revealed at least once
   * and dropped once the id leaves the snapshot.
   */
  private final Map<String, KnownEnemy> memory = new LinkedHashMap<>();
  /**
   * Own piece id to up to six cells, oldest first, with no two consecutive entries equal.
   */
  private final Map<String, List<HexCell>> positionHistory = new LinkedHashMap<>();
  /**
   * Kinds seen revealed during the game; unlike the maps above, this set is never pruned.
   */
  private final Set<String> observedKinds = new LinkedHashSet<>();
  /**
   * Null until chooseCounterFocus runs; each choice is passed back to CounterPolicy as the
   * previous focus.
   */
  private CounterPolicy.Focus counterFocus;
  private Integer lastPurchaseRound;
  /**
   * Key and result of the last purchase placement pick, so the same snapshot yields the same cell.
   */
  private String purchasePlacementKey;
  private HexCell purchasePlacementChoice;

  /**
   * Default seed is player plus 1701, so player 2 uses seed 1703.
   */
  public SnapshotAi(int player) { this(player, player + 1701L); }

  SnapshotAi(int player, long randomSeed) {
    if (player < 0) throw new IllegalArgumentException("AI player must be nonnegative.");
    this.player = player;
    random = new PythonSeededRandom(randomSeed);
    // The seed's text form becomes the first part of every purchase placement key.
    placementSeed = String.valueOf(randomSeed);
  }

  public void observe(Map<String, Object> state) {
    requireOwnerView(state);
    List<VisiblePiece> pieces = pieces(state);
    Set<String> ownIds = new HashSet<>();
    Set<String> enemyIds = new HashSet<>();
    for (VisiblePiece piece : pieces) {
      if (piece.owner() == player) {
        ownIds.add(piece.id());
        List<HexCell> history = positionHistory.computeIfAbsent(piece.id(), ignored -> new ArrayList<>());
        // Appends only when the cell changes, so a piece seen at A, B, B records [A, B].
        if (history.isEmpty() || !history.get(history.size() - 1).equals(piece.cell())) {
          history.add(piece.cell());
          // A seventh distinct cell evicts the oldest entry, keeping the trail at six.
          if (history.size() > 6) history.remove(0);
        }
      } else {
        enemyIds.add(piece.id());
      }
    }
    // Pruning happens before updates so pieces absent from this snapshot are forgotten; hidden
    // enemies still count as present, so a once revealed piece keeps its identity while hidden.
    positionHistory.keySet().retainAll(ownIds);
    memory.keySet().retainAll(enemyIds);
    for (VisiblePiece piece : pieces) {
      if (piece.owner() == player) continue;
      // A revealed piece overwrites its record, a hidden but remembered piece keeps kind and rank
      // with its new cell, and a hidden unknown piece is not stored.
      if (!"hidden".equals(piece.kind())) {
        memory.put(piece.id(), new KnownEnemy(piece.kind(), piece.rank(), piece.cell()));
        observedKinds.add(piece.kind());
      } else if (memory.containsKey(piece.id())) {
        KnownEnemy known = memory.get(piece.id());
        memory.put(piece.id(), new KnownEnemy(known.kind(), known.rank(), piece.cell()));
      }
    }
  }

  /**
   * Returns the lexicographically smallest id among the subject's visible pieces, or null when
   * this player is not the chooser or the subject has none.
   */
  public String cityPenaltyTarget(Map<String, Object> state) {
    requireOwnerView(state);
    Map<?,?> penalty = map(state.get("cityPenalty"));
    // Integer.valueOf equality matches only an Integer chooser value; a Long of the same number
    // would not match.
    if (penalty.isEmpty() || !Integer.valueOf(player).equals(penalty.get("chooser"))) return null;
    int subject = integer(penalty.get("subject"));
    return pieces(state).stream()
        .filter(piece -> piece.owner() == subject)
        .map(VisiblePiece::id)
        .min(String::compareTo)
        .orElse(null);
  }

  public HexCell placement(Map<String, Object> state, String key) {
    requireOwnerView(state);
    Map<?,?> placement = map(state.get(key));
    // As above, the placement applies only when its player field is an Integer equal to this
    // player.
    if (placement.isEmpty() || !Integer.valueOf(player).equals(placement.get("player"))) return null;
    List<HexCell> legal = new ArrayList<>();
    for (Object value : list(placement.get("legalCells"))) legal.add(cell(map(value)));
    if (legal.isEmpty()) return null;
    if ("purchasePlacement".equals(key)) {
      Set<HexCell> guardians = new HashSet<>();
      // Cells holding remembered guardians are avoided unless every legal cell holds one, in which
      // case the full list is kept.
      for (KnownEnemy known : memory.values()) if ("guardian".equals(known.kind())) guardians.add(known.cell());
      List<HexCell> safe = new ArrayList<>(legal.stream().filter(candidate -> !guardians.contains(candidate)).toList());
      if (!safe.isEmpty()) legal = safe;
      // Sorting by r then q makes the key and the pick independent of the order cells arrive in.
      legal.sort(Comparator.comparingInt(HexCell::r).thenComparingInt(HexCell::q));
      String cells = legal.stream().map(cell -> cell.q() + "," + cell.r()).collect(Collectors.joining(";"));
      // For seed 1702, game g, revision 5 and cells (0,1),(2,1), the key is 1702|g|5|0,1;2,1; a
      // new revision or cell set forces a fresh pick.
      String choiceKey = placementSeed + "|" + state.getOrDefault("gameId", "") + "|"
          + state.getOrDefault("revision", "") + "|" + cells;
      if (!choiceKey.equals(purchasePlacementKey)) {
        purchasePlacementKey = choiceKey;
        // A single candidate skips the generator; otherwise a generator seeded from the key picks,
        // leaving the shared random untouched.
        purchasePlacementChoice = legal.size() == 1 ? legal.get(0)
            : new PythonSeededRandom(choiceKey).choice(legal);
      }
      return purchasePlacementChoice;
    }
    // Other placement keys take the legal cell with the smallest r, then smallest q.
    return legal.stream().min(Comparator.comparingInt(HexCell::r).thenComparingInt(HexCell::q)).orElse(null);
  }

  /**
   * Bomb and flag cells come from memory, while enemy cells come from the current snapshot, hidden
   * pieces included.
   */
  public MovementScorer movementScorer(Map<String, Object> state) {
    requireOwnerView(state);
    List<HexCell> bombs = new ArrayList<>();
    List<HexCell> flags = new ArrayList<>();
    for (KnownEnemy known : memory.values()) {
      if ("bomb".equals(known.kind())) bombs.add(known.cell());
      if ("flag".equals(known.kind())) flags.add(known.cell());
    }
    List<HexCell> enemies = pieces(state).stream()
        .filter(piece -> piece.owner() != player)
        .map(VisiblePiece::cell)
        .toList();
    return new MovementScorer(bombs, flags, enemies);
  }

  /**
   * Throws when the actor id is not one of this player's visible pieces.
   */
  public int movementScore(Map<String, Object> state, String actorId, HexCell destination) {
    requireOwnerView(state);
    VisiblePiece actor = pieces(state).stream()
        .filter(piece -> piece.owner() == player && piece.id().equals(actorId))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("AI actor not found."));
    return movementScorer(state).score(actor.kind(), actor.cell(), destination);
  }

  public CounterPolicy.Focus chooseCounterFocus(Map<String, Object> state) {
    requireOwnerView(state);
    Object continuationValue = state.get("continuationPiece");
    // A non-string or empty continuation means no continuation; otherwise only that piece of ours
    // is considered.
    String continuation = continuationValue instanceof String text ? text : null;
    if (continuation != null && continuation.isEmpty()) continuation = null;
    String continuationId = continuation;
    List<VisiblePiece> own = pieces(state).stream()
        .filter(piece -> piece.owner() == player)
        .filter(piece -> continuationId == null || continuationId.equals(piece.id()))
        .toList();
    counterFocus = CounterPolicy.choose(memory, own, counterFocus);
    return counterFocus;
  }

  /**
   * Uses whatever focus the last chooseCounterFocus stored, which is null before the first call.
   */
  public int counterActionBonus(Map<String, Object> state, String actorId, String targetId, HexCell destination) {
    requireOwnerView(state);
    VisiblePiece actor = pieces(state).stream()
        .filter(piece -> piece.owner() == player && piece.id().equals(actorId))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("AI actor not found."));
    return CounterPolicy.actionBonus(counterFocus, actor, targetId, destination, memory);
  }

  public Purchase purchase(Map<String, Object> state) {
    requireOwnerView(state);
    Map<?,?> shop = map(state.get("shop"));
    if (!Boolean.TRUE.equals(shop.get("canBuy"))) return null;
    List<?> rounds = list(state.get("rounds"));
    // Null when the rounds list has no entry for this player, which disables the spacing check
    // below.
    Integer currentRound = player < rounds.size() ? integer(rounds.get(player)) : null;
    // Skip buying again until at least two rounds have passed since the last purchase.
    if (currentRound != null && lastPurchaseRound != null && currentRound <= lastPurchaseRound + 1) {
      return null;
    }
    int credits = integer(list(state.get("credits")).get(player));
    List<Purchase> choices = new ArrayList<>();
    for (Object value : list(shop.get("items"))) {
      Map<?,?> item = map(value);
      String kind = (String) item.get("kind");
      // Each item offers up to two choices; with unitCost 3, allCost 8, three available and 5
      // credits, only a single unit is added.
      if (integer(item.get("unitCost")) <= credits) choices.add(new Purchase(kind, 1));
      int available = integer(item.get("available"));
      if (available > 1 && integer(item.get("allCost")) <= credits) choices.add(new Purchase(kind, available));
    }
    // Drawing from the shared generator means each purchase shifts later random draws, including
    // those in engineerPlan.
    Purchase choice = choices.isEmpty() ? null : random.choice(choices);
    // The round is recorded only when something was chosen and the round is known.
    if (choice != null && currentRound != null) lastPurchaseRound = currentRound;
    return choice;
  }

  public ActionScorer actionScorer(Map<String, Object> state) {
    requireOwnerView(state);
    List<?> rounds = list(state.get("rounds"));
    // Falls back to round 0 when the rounds list has no entry for this player.
    int playerRound = player < rounds.size() ? integer(rounds.get(player)) : 0;
    return new ActionScorer(player, memory, pieces(state), playerRound);
  }

  public List<AbilityCandidates.Scored> abilityCandidates(
      Map<String, Object> state, String actorId, boolean continuingMove) {
    requireOwnerView(state);
    // Ability candidates use the counter focus from the last chooseCounterFocus call.
    return new AbilityCandidates(player, memory, counterFocus, pieces(state), terrain(state), actionScorer(state))
        .forActor(actorId, continuingMove);
  }

  public AiAction engineerPlan(Map<String, Object> state) {
    requireOwnerView(state);
    Object continuationValue = state.get("continuationPiece");
    // Continuation handling matches chooseCounterFocus, so both consider the same pieces of ours.
    String continuation = continuationValue instanceof String text ? text : null;
    if (continuation != null && continuation.isEmpty()) continuation = null;
    List<VisiblePiece> pieces = pieces(state);
    String continuationId = continuation;
    List<VisiblePiece> own = pieces.stream()
        .filter(piece -> piece.owner() == player)
        .filter(piece -> continuationId == null || continuationId.equals(piece.id()))
        .toList();
    return new EngineerPlanner(player, memory, pieces, terrain(state))
        .propose(own, random, "movement".equals(state.get("continuationKind")));
  }

  public Iterable<AiAction> iterActions(Map<String, Object> state) {
    // Observing before checking status keeps memory current even on snapshots where this player
    // cannot act.
    observe(state);
    if (!"active".equals(state.get("status")) || Boolean.TRUE.equals(state.get("inputLocked"))
        || !Boolean.TRUE.equals(state.get("canAct"))) return List.of();
    return actionCandidates(state);
  }

  public Iterable<AiAction> fallbackActions(Map<String, Object> state) {
    observe(state);
    if (!"active".equals(state.get("status")) || Boolean.TRUE.equals(state.get("inputLocked"))
        || !Boolean.TRUE.equals(state.get("canAct"))) return List.of();
    // Builds the same candidates as iterActions but returns only their fallback actions.
    return actionCandidates(state).fallbacks();
  }

  private ActionCandidates actionCandidates(Map<String, Object> state) {
    // Stores a new counter focus as a side effect, and the engineerPlan call below draws from the
    // shared generator.
    CounterPolicy.Focus focus = chooseCounterFocus(state);
    List<VisiblePiece> visible = pieces(state);
    Object continuationValue = state.get("continuationPiece");
    String continuation = continuationValue instanceof String text ? text : null;
    if (continuation != null && continuation.isEmpty()) continuation = null;
    String continuationId = continuation;
    List<VisiblePiece> own = visible.stream()
        .filter(piece -> piece.owner() == player)
        .filter(piece -> continuationId == null || continuationId.equals(piece.id()))
        .toList();
    return new ActionCandidates(player, memory, positionHistory, focus, visible, terrain(state),
        movementScorer(state), actionScorer(state), (String) state.get("continuationKind"), own,
        engineerPlan(state));
  }

  /**
   * Besides reporting memory, history and observed kinds, this may replace the cached purchase
   * placement pick, since it calls placement.
   */
  public Map<String, Object> inspection(Map<String, Object> state) {
    requireOwnerView(state);
    Map<String, Object> result = new LinkedHashMap<>();
    Map<String, Object> known = new LinkedHashMap<>();
    for (Map.Entry<String, KnownEnemy> item : memory.entrySet()) {
      KnownEnemy enemy = item.getValue();
      Map<String, Object> details = new LinkedHashMap<>();
      details.put("kind", enemy.kind());
      details.put("rank", enemy.rank());
      details.put("q", enemy.cell().q());
      details.put("r", enemy.cell().r());
      known.put(item.getKey(), details);
    }
    result.put("memory", known);
    Map<String, Object> history = new LinkedHashMap<>();
    for (Map.Entry<String, List<HexCell>> item : positionHistory.entrySet()) {
      // Each history cell becomes a [q, r] pair.
      history.put(item.getKey(), item.getValue().stream().map(SnapshotAi::coordinates).toList());
    }
    result.put("positionHistory", history);
    // Sorted so the report does not depend on the order kinds were first seen.
    result.put("observedKinds", observedKinds.stream().sorted().toList());
    result.put("cityPenaltyTarget", cityPenaltyTarget(state));
    result.put("wheatPlacement", coordinatesOrNull(placement(state, "wheatPlacement")));
    result.put("purchasePlacement", coordinatesOrNull(placement(state, "purchasePlacement")));
    return result;
  }

  /**
   * Compares as an Integer, so the snapshot's player field must be an Integer equal to this
   * player.
   */
  private void requireOwnerView(Map<String, Object> state) {
    if (!Integer.valueOf(player).equals(state.get("player"))) {
      throw new IllegalArgumentException("AI requires its own viewer snapshot.");
    }
  }

  /**
   * Absent rank, effectiveRank or move become null, while owner, q and r must be numeric or
   * parsing throws.
   */
  private static List<VisiblePiece> pieces(Map<String, Object> state) {
    List<VisiblePiece> result = new ArrayList<>();
    for (Object value : list(state.get("pieces"))) {
      Map<?,?> piece = map(value);
      Object rank = piece.get("rank");
      Object effectiveRank = piece.get("effectiveRank");
      Object move = piece.get("move");
      result.add(new VisiblePiece((String) piece.get("id"), integer(piece.get("owner")),
          (String) piece.get("kind"), rank == null ? null : integer(rank), cell(piece),
          effectiveRank == null ? null : integer(effectiveRank),
          move == null ? null : integer(move),
          Boolean.TRUE.equals(piece.get("abilityAvailable"))));
    }
    return result;
  }

  private static HexCell cell(Map<?,?> value) { return new HexCell(integer(value.get("q")), integer(value.get("r"))); }

  private static Map<HexCell,String> terrain(Map<String,Object> state) {
    Map<HexCell,String> terrain = new LinkedHashMap<>();
    for (Object value : list(state.get("terrain"))) {
      Map<?,?> tile = map(value);
      terrain.put(cell(tile), (String) tile.get("kind"));
    }
    return terrain;
  }

  private static int integer(Object value) {
    if (!(value instanceof Number number)) throw new IllegalArgumentException("AI snapshot is missing a numeric field.");
    // intValue truncates non-integer numbers, so 2.7 becomes 2.
    return number.intValue();
  }

  /**
   * Non-map values read as an empty map, so a missing section behaves as absent rather than
   * throwing.
   */
  private static Map<?,?> map(Object value) { return value instanceof Map<?,?> values ? values : Map.of(); }

  /**
   * Non-list values read as an empty list, giving zero iterations.
   */
  private static List<?> list(Object value) { return value instanceof List<?> values ? values : List.of(); }

  private static List<Integer> coordinates(HexCell cell) { return List.of(cell.q(), cell.r()); }
  private static List<Integer> coordinatesOrNull(HexCell cell) { return cell == null ? null : coordinates(cell); }

  record VisiblePiece(String id, int owner, String kind, Integer rank, HexCell cell,
      Integer effectiveRank, Integer move, boolean abilityAvailable) {}
  record KnownEnemy(String kind, Integer rank, HexCell cell) {}
  public record Purchase(String kind, int count) {}
}
