/*
 * Holds the whole state of one classic match and coordinates the helpers that change it. Game
 * actions such as move, useAbility and buyUnits first call syncClock and then pass this match to a
 * helper, which reads and writes the package-visible fields. The constructor checks the table size
 * and seat, then builds the board cells, terrain and starting setup. Players join while the table
 * is waiting, and start makes it active. After each unit action, finishAction either lets the
 * acting piece keep going or calls endTurn, which hands over the turn and resets the per-turn
 * state.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Classic match state, including setup, turns and player actions. */
public final class ClassicMatch {
  private final String id;
  private final int playerLimit;
  private final boolean timed;
  private final boolean concurrent;
  private final boolean custom;
  private final List<ClassicPlayer> players = new ArrayList<>();
  private final List<ClassicPiece> pieces = new ArrayList<>();
  /**
   * Immutable copy of the board cells for this table size; Set.copyOf rejects null elements.
   */
  private final Set<HexCell> validCells;
  private final Map<HexCell, String> terrain;
  private final ClassicTerrainLayers terrainLayers;
  private final ClassicStartingSetup setup;
  /**
   * Indexed by seat; endTurn does rounds.set(role, ...), so each seat needs an entry before its
   * first turn ends or the call throws IndexOutOfBoundsException.
   */
  private final List<Integer> rounds = new ArrayList<>();
  private final List<Integer> credits = new ArrayList<>();
  /**
   * Ids of pieces that already got a Road continuation this turn; endTurn clears it, so each piece
   * can earn the bonus once per turn.
   */
  final Set<String> roadBonusUsed = new HashSet<>();
  private final ClassicDeaths deaths = new ClassicDeaths();
  private final ClassicCityPenalties cityPenalties = new ClassicCityPenalties();
  private final ClassicWheatPlacements wheatPlacements = new ClassicWheatPlacements();
  private final ClassicCreditEvents creditEvents = new ClassicCreditEvents();
  private final ClassicActionProvenance provenance = new ClassicActionProvenance();
  private final ClassicForestMix forestMix = new ClassicForestMix();
  private final ClassicPurchaseActions purchaseActions = new ClassicPurchaseActions();
  private final ClassicTerrainRemoval terrainRemoval = new ClassicTerrainRemoval();
  private final ClassicPlayerLifecycle lifecycle = new ClassicPlayerLifecycle();
  private final ClassicConcurrentRounds concurrentRounds = new ClassicConcurrentRounds();
  private final ClassicPause pause = new ClassicPause();
  private final ClassicVictoryPresentation victoryPresentation = new ClassicVictoryPresentation();
  final ClassicMultiActions multiActions = new ClassicMultiActions();
  final ClassicTwinTurns twinTurns = new ClassicTwinTurns();
  private final ClassicGuardianState guardianState = new ClassicGuardianState();
  private final ClassicMoveHistory moveHistory = new ClassicMoveHistory();
  private final ClassicClock clock;
  private boolean started;
  private Long startsAt;
  private int turn;
  /**
   * Incremented by start, beginStartCountdown and advanceRevision.
   */
  int revision;
  /**
   * Any non-null value makes status() report "finished".
   */
  Integer winner;
  private boolean draw;
  /**
   * Id of the piece allowed to keep acting, with continuationKind naming the reason ("chariot",
   * "road", or a kind from the multi-action or twin logic); clearContinuation resets both.
   */
  String continuationPiece;
  String continuationKind;
  boolean partialMoveTraversedWilderness;
  ClassicPendingReveal pendingReveal;
  ClassicPendingAbility pendingAbility;
  /**
   * Several paths append to this text with +=, so every appended fragment begins with a space.
   */
  String lastAction = "Waiting for players.";
  private final ClassicActionFocus actionFocus = new ClassicActionFocus();
  /** Chariot attacks made this turn; a chariot may attack up to three times. */
  int chariotAttacks;

  /** Uses the all-tech starting mode. */
  public ClassicMatch(
      String id,
      int playerLimit,
      boolean timed,
      boolean concurrent,
      boolean custom) {
    // Delegates with the all-tech starting mode.
    this(id, playerLimit, timed, concurrent, custom, StartingTechnologies.ALL_TECH_MODE);
  }

  public ClassicMatch(
      String id,
      int playerLimit,
      boolean timed,
      boolean concurrent,
      boolean custom,
      String startingMode) {
    // Delegates with seat 0 as the reserved seat.
    this(id, playerLimit, timed, concurrent, custom, startingMode, 0);
  }

