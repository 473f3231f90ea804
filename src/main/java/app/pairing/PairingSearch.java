/*
 * Builds a weighted graph over the state's positions and solves a matching over it to produce a
 * Pairing, then checks that Pairing against the state's table. initialize fixes the sizes, the
 * extra positions and the number of bye slots (shift). doPairing calls execPairing, which rebuilds
 * the cost-vector layout in setBracketActivity. It then creates a PairCandidate for each allowed
 * pair of positions, fills its trace through the add/check methods and passes the edges to
 * doAlgorithm. When there are open players, two passes share forced, fixedPositions and shift:
 * open players are matched first, then the rest with exchanges allowed.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

import app.matching.MatchingSolver;
import app.matching.Num;
import app.matching.WeightedGraph;

/**
 * A Pairing Search generates a pairing for a PairingState by building
 * weighted candidate edges between positions and solving a matching over
 * them.
  */
public class PairingSearch {
  private static Log log = null;

  /** The state being paired. */
  private PairingState input;

  /** The number of players in the state. */
  private int length;

  /** Half of the players of the state that remain after the slack. */
  private int halfLength;
  /**
   * Number of leading open positions; open players are only ever left ends of edges and are
   * matched in the first pass.
   */
  private int openCount;
  /**
   * Limit on the open players; the first pass fails when fewer open players than this are paired
   * inside the state.
   */
  private int closeCount;
  /**
   * Null when there are no open players, false during the first pass and true during the second.
   */
  private Boolean exchangeAllowed;
  /**
   * Number of bye slots appended after the players and extra positions; edges may end in them.
   */
  private int shift;
  /**
   * Shift before the second pass reduced it; doPairing retries from it.
   */
  private int sourceShift;
  private int extraLength;
  private boolean unconstrained;
  private boolean hasSecondary;
  /**
   * 0-based positions already paired to open players in the first pass; null when there are no
   * open players.
   */
  private SortedSet<Integer> forced;
  /**
   * 0-based open positions whose first-pass mate was an extra position, or any outside mate when
   * there are lower players; they keep their edges in the second pass.
   */
  private List<Integer> fixedPositions;
  /**
   * Player ids of the extra positions, addressed from index length upwards.
   */
  private List<Integer> positions;
  /**
   * When true, edges from a player with hasSpecial to a bye slot are skipped.
   */
  private boolean allowsInterval;
  private PairHistory forcedPairing;
  private PairingPlanner pairAllowance;
  private ScoreEvaluator energy;
  private Pairing pairs = new Pairing();

  /**
   * Maps each enabled kind to its first trace slot; disabled kinds are absent.
   */
  private Map<ScoreTerm, Integer> kindIndex;
  /**
   * Slot number to whether any edge set a nonzero value there.
   */
  private Map<Integer, Boolean> kindActive;
  /**
   * Highest slot assigned so far, including the runs reserved by addKinds.
   */
  private int kindCounter;

  /**
   * Without a forced pairing, no extra positions are used. With a slack of 1, the forced pairing
   * only filters bye edges; otherwise its current count becomes the shift used with the next
   * group's positions.
   */
  public PairingSearch(PairingState state,
       PairHistory forcedPairing) {
    if (forcedPairing == null) {
      initialize(state, null, null);
    } else if (state.getSlack() == 1) {
      initialize(state, null, forcedPairing);
    } else {
      initialize(state, forcedPairing.getCurrentCount(), null);
    }
  }

  /**
   * -1 marks the search unconstrained and adds no extra positions unless the state has lower
   * players.
   */
  public PairingSearch(PairingState state, boolean cyclic) {
    initialize(state, cyclic ? -1 : null, null);
  }