  public ClassicMatch(
      String id,
      int playerLimit,
      boolean timed,
      boolean concurrent,
      boolean custom,
      String startingMode,
      int reservedSeat) {
    // Picks the clock length: concurrent tables with more than two seats get 1800 seconds and all
    // others get 840. For example, a concurrent four-seat table gets 1800, and a concurrent
    // two-seat table gets 840.
    this(
        id,
        playerLimit,
        timed,
        concurrent,
        custom,
        startingMode,
        reservedSeat,
        concurrent && playerLimit != 2 ? 1_800 : 840);
  }

  public ClassicMatch(
      String id,
      int playerLimit,
      boolean timed,
      boolean concurrent,
      boolean custom,
      String startingMode,
      int reservedSeat,
      int clockSeconds) {
    // Only table sizes 2, 4 and 7 are accepted.
    if (!Set.of(2, 4, 7).contains(playerLimit)) {
      throw new IllegalArgumentException("NorveLin supports two-, four-, or seven-player tables.");
    }
    // The seat must lie in [0, playerLimit), and non-custom maps only allow seat 0. For example,
    // with four seats, seat 3 passes on a custom map but throws on a standard one.
    if (reservedSeat < 0
        || reservedSeat >= playerLimit
        || (!custom && reservedSeat != 0)) {
      throw new IllegalArgumentException("Choose a valid starting seat for this map.");
    }
    this.id = id;
    this.playerLimit = playerLimit;
    this.timed = timed;
    // Two-player sessions are intentionally ordinary alternating-turn games.
    this.concurrent = concurrent && playerLimit != 2;
    this.custom = custom;
    this.clock = new ClassicClock(timed, clockSeconds);
    // Board cells, terrain, terrain layers and setup are all derived from the same id and table
    // size, so they describe one map.
    validCells = Set.copyOf(BoardGeometry.cells(playerLimit));
    terrain = ClassicSetup.terrain(id, playerLimit);
    terrainLayers = new ClassicTerrainLayers(id, terrain);
    setup = new ClassicStartingSetup(id, startingMode, playerLimit, reservedSeat);
  }

  /** Adds a joining player with an empty loadout and inventory. */
  public int addPlayer(
      String requestedName,
      String requestedColor,
      String reservedColor,
      String title,
      boolean ai) {
    // Default loadout: LOADOUT_SIZE null slots and no owned technology.
    return addPlayer(
        requestedName,
        requestedColor,
        reservedColor,
        title,
        ai,
        Collections.nCopies(StartingTechnologies.LOADOUT_SIZE, null),
        Collections.emptyMap());
  }

  /**
   * Shares ClassicLobbyActions.noteWaiting with closeWaiting; only the final flag differs (false
   * here, true for closing).
   */
  public void noteWaiting(String action) { ClassicLobbyActions.noteWaiting(this, action, false); }

  /** Closes a waiting table with the given notice. */
  public void closeWaiting(String action) { ClassicLobbyActions.noteWaiting(this, action, true); }
  public int addPlayer(
      String requestedName,
      String requestedColor,
      String reservedColor,
      String title,
      boolean ai,
      List<String> requestedLoadout,
      Map<String, Integer> ownedTechnology) {
    // Identical to addPlayerForHost except for the final argument, which is true here and false
    // there.
    return ClassicLobbyActions.addPlayer(this, requestedName, requestedColor, reservedColor,
        title, ai, requestedLoadout, ownedTechnology, true);
  }

  /** Adds a player on behalf of the host. */
  public int addPlayerForHost(
      String requestedName,
      String requestedColor,
      String reservedColor,
      String title,
      boolean ai,
      List<String> requestedLoadout,
      Map<String, Integer> ownedTechnology) {
    return ClassicLobbyActions.addPlayer(this, requestedName, requestedColor, reservedColor,
        title, ai, requestedLoadout, ownedTechnology, false);
  }

  /** Adds a hosted player against the resolved seat names and colors. */
  public int addPlayerForHost(
      String requestedName,
      String requestedColor,
      String reservedColor,
      String title,
      boolean ai,
      List<String> requestedLoadout,
      Map<String, Integer> ownedTechnology,
      List<String> requiredNames,
      List<String> requiredColors) {
    return ClassicLobbyActions.addHostedPlayer(this, requestedName, requestedColor,
        reservedColor, title, ai, requestedLoadout, ownedTechnology, requiredNames, requiredColors);
  }

  /** Applies a player's name and color without advancing the revision. */
  public void applyAppearance(int role, String name, String color) {
    ClassicMatchIdentity.applyAppearance(this, role, name, color);
  }

  /** Removes a seat from a waiting table. */
  public void removeWaitingPlayer(
      int role,
      List<String> authoritativeNames,
      List<String> authoritativeColors,
      String lastAction) {
    ClassicLobbyActions.removeWaitingPlayer(
        this, role, authoritativeNames, authoritativeColors, lastAction);
  }
  /** Updates a player's name and title. */
  public void updatePlayerIdentity(int role, String name, String title) {
    ClassicMatchIdentity.update(this, role, name, title);
  }
  /** Updates a player's name and title once the match is finished. */
  public void applyAwardedIdentity(int role, String name, String title) {
    ClassicMatchIdentity.applyAward(this, role, name, title);
  }

  public void move(int role, String pieceId, int q, int r, long nowMillis) {
    // The clock is synced before the move helper runs, so the move is judged against the current
    // time.
    syncClock(nowMillis);
    ClassicMovementActions.move(this, role, pieceId, q, r, nowMillis);
  }

  public void useAbility(int role, String pieceId, String targetId, Integer q, Integer r, long nowMillis) {
    // Passes null source coordinates.
    useAbility(role, pieceId, targetId, q, r, null, null, nowMillis);
  }

  public void useAbility(
      int role,
      String pieceId,
      String targetId,
      Integer q,
      Integer r,
      Integer sourceQ,
      Integer sourceR,
      long nowMillis) {
    syncClock(nowMillis);
    ClassicAbilityActions.use(this, role, pieceId, targetId, q, r, sourceQ, sourceR, nowMillis);
  }

  public void resolveReveal(long nowMillis) {
    resolveReveal(null, nowMillis);
  }

  /** Resolves the pending reveal; a given expected end must match the reveal's end time. */
  public boolean resolveReveal(Long expectedEndsAt, long nowMillis) {
    @SuppressWarnings("unchecked")
    Map<String, Object> reveal = (Map<String, Object>) ClassicProjection.reveal(this);
    // With no reveal pending, the clock is synced only for untargeted calls; both cases report
    // false.
    if (reveal == null) {
      if (expectedEndsAt == null) syncClock(nowMillis);
      return false;
    }
    // A caller that expects a specific end time is rejected if the reveal's endsAt differs. For
    // example, a reveal ending at 5000 with expected 4000 returns false without syncing the clock.
    if (expectedEndsAt != null
        && ((Number) reveal.get("endsAt")).longValue() != expectedEndsAt.longValue()) {
      return false;
    }
    syncClock(nowMillis);
    // The sync can finish the match; in that case no transition is resolved.
    if (status().equals("finished")) return false;
    ClassicTransitionResolver.resolve(this, nowMillis);
    return true;
  }

  public void skipContinuation(int role) {
    skipContinuation(role, System.currentTimeMillis());
  }

  public void chooseCityPenalty(int chooser, String pieceId, long nowMillis) {
    syncClock(nowMillis);
    cityPenalties.choose(this, chooser, pieceId, nowMillis);
  }

  public void placeWheat(int role, int q, int r) {
    syncClock(System.currentTimeMillis());
    wheatPlacements.place(this, role, new HexCell(q, r));
  }

  public void buyUnits(int role, String kind, int quantity) {
    syncClock(System.currentTimeMillis());
    purchaseActions.buy(this, role, kind, quantity);
  }

  public void placePurchasedUnit(int role, int q, int r, long nowMillis) {
    syncClock(nowMillis);
    purchaseActions.place(this, role, new HexCell(q, r), nowMillis);
  }

  public void removeTerrain(int role, String pieceId, int q, int r, long nowMillis) {
    syncClock(nowMillis);
    terrainRemoval.start(this, role, pieceId, new HexCell(q, r), nowMillis);
  }

  public void mixNearForest(int role, String sourceId, String targetId) {
    syncClock(System.currentTimeMillis());
    forestMix.mix(this, role, sourceId, targetId);
  }

  public void skipContinuation(int role, long nowMillis) {
    syncClock(nowMillis);
    ClassicContinuationActions.skip(this, role, nowMillis);
  }

  public boolean endByPlayer(int role) {
    syncClock(System.currentTimeMillis());
    return ClassicMatchEnding.endByPlayer(this, role);
  }

  public void pauseAction(int role, String action, long nowMillis) {
    pause.action(this, role, action, nowMillis);
  }