  /**
   * Set up the structural fields of the search.
   * @param state The state to be paired.
   * @param toCycle -1 for an unconstrained search, the shift to use with
   * additional positions, or null.
   * @param forcedPairing The forced pairing, or null.
   */
  private void initialize(PairingState state, Integer toCycle,
       PairHistory forcedPairing) {
    this.input = state;

    this.length = this.input.size();
    this.forcedPairing = forcedPairing;
    this.openCount = this.input.getGroupSize();
    this.closeCount = this.input.getLimit();

    this.hasSecondary = this.input.getLowerPlayers() != null;
    // With lower players, the remaining indices become the extra positions and the shift comes
    // from parity below, whatever toCycle is.
    if (this.hasSecondary) {
      this.positions = RoundPairer.remainingIndices();
    } else if (toCycle != null) {
      if (toCycle == -1) {
        this.unconstrained = true;
      } else {
        this.positions = RoundPairer.nextGroup();
      }
    }
    if  (this.positions == null) {
      // Without extra positions, the state's own slack gives the number of bye slots.
      this.shift = this.input.getSlack();
      this.extraLength = 0;

      this.allowsInterval = this.input.isSealed();
    } else {
      this.extraLength = this.positions.size();
      if (!this.hasSecondary) {
        // Players, extra positions and bye slots together must be even for a perfect matching; for
        // example 7 players, 4 extras and a shift of 1 make 12.
        assert (this.length + this.extraLength + toCycle) % 2 == 0;
        this.shift = toCycle;

        this.allowsInterval =  this.shift == 1 &&
              !RoundPairer.hasNextGroup();
      } else {
        // One bye slot is added only when players plus extras is odd, for example 9 + 4 gives a
        // shift of 1.
        this.shift = (this.length + this.extraLength) % 2;
        this.allowsInterval = this.shift == 1;
      }
    }
    // reset only reads openCount and positions, which are already set, so it can run before the
    // planner and evaluator exist.
    reset();
    // Players left after the slack, halved: 9 players with a slack of 1 give 4.
    this.halfLength = (this.length - this.input.getSlack()) / 2;

    this.pairAllowance = new PairingPlanner(this.input);
    this.energy = new ScoreEvaluator(this.input);
  }

  /**
   * Gives an enabled kind the next slot, starting at 1, marked inactive. A disabled kind gets no
   * slot, so addEnergyIfPresent ignores it.
   */
  private void addKind(ScoreTerm kind, boolean now) {
    if (now) {
      this.kindCounter ++;
      this.kindIndex.put(kind, this.kindCounter);
      this.kindActive.put(this.kindCounter, false);
    }
  }

  /**
   * With positionals, EXCHANGE and SUM take one slot each, while MISS and POSITIONALS each take a
   * run of count - 1 slots addressed by lag. For count 6 after slot k, MISS covers k+3..k+7 and
   * POSITIONALS k+8..k+12. Without positionals, POSITIONALS gets openCount slots, doubled when
   * openCount exceeds closeCount, for the offset run written in addPositionalEnergy.
   */
  private void addKinds(int count, boolean hasPositionals) {
    if (hasPositionals) {
      addKind(ScoreTerm.EXCHANGE, true);
      addKind(ScoreTerm.SUM, true);
      addKind(ScoreTerm.MISS, true);
      this.kindCounter += count - 2;
      addKind(ScoreTerm.POSITIONALS, true);
      this.kindCounter += count - 2;
    } else {
      addKind(ScoreTerm.POSITIONALS, true);
      assert ! this.exchangeAllowed;
      if (this.openCount > this.closeCount) {
        this.kindCounter += this.openCount;
      }
      this.kindCounter += this.openCount - 1;
    }
  }