  public Map<String, Object> snapshot(int viewer, long nowMillis) {
    syncClock(nowMillis);
    // Records any finished victory before projecting, so the snapshot includes the victory
    // presentation state.
    victoryPresentation.markFinished(winner, nowMillis);
    return ClassicProjection.snapshot(this, viewer, nowMillis);
  }

  /** Starts the match now. */
  public boolean start() { return start(System.currentTimeMillis()); }

  /** Starts the match once enough players joined and deploys the special pieces. */
  public boolean start(long nowMillis) {
    // A two-seat table needs both players, while larger tables need at least three. For example, a
    // seven-seat table can start with three players, but a four-seat table with two cannot. Once
    // started is set, further calls return false.
    if (!started && players.size() >= (playerLimit == 2 ? 2 : 3)) {
      started = true;
      // Clearing startsAt cancels any countdown set by beginStartCountdown.
      startsAt = null;
      // Adds the special pieces to the shared pieces list, using the terrain map.
      setup.deploySpecials(pieces, terrain);
      turn = 0;
      clock.start(nowMillis);
      // In alternating mode, seat 0 is named as the first mover, matching turn = 0.
      lastAction = concurrent
          ? players.size() + " players joined. Everyone may act."
          : players.size() + " players joined. " + players.get(0).name() + " moves first.";
      revision++;
      return true;
    }
    return false;
  }

  /** Schedules the start once three players joined a larger table. */
  public void beginStartCountdown(long startAtMillis) {
    // Countdowns apply only to tables above two seats that have not started and have at least
    // three players. A repeated call overwrites startsAt and increments the revision again.
    if (playerLimit == 2 || started || players.size() < 3) return;
    startsAt = startAtMillis;
    lastAction = "Three players joined. The match starts within 30 seconds.";
    revision++;
  }
  Long startsAt() { return startsAt; }

  void requireActivePlayer(int role) {
    ClassicActionAdmission.requireActivePlayer(this, role);
  }

  void claimAction(int role) {
    // Alternating matches track the turn through endTurn. Concurrent matches record the claim
    // against the current active players, and turn follows the most recent actor.
    if (!concurrent) return;
    concurrentRounds.claim(role, ClassicConcurrentTurns.activePlayers(this));
    turn = role;
  }

  boolean canPlayerAct(int role) {
    // Requires an active, unpaused match and a non-eliminated seat. Concurrent matches then ask
    // concurrentRounds; alternating matches compare against turn.
    return status().equals("active") && !pause.paused() && !lifecycle.isEliminated(role) && (
      concurrent
        ? concurrentRounds.canAct(role, ClassicConcurrentTurns.activePlayers(this))
        : turn == role
    );
  }

    /**
     * Checks the outcomes in a fixed order: multi-action result, twins, chariot, Road bonus, and
     * finally ending the turn. Each branch that handles the case returns.
     */
    void finishAction(int role, ClassicPiece survivor, boolean attacked, boolean landedOnRoad, long now) {
        if (status().equals("finished")) return;
        // Looks up the survivor's cell in terrain and calls equals on the result, so every cell a
        // piece can occupy needs a terrain entry.
        boolean forest = survivor != null && terrain.get(survivor.position()).equals("forest");
        ClassicMultiActions.Finish multi = multiActions.finish(survivor, attacked, landedOnRoad, forest, roadBonusUsed);
        if (multi.handled()) {
            if (multi.roadGranted()) lastAction += " The Road grants another unit turn.";
            if (multi.remaining() > 0) {
                continuationPiece = survivor.id();
                continuationKind = multi.kind();
                // Builds the plural: 1 gives " 1 move remain.", and 2 gives " 2 moves remain.".
                lastAction += " " + multi.remaining() + " move" + (multi.remaining() == 1 ? "" : "s") + " remain.";
            } else {
                endTurn(role);
            }
            return;
        }
        // Twins owned by the acting seat let the twin logic pick the next piece or end the turn.
        if (survivor != null && survivor.owner() == role && survivor.kind().equals("twins")) {
            applyTwinDecision(role, twinTurns.finish(this, role, survivor, now), now);
            return;
        }
        // Each chariot attack increments the counter. Trace: after the first attack the counter is
        // 1, and if a legal attack exists the text reads "may attack 2 more time(s)". After the
        // third attack the counter is 3 and no continuation is offered.
        if (survivor != null && survivor.owner() == role && survivor.kind().equals("chariot") && attacked) {
            chariotAttacks++;
            if (chariotAttacks < 3 && ClassicTurnQueries.hasLegalAttack(this, survivor)) {
                continuationPiece = survivor.id();
                continuationKind = "chariot";
                lastAction += " Chariot may attack " + (3 - chariotAttacks) + " more time(s).";
                return;
            }
            lastAction += chariotAttacks < 3 ? " Chariot has no legal attack remaining." : " Chariot completed its third attack.";
            // An exhausted chariot can still earn the Road bonus; grantRoadContinuation resets its
            // counter to 0.
            if (grantRoadContinuation(survivor, landedOnRoad)) return;
            lastAction += " Its turn ends.";
            endTurn(role);
            return;
        }
        // Covers own pieces other than multi-action, twin and attacking-chariot cases.
        if (survivor != null && survivor.owner() == role && grantRoadContinuation(survivor, landedOnRoad)) {
            return;
        }
        // Also reached when there is no survivor or it belongs to another seat.
        endTurn(role);
    }

    /** A piece that landed on a Road gets one extra turn, at most once per piece until the turn ends. */
    boolean grantRoadContinuation(ClassicPiece survivor, boolean landedOnRoad) {
        // Set.add returns false for an id already present, so a second Road landing by the same
        // piece in one turn earns nothing.
        if (survivor != null && landedOnRoad && roadBonusUsed.add(survivor.id())) {
            continuationPiece = survivor.id();
            continuationKind = "road";
            // A chariot's Road turn starts with three fresh attacks.
            if (survivor.kind().equals("chariot")) chariotAttacks = 0;
            lastAction += " The Road grants one extra turn.";
            return true;
        }
        return false;
    }

    void endTurn(int role) {
        // Does nothing unless the match is active, so a finished match never advances.
        if (!status().equals("active")) return;
        forestMix.resetForTurn(role);
        rounds.set(role, rounds.get(role) + 1);
        // In concurrent mode, the seat's round is marked complete and the shared turn logic
        // advances. Otherwise the next active seat is found and terrainRemoval.advance decides the
        // final turn value.
        if (concurrent) {
            concurrentRounds.complete(role);
            ClassicConcurrentTurns.advance(this);
        } else {
            int nextRole = lifecycle.nextActive(this, role);
            turn = terrainRemoval.advance(this, nextRole);
        }
        // Per-turn state is reset only after the turn moves, so the next mover starts with no Road
        // bonuses, continuation, multi-action, twin state or chariot count.
        roadBonusUsed.clear();
        clearContinuation();
        multiActions.clear();
        twinTurns.clear();
        chariotAttacks = 0;
        // The clock is told last, after turn already holds the next seat.
        clock.turnEnded(this, role);
    }


  void applyTwinDecision(int role, ClassicTwinTurns.Decision decision, long nowMillis) {
    lastAction += decision.text();
    // A decision with no next piece ends the turn.
    if (decision.nextId() == null) { endTurn(role); return; }
    // A guardian block starts a pending reveal instead of a continuation and increments the
    // revision here.
    if (decision.guardianId() != null) {
      startGuardianBlock(role, piece(decision.nextId()), piece(decision.guardianId()), nowMillis);
      advanceRevision();
      return;
    }
    continuationPiece = decision.nextId();
    continuationKind = decision.kind();
  }

  void startGuardianBlock(int role, ClassicPiece blocked, ClassicPiece shield, long nowMillis) {
    // Setting pendingReveal makes hasPendingReveal true until it is resolved or cleared.
    pendingReveal = ClassicGuardianState.blockedReveal(blocked, shield, role, nowMillis);
    focus(role, blocked.position());
    // Replaces lastAction rather than appending, discarding the decision text added by
    // applyTwinDecision.
    lastAction = ClassicGuardianState.blockedText(players.get(role).name());
  }


  void destroy(ClassicPiece piece, HexCell cell, long now, int killer) {
    // Passes true for both trailing flags; destroyCombat passes false for both.
    deaths.destroy(this, piece, cell, now, killer, true, true);
  }

  void destroyCombat(ClassicPiece piece, HexCell cell, long now, int killer) {
    deaths.destroy(this, piece, cell, now, killer, false, false);
  }

  void focus(int owner, HexCell cell) {
    actionFocus.set(owner, cell, null);
  }

  void focusForest(int owner, HexCell cell) {
    actionFocus.set(owner, cell, "forest-mix");
  }