  /**
   * Rebuilt on every execPairing call because the positional layout depends on exchangeAllowed,
   * which changes between passes. Every PairCandidate trace is sized from the resulting
   * kindCounter.
   */
  private void setBracketActivity() {
    this.kindIndex = new HashMap<>();
    this.kindActive = new HashMap<>();
    this.kindCounter = 0;
    if (this.positions != null) {
      addKind(ScoreTerm.NEXT_BRACKET, true);
      if (this.openCount > 0) {
        addKind(ScoreTerm.NEXT_BRACKET1, true);
      }
    }

    // C6 is active for a non-homogeneous state, a shift or extra positions.
    boolean bracketActive = false;
    if (!this.input.getHomogeneity().equals(PairingState.Homogeneity.Homogeneous) ||
         this.shift > 0 || this.extraLength > 0) {
      bracketActive = true;
    }
    addKind(ScoreTerm.C6, bracketActive);

    // Enabled only when the first player has heavyScore; checkC8C9 also requires it of the left
    // player.
    boolean topHeavy = input.getPlayerAt(0).heavyScore;
    addKind(ScoreTerm.C8, topHeavy);
    addKind(ScoreTerm.C9, topHeavy);
    addKind(ScoreTerm.C10, this.pairAllowance.getPrimaryCount() != null);
    addKind(ScoreTerm.C11, this.pairAllowance.getAlternateCount() != null);

    boolean bulgeOpen = false;
    boolean interiorOpen = false;
    // Open kinds can only be enabled when the search is unconstrained, has lower players, bye
    // slots or extra positions.
    if (this.unconstrained || this.hasSecondary || this.shift > 0 ||
         this.positions != null) {
      // For example, 10 players, 2 open and a limit of 3: 10 - 2 > 3 enables bulge open, while 2 >
      // 3 leaves interior open disabled.
      bulgeOpen = this.unconstrained || this.length - this.openCount > this.closeCount;
      interiorOpen = this.unconstrained || this.openCount > this.closeCount;
    }

    boolean interiorClose = false;

    boolean bulgeClose = false;
    // Close kinds need a positive limit and exchangeAllowed not true. Interior close also needs
    // the first and last open players to differ in score.
    if (this.unconstrained || (this.closeCount > 0 &&
    !Boolean.TRUE.equals(this.exchangeAllowed))) {
      bulgeClose = true;
      interiorClose = this.unconstrained || this.openCount > 0 &&
            input.getScore(0) != input.getScore(this.openCount - 1);
    }


    addKind(ScoreTerm.C12, bulgeOpen);
    addKind(ScoreTerm.C13, bulgeClose);

    addKind(ScoreTerm.C14, bulgeOpen);
    addKind(ScoreTerm.C15, bulgeClose);

    addKind(ScoreTerm.C16, interiorOpen);
    addKind(ScoreTerm.C17, interiorClose);

    addKind(ScoreTerm.C18, interiorOpen);
    addKind(ScoreTerm.C19, interiorClose);

    // Positional counters depend on whether an exchange is allowed.
    if (this.exchangeAllowed == null) {
      assert this.forced == null;
      addKinds(this.length, true);
    } else if (this.exchangeAllowed) {
      addKinds(this.length - openCount - closeCount, true);
    } else {
      addKinds(this.length, false);
    }
  }

  /**
   * Numbers the 0-based positions of the edges 1, 2, ... in first-seen order, solves the matching
   * and maps the result back. Entry i+1 holds the mate of position i plus one, or 0, so a value
   * above leadingCount names an extra position or bye slot. For example, edges (0,3) then (0,1)
   * number positions 0, 3, 1 as 1, 2, 3; if vertex 1 is matched to 2, entry 1 becomes 4.
   */
  static int[] doAlgorithm(List<SearchEdge> edgeList,
       int leadingCount, boolean maximalCriterion) {
    WeightedGraph graph = new WeightedGraph();
    Map<Integer, Integer> mapIndices = new HashMap<>();
    Map<Integer, Integer> unmap = new HashMap<>();
    int vCount = 0;
    int mappedIndex;
    for (SearchEdge edge : edgeList) {
      Integer[] indices = {edge.leftIndex, edge.rightIndex};
      for (int i = 0; i <= 1; i++) {
        if (! mapIndices.containsKey(indices[i])) {
          vCount += 1;
          mapIndices.put(indices[i], vCount);
          mappedIndex = vCount;
          unmap.put(mappedIndex, indices[i]);
        }
      }
      graph.addEdge(mapIndices.get(indices[0]), mapIndices.get(indices[1]),
           edge.getTrace());
    }

    MatchingSolver solver = new MatchingSolver(graph);
    // Null here tells execPairing that the positions cannot all be paired.
    if (! maximalCriterion && graph.vertexCount() % 2 != 0) {
      // An odd number of vertices cannot be perfectly matched.
      return null;
    }
    int[] pairMap = solver.solve(maximalCriterion);

    // The first element is not used, so that results are indexed from 1.
    int[] results = new int[leadingCount + 1];
    int mappedLeftIdx;
    int mappedRightIdx;
    for (int i = 0; i < leadingCount; i++) {
      if (mapIndices.containsKey(i)) {
        mappedLeftIdx = mapIndices.get(i);
        mappedRightIdx = pairMap[mappedLeftIdx];
        // A solver entry of 0 means unmatched, since vertex numbers start at 1.
        results[i + 1] = mappedRightIdx == 0 ? 0 : unmap.get(mappedRightIdx) + 1;
      } else {
        // Positions without an edge stay unpaired.
        results[i + 1] = 0;
      }
    }
    return results;
  }