  void focusPlacement(int owner, HexCell cell) {
    actionFocus.set(owner, cell, "placement");
  }

  void focusPurchase(int owner, HexCell cell) {
    actionFocus.set(owner, cell, "purchase-placement");
  }

  void clearContinuation() {
    continuationPiece = null;
    continuationKind = null;
    partialMoveTraversedWilderness = false;
  }

  ClassicPiece piece(String id) {
    if (id == null) return null;
    // Linear search through the pieces; a null or unknown id gives null.
    return pieces.stream().filter(piece -> piece.id().equals(id)).findFirst().orElse(null);
  }

  ClassicPiece pieceAt(HexCell cell) {
    // Returns the first piece on the cell, or null if the cell is empty.
    return pieces.stream().filter(piece -> piece.position().equals(cell)).findFirst().orElse(null);
  }

  String id() { return id; }
  int playerLimit() { return playerLimit; }
  boolean timed() { return timed; }
  boolean concurrent() { return concurrent; }
  boolean custom() { return custom; }
  List<ClassicPlayer> players() { return players; }
  List<ClassicPiece> pieces() { return pieces; }
  Map<HexCell, String> terrain() { return terrain; }
  ClassicTerrainLayers terrainLayers() { return terrainLayers; }
  Set<HexCell> validCells() { return validCells; }
  List<Integer> rounds() { return rounds; }
  List<Integer> credits() { return credits; }
  /**
   * Ending takes precedence over starting: a winner or draw gives "finished" even if started is
   * false.
   */
  String status() { return winner != null || draw ? "finished" : started ? "active" : "waiting"; }
  int turn() { return turn; }
  void setTurn(int value) { turn = value; }
  int revision() { return revision; }
  Integer winner() { return winner; }
  boolean draw() { return draw; }
  void setDraw(boolean value) { draw = value; }
  String continuationPiece() { return continuationPiece; }
  String continuationKind() { return continuationKind; }
  ClassicMoveHistory moveHistory() { return moveHistory; }
  boolean partialMoveTraversedWilderness() { return partialMoveTraversedWilderness; }
  ClassicPendingReveal pendingReveal() { return pendingReveal; }
  ClassicPendingAbility pendingAbility() { return pendingAbility; }
  boolean hasPendingReveal() {
    // True while any of four blocking states is open: reveal, ability, guardian block or
    // city-penalty choice.
    return pendingReveal != null || pendingAbility != null || guardianState.active() || cityPenalties.hasChoice();
  }
  ClassicGuardianState guardianState() { return guardianState; }
  ClassicCityPenalties cityPenalties() { return cityPenalties; }
  ClassicWheatPlacements wheatPlacements() { return wheatPlacements; }
  ClassicCreditEvents creditEvents() { return creditEvents; }
  ClassicActionProvenance provenance() { return provenance; }
  ClassicForestMix forestMix() { return forestMix; }
  ClassicPurchaseActions purchaseActions() { return purchaseActions; }
  ClassicTerrainRemoval terrainRemoval() { return terrainRemoval; }
  ClassicPlayerLifecycle lifecycle() { return lifecycle; }
  ClassicDeaths deaths() { return deaths; }
  ClassicClock clock() { return clock; }
  ClassicPause pause() { return pause; }
  ClassicConcurrentRounds concurrentRounds() { return concurrentRounds; }
  /** Advances the clock and records a finished victory. */
  void syncClock(long now) {
    clock.sync(this, now);
    // Runs after clock.sync, so it reads winner as the sync left it.
    victoryPresentation.markFinished(winner, now);
  }

  Long victoryRevealEndsAt() { return victoryPresentation.endsAt(); }
  void preserveVictoryPieces(List<ClassicPiece> before) { victoryPresentation.preserve(before); }
  List<ClassicPiece> projectedPieces(long now) { return victoryPresentation.project(pieces, now); }
  /** Resolves losses of players without moves. */
  public void resolveNoMoveLosses(long now) {
    syncClock(now);
    ClassicNoMoveLosses.resolve(this, now);
    // Called again because resolving no-move losses can set a winner after the initial sync.
    victoryPresentation.markFinished(winner, now);
  }
  void setLastAction(String value) { lastAction = value; }
  void advanceRevision() { revision++; }
  String lastAction() { return lastAction; }
  Map<String, Object> actionFocus() { return actionFocus.snapshot(); }
  List<Map<String, Object>> deathEffects() { return deaths.effects(); }
  ClassicStartingSetup setup() { return setup; }
}