  /**
   * Both arguments are 1-based positions; any mate past the player count, whether an extra
   * position or a bye slot, records a bye for the left player.
   */
  private void addPair(int posA, int posB) {
    // Positions beyond the state length are byes.

    int idLeft = this.input.getRank(posA -1);

    if (posB > this.length) {
      pairs.addBye(idLeft);
    } else {
      int idRight = this.input.getRank(posB -1);
      Pairing.Pair pair = new Pairing.Pair(idLeft, idRight);
      pairs.addPair(pair);
    }
  }

  /**
   * Builds and solves the graph for the current pass. In the first pass only the open players'
   * mates are kept, and the method then recurses as the second pass with a reduced shift. Returns
   * null when no perfect matching exists or too few open players stay inside.
   */
  private int[] execPairing() {
    List<SearchEdge> edges = new ArrayList<>();
    try {
      setBracketActivity();

      PairCandidate link;
      // Right ends also cover the bye slots but never an open position, so open players only
      // appear as left ends.
      for (int p = 0; p < this.length + this.extraLength; p++) {
        for (int q = Math.max(this.openCount, p + 1);
        q < this.length + this.extraLength + this.shift; q++) {
          // In the second pass, open positions not fixed and positions already paired in the first
          // pass get no edges.
          if (Boolean.TRUE.equals(this.exchangeAllowed) &&
           ((p < this.openCount &&
               !(this.fixedPositions != null && this.fixedPositions.contains(p))) ||
               this.forced.contains(p) || this.forced.contains(q))) {
            continue;
          }

          link = this.new PairCandidate(p, q);
          // Compatibility is only checked when there is a real right player.
          if (!link.outside && !PairingTable.isCompatible(
                link.left.number, link.right.number)) {
            continue;
          }
          if (link.outside && this.allowsInterval && link.left.hasSpecial) {
            continue;
          }
          if (link.outside && this.forcedPairing != null &&
               this.forcedPairing.isSeenValue(link.left.number)) {
            // Skip players that the forced pairing contains.
            continue;
          }
          // With extra positions, an edge to them or to a bye slot must also pass isAllowed.
          if (this.extraLength > 0 && !link.isAllowed()) {
            continue;
          }

          // Create nodes and arcs
          if (this.positions != null) {
            link.checkNextBracket();
          }

          link.addBracketEnergy();
          link.checkC8C9();
          link.addPairedCounts();
          link.addBulgeEnergy();
          link.addInteriorEnergy();
          link.addPositionalEnergy();

          edges.add(link);
        }
      }

      // Only state positions are read back, so extra positions and bye slots appear only as mates.
      int[] matches = doAlgorithm(edges, this.length, false);
      if (matches == null) {
        assert this.forcedPairing != null;
        return null;
      }

      if (Boolean.FALSE.equals(this.exchangeAllowed)) {
        int offset;
        int part;
        assert this.forced.size() == 0;
        List<Integer> pendingByes = new ArrayList<>();
        for (int i = 1; i <= this.openCount; i++) {
          int id = this.input.getRank(i -1);
          int mate = matches[i];
          // An unmatched open player fails the whole search.
          if (mate == 0) {
            assert this.forcedPairing != null || (this.positions != null &&
                 !this.hasSecondary);
            return null;
          } else if (mate <= this.length) {
            // The mate is cleared from the result so doPairing does not pair it again, and it gets
            // no edges in the second pass.
            this.forced.add(mate -1);
            matches[mate] = 0;
          } else if (this.hasSecondary || mate <= this.length + this.extraLength) {
            this.fixedPositions.add(i -1);
            pendingByes.add(id);
          } else {
            pendingByes.add(id);
          }
          addPair(i, mate);
        }

        // Number of open players that were paired inside the state.
        part = pendingByes.size();
        // Open players paired inside; for example 3 open players with one bye give 2.
        offset = this.openCount - part;
        // With at most two players left besides the open players and their mates, the first-pass
        // matches for those players are kept.
        if (this.length - offset - this.openCount <= 2) {
          assert this.halfLength - offset <= 1;
          return matches;
        }

        this.exchangeAllowed = true;
        // Fewer open players paired inside than the limit fails the search.
        if (this.closeCount - offset > 0) {
          return null;
        }

        // Set the projected number of byes for the next execution.
        this.sourceShift = this.shift;
        // Only byes that took bye slots, not fixed extras, reduce the shift: shift 3, two byes and
        // one fixed leave 2.
        this.shift -= part -
              (this.fixedPositions == null ? 0 : this.fixedPositions.size());
        // The call sees exchangeAllowed true, rebuilds the layout and returns its matches
        // directly.
        return execPairing();
      } else {
        return matches;
      }
    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Generate a Pairing from the results of the matching, adding byes where
   * required, and compare it with the table of the state.
   * @return Whether the generated pairing scores the same as the table of
   * the state.
   */
  public boolean doPairing() {
    try {
      // The open players' pairs are already in pairs; this loop adds the remaining positions from
      // the returned mates.
      int[] edgeStates = execPairing();

      if (edgeStates == null) {
        return false;
      }
      for (int j = this.openCount + 1; j <= this.length; j++) {
        if (this.forced != null && this.forced.contains(j -1)) {
          // This position was already paired.
          assert edgeStates[j] == 0;
        } else {
          int i = edgeStates[j];
          // A remaining position without a mate means the matching is incomplete.
          if (i == 0) {
            return false;
          } else if (i >= j) {
            // Prevent duplicate addition of symmetric pair
            addPair(j, i);
          }
        }
      }

      // Unconstrained and lower-player searches accept any complete matching without scoring it.
      if (this.unconstrained || this.hasSecondary) {
        return true;
      }

      // The retry starts from the shift before the second pass reduced it and adds 2 to keep its
      // parity, for example 1 becomes 3. The search gives up once the shift exceeds the extra
      // positions.
      if (pairs.getByes().size() > this.input.getSlack()) {
        // Retry with a larger shift.
        int lookShift = Boolean.TRUE.equals(this.exchangeAllowed) ?
              this.sourceShift : this.shift;
        this.shift = lookShift + 2;
        if (this.shift > this.extraLength) {
          return false;
        }
        // Clears pairs, forced and the pass flag so the retry starts from the first pass.
        reset();

        return doPairing();
      }

      // The score must equal the table cost; any other result is asserted to be 1 and rejects the
      // pairing.
      int comparison = ScoreEvaluator.compareResults(
           this.energy.scorePairs(this.pairs),
           this.input.getTable(false, false).cost);
      if (comparison == 0) {
        return true;
      }
      assert comparison == 1;
      return false;
    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Return a PairingSearch instance to its initial state, so that it may be
   * used for a new calculation.
   */
  private void reset() {
    // Open players start the first pass with an empty forced set; without them there is a single
    // pass and no forced set.
    if (this.openCount > 0) {
      this.exchangeAllowed = false;
      this.forced = new TreeSet<>();
    } else {
      this.exchangeAllowed = null;
      this.forced = null;
    }
    // Created only with extra positions and open players, the only case in which execPairing adds
    // to it.
    if (this.positions != null && this.exchangeAllowed != null) {
      this.fixedPositions = new ArrayList<>();
    }

    this.pairs = new Pairing();
  }

  public Pairing getPairs() {
    return this.pairs;
  }

  /**
   * Hold the information about eligibility of pairing between this pair of
   * positions.
   */
  private class PairCandidate extends SearchEdge {
    /**
     * Right end is a bye slot past players and extras; right is then null.
     */
    private boolean outside;
    /**
     * Left end is an extra position; such edges skip all energy except NEXT_BRACKET.
     */
    private boolean inside;
    /**
     * A state player on the left and an extra position or bye slot on the right, possible only
     * when extras exist.
     */
    private boolean crossesBoundary;
    private boolean internal;
    private PairingTable.PlayerInfo left;
    private PairingTable.PlayerInfo right;
    /**
     * Zero means not computed yet, so a zero range is recomputed on each call.
     */
    private long cachedEnergy;

    PairCandidate(int idx1, int idx2) {
      this.leftIndex = idx1;
      this.rightIndex = idx2;
      // Positions at or beyond the state length refer to additional
      // positions.
      this.inside = this.leftIndex >= length;
      this.left = ! inside ? input.getPlayerAt(idx1) :
            PairingTable.getPlayer(positions.get(this.leftIndex - length));

      this.crossesBoundary = this.leftIndex < length && positions != null &&
            this.rightIndex >= length;

      // Positions beyond all players have no right player.
      this.outside = this.rightIndex >= length + extraLength;
      this.right = this.outside ? null : this.rightIndex < length ?
            input.getPlayerAt(this.rightIndex) :
            PairingTable.getPlayer(
                  positions.get(this.rightIndex - length));
      this.internal = !this.outside && !this.crossesBoundary && !this.inside;

      // Slot 0 is never addressed because kind indices start at 1.
      this.trace = Num.zeros2(kindCounter + 1);
    }

    private void addEnergy(ScoreTerm kind, long value) {
      addEnergyAt(kind, 0, value);
    }

    private void addEnergyIfPresent(ScoreTerm kind, long value) {
      if (kindIndex.containsKey(kind)) {
        addEnergyAt(kind, 0, value);
      }
    }

    /**
     * Zero values are skipped, so only slots with a real contribution are marked active.
     */
    private void addEnergyAt(ScoreTerm kind, int lag, long value) {
      if (value != 0) {
        int where = kindIndex.get(kind) + lag;
        trace.set(where, value);
        kindActive.put(where, true);
      }
    }

    /**
     * A bye-slot edge from the state without lower players measures against the last extra
     * position's score plus one. A pair of two players that does not leave the state uses their
     * range. Every other edge uses the range from the average at the left index.
     */
    private long getEnergy() {
      if (cachedEnergy == 0) {
        if (this.outside && this.crossesBoundary && !hasSecondary) {
          // Score range against the last additional position.
          int left = positions.get(positions.size() - 1);
          cachedEnergy = energy.rangeOf(
                this.left.score - PairingTable.getPlayer(left).score + 1);
        } else if (!outside && !crossesBoundary) {
          cachedEnergy = energy.rangeBetween(this.left, this.right);
        } else {
          cachedEnergy = energy.rangeFromAverage(this.leftIndex);
        }
      }
      return cachedEnergy;
    }

    /**
     * Only heavy-score left players paired internally within one colour group count. Any double
     * preference counts C9 only, two equal absolute preferences count both, and anything else
     * counts C8 only.
     */
    void checkC8C9() {
      try {
        if (!left.heavyScore || !this.internal ||
        !ColourRules.sameColourGroup(left.colourPreference, right.colourPreference)) {
          return;
        }

        if (left.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite) ||
        right.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite) ||
        left.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite1) ||
        right.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite1) ||
        left.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack) ||
        right.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack) ||
        left.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack1) ||
        right.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack1)) {
          addEnergy(ScoreTerm.C9, 1L);
        } else if (left.colourPreference.equals(right.colourPreference) && (
        left.colourPreference.equals(ColourRules.ColourPreference.AbsoluteWhite) ||
        left.colourPreference.equals(ColourRules.ColourPreference.AbsoluteBlack))) {
          addEnergy(ScoreTerm.C8, 1L);
          addEnergy(ScoreTerm.C9, 1L);
        } else {
          addEnergy(ScoreTerm.C8, 1L);
        }
      } catch (Throwable e) {
        throw e;
      }
    }

    /**
     * A pair from a state player to an extra or bye slot costs max(2, halfLength), for example 2
     * when halfLength is 1, plus its average range in NEXT_BRACKET1 when that kind exists. A pair
     * between extras costs 1; other pairs cost nothing.
     */
    void checkNextBracket() {
      assert positions != null;
      try {
        long energyValue = 0;
        int value;
        if (crossesBoundary) {
          value = Math.max(2, halfLength);
          energyValue = energy.rangeFromAverage(leftIndex);
        } else {
          value = inside ? 1 : 0;
        }
        addEnergy(ScoreTerm.NEXT_BRACKET, value);
        addEnergyIfPresent(ScoreTerm.NEXT_BRACKET1, energyValue);
      } catch (Throwable e) {
        throw e;
      }
    }

    /**
     * With a forced pairing, an edge leaving the state needs a count at the left player's score.
     */
    boolean isAllowed() {
      assert positions != null;
      if (outside || crossesBoundary) {
        if (forcedPairing == null) {
          return true;
        }
        return forcedPairing.hasCountAt(left.score);
      } else {
        return true;
      }
    }

    /**
     * Every edge with a state player on the left carries its score range in C6.
     */
    void addBracketEnergy() {
      if (inside) {
        return;
      }

      long value = getEnergy();
      addEnergy(ScoreTerm.C6, value);
    }


    /**
     * Add the counts from the classification of an internal pair.
     */
    void addPairedCounts() {
      // The classification is split into two counts: kind 3 gives 2 for C10 and 1 for C11, and
      // kind 1 gives 1 and 0.
      if (internal) {
        Integer kind = PairingPlanner.classifyPair(left.number, right.number);
        int idx1 = (kind + 1) / 2;
        int idx2 = kind / 2;
        addEnergyIfPresent(ScoreTerm.C10, idx1);
        addEnergyIfPresent(ScoreTerm.C11, idx2);
      }
    }

    /**
     * Add the bulge and interior counts for an unfulfilled colour preference
     * of the left player.
     */
    void addBulgeEnergy() {
      // Only pairs leaving the state, or differently scored pairs when unconstrained, count. A
      // false preference of the left player goes to bulge kinds for non-open players and interior
      // kinds for open ones, and to both when unconstrained, where the interior count is the score
      // range.
      if (inside) {
        return;
      }

      if ((outside || crossesBoundary || unconstrained && left.score != right.score)) {
        long value = 1;
        if (Boolean.FALSE.equals(left.lastColorPref)) {
          if (unconstrained || leftIndex >= openCount) {
            addEnergyIfPresent(ScoreTerm.C12, value);
          }

          if (unconstrained || leftIndex < openCount) {
            addEnergyIfPresent(ScoreTerm.C16, unconstrained ? getEnergy() : 1);
          }
        }

        if (Boolean.FALSE.equals(left.firstColorPref)) {
          if (unconstrained || leftIndex >= openCount) {
            addEnergyIfPresent(ScoreTerm.C14, value);
          }

          if (unconstrained || leftIndex < openCount) {
            addEnergyIfPresent(ScoreTerm.C18, unconstrained ? getEnergy() : 1);
          }
        }
      }
    }

    /**
     * Add the close counts for a fulfilled colour preference of the right
     * player of an internal pair with different scores.
     */
    void addInteriorEnergy() {
      if (inside) {
        return;
      }

      if (outside || crossesBoundary || left.score == right.score) {
        // Nothing to add for these pairs.
      } else {
        // A true preference of the right player counts 1 in the close kind and the score range in
        // the matching interior kind.
        if (Boolean.TRUE.equals(right.lastColorPref)) {
          addEnergyIfPresent(ScoreTerm.C13, 1);
          addEnergyIfPresent(ScoreTerm.C17, getEnergy());
        }
        if (Boolean.TRUE.equals(right.firstColorPref)) {
          addEnergyIfPresent(ScoreTerm.C15, 1);
          addEnergyIfPresent(ScoreTerm.C19, getEnergy());
        }
      }
    }

    /**
     * Add the exchange, sum, miss and positional counts of this pair.
     */
    void addPositionalEnergy() {
      // In the first pass only open left positions reach the positional slots. In the second pass,
      // indices are shifted past the open and forced positions; with 2 open players and forced
      // {4}, pair 3–6 becomes 1–3 and half drops by 1.
      if (inside) {
        return;
      }

      int a = leftIndex;
      int b = rightIndex;

      int half = halfLength;

      boolean isOpenMatch = outside || crossesBoundary;
      boolean inOpenInterval = isOpenMatch && a < openCount;
      int left;

      if (Boolean.FALSE.equals(exchangeAllowed)) {
        if (leftIndex >= openCount) {
          return;
        }
      } else {
        if (exchangeAllowed != null) {
          if (inOpenInterval) {
            return;
          } else {
            // Shift the indices past the open positions and forced players.
            SortedSet<Integer> ascend = forced.subSet(0, leftIndex);
            a = a -openCount -ascend.size();
            ascend = forced.subSet(0, rightIndex);
            b = b -openCount -ascend.size();
            half -= forced.size();
          }
        }

        // A pair inside the upper half (b < half), or a bye taken from the upper half, counts an
        // exchange and a MISS at lag half-1-left. A pair within the lower half counts MISS at lag
        // a, and a pair across the halves adds nothing. With half 3, pair 0–2 marks lag 0 and pair
        // 4–5 marks lag 4.
        if (half > 0) {
          if (!isOpenMatch) {
            addEnergy(ScoreTerm.SUM, a);
          }
          if (b >= half && (a >= half || !isOpenMatch)) {
            if (a >= half && !isOpenMatch) {
              addEnergyAt(ScoreTerm.MISS, a, -1);
            }
          } else {
            left = isOpenMatch ? a : b;
            addEnergy(ScoreTerm.EXCHANGE, 1);
            addEnergyAt(ScoreTerm.MISS,half - 1 -left, -1);
          }
        }
      }

      // An open player leaving the state writes length at lag a. With more open players than the
      // limit in the first pass, the run is offset by openCount and the first openCount slots mark
      // such byes with 1. With 2 open and a limit of 1, open position 1 paired with 5 writes 5 at
      // lag 3.
      if (!isOpenMatch || inOpenInterval) {
        left = 0;
        if (Boolean.FALSE.equals(exchangeAllowed) && openCount > closeCount) {
          left = openCount;
          if (inOpenInterval) {
            addEnergyAt(ScoreTerm.POSITIONALS, a, 1);
          }
        }

        addEnergyAt(ScoreTerm.POSITIONALS, a + left, inOpenInterval ? length : b);
      }
    }

    @Override
    Num getTrace() {
      return this.trace;
    }
  }

  /**
   * Slots follow the order of the addKind calls in setBracketActivity, and a kind that is not
   * enabled takes no slot.
   */
  enum ScoreTerm {
    NEXT_BRACKET, NEXT_BRACKET1, C6, C8,
    C9, C10, C11, C12,
    C13, C14, C15, C16,
    C17, C18, C19, EXCHANGE,
    SUM, MISS, POSITIONALS
  }

  /**
   * A candidate edge of the matching graph.
   */
  static class SearchEdge {
    /**
     * 0-based positions with leftIndex < rightIndex for every edge built here; right indices past
     * the players and extras are bye slots.
     */
    int leftIndex;
    int rightIndex;

    /** The cost of this pairing, as a vector */
    Num trace;

    Num getTrace() {
      return trace;
    }
  }
}
