package app.pairing;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests whether a group of players can be paired within the bound set by a
 * source pairing state. The slack of a constrained sub-problem is adjusted
 * between attempts, and a bound context is used once the slack reaches 0.
 */
public class ParityBound {
  /** The source state; provides the items, group size and size used by the
   *  bound context. */
  private PairingState source;

  /** The current constrained searcher. Exposed through getSearcher(). */
  private PairingState searcher;

  /** The pending slack delta to apply on the next attempt; -1 while no
   *  delta has been computed. */
  private int pendingShift = -1;

  /** A lazily created bound context, used when the slack drops to 0. */
  private BoundContext bound;

  /** Cached sealed flag, computed on first entry to {@link #isWithinBound}
   *  and reused on subsequent calls. */
  private Boolean parityFlag = null;

  /**
   * Construct with the provided source pairing state.
   * @param source The source pairing state
   */
  ParityBound(PairingState source) {
    this.source = source;
  }

  /**
   * Test whether the provided players can be paired within the bound.
   * @param players The players of the group to test
   * @param base The table of the base pairing
   * @return Whether the pairing of the group is within the bound.
   */
  boolean isWithinBound(List<Integer> players, SearchTable base) {
    int groupSize = players.size();
    assert groupSize > 0;
    this.searcher = new PairingState(players, RoundPairer.nextGroup());

    // An odd-sized group is sealed when odd rounds are not allowed. The flag
    // is remembered for subsequent calls.
    boolean slackAllowed = !RoundPairer.hasNextGroup();
    // The flag is set only on the first call, so later calls reuse the parity of the first
    // searcher even when their group has a different size.
    if (this.parityFlag == null) {
      this.parityFlag = this.searcher.size() % 2 == 1 && slackAllowed;
    }
    this.searcher.setSealed(this.parityFlag);

    SearchTable result;
    // Main loop : adjust the degree of slack and re-test the pairing.
    while (true) {
      // pendingShift is a field and survives between calls. It is applied once and set back to -1,
      // so a failure after it computes the shift again. A value of 0 or below left by an earlier
      // call sends a failed test straight to the checks after the loop.
      if (this.pendingShift > 0) {
        this.searcher.setSlack(this.searcher.getSlack() + this.pendingShift);
        this.pendingShift = -1;
      }
      result = this.searcher.resetTable(false, false);

      if (this.parityFlag && ! result.floatFlag) {
        return false;
      } else if (result.isValid()) {
        // The current combination is legitimate
        return true;
      } else if (this.pendingShift == -1) {
        // Compute the slack adjustment once and retry.
        this.pendingShift = computeShift();
        if (this.pendingShift <= 0) {
          break;
        }
      } else {
        // Failed again after the adjustment.
        break;
      }
      // When odd rounds are not allowed, a positive shift accepts the group at once, without
      // testing the table again with the added slack.
      if (this.pendingShift > 0 && slackAllowed) {
        return true;
      }
    }

    if (this.pendingShift < 0) {
      return false;
    }

    // Here the shift is exactly 0, and the bound context decides only when odd rounds are allowed.
    assert this.pendingShift == 0;
    if (slackAllowed) {
      return false;
    }

    // Created once and kept. It copies the searcher's slack when it is built, so later slack
    // changes do not reach it.
    if (this.bound == null) {
      this.bound = new BoundContext();
    }
    // The lower bound is the pair count of the combined ids and items. If base and this group
    // together have fewer pairs, the group is out of bound before any cost is compared.
    if (base.pairCount + result.pairCount < this.bound.getLowerBound()) {
      return false;
    } else {
      ScoreEvaluator.ScoreList ultimate =
              ScoreEvaluator.mergeResults(base.cost, result.cost);
      // Within bound unless the bound context's cost is less than the merged cost of base and this
      // group.
      return ! this.bound.getResult().isLessThan(ultimate);
    }
  }

  PairingState getSearcher() {
    return this.searcher;
  }

  /**
   * Compute the slack adjustment for the searcher from a fresh state built
   * on the configured ids.
   *
   * @return The slack adjustment; a value of 0 or less ends the search.
   */
  private int computeShift() {
    PairingState alternate = new PairingState(RoundPairer.nextGroup());
    boolean sealed = this.searcher.isSealed();
    alternate.setSealed(sealed);
    int preslack = sealed ? 1 : 0;

    SearchTable result = alternate.getTable(false, false);

    // Example: a sealed alternate of 7 with 3 pairs and floatFlag set gives 7 + 1 - 2 * (3 + 1) =
    // 0. Unsealed, 6 with 2 pairs gives 6 - 4 = 2 before the slack and group size are taken off.
    int initialBound = alternate.size() + preslack -
            2 * (result.pairCount + (result.floatFlag ? preslack : 0));

    // An unsealed searcher also has its own slack taken off.
    if (! sealed) {
      initialBound -= this.searcher.getSlack();
    }

    initialBound -= this.searcher.getGroupSize();
    return initialBound;
  }

  int computeBound() {
    List<Integer> players = new ArrayList<>(RoundPairer.nextGroup());
    players.addAll(source.getItems());

    PairingState state = new PairingState(players);

    SearchTable result = state.getTableCached(false);

    // Players left unpaired, e.g. 9 players with 4 pairs gives 1.
    return players.size() - 2 * result.pairCount;
  }

  /**
   * Determine whether the empty ids, extended with the provided list, form
   * a final table.
   * @param recursionList The ids to add, or null.
   * @return Null if the table is not final and the list has the player
   * limit size, otherwise whether the table is final.
   */
  static Boolean evaluateParity(List<Integer> recursionList) {
    List<Integer> testList = new ArrayList<>(RoundPairer.remainingIndices());
    if (recursionList != null) {
      testList.addAll(recursionList);
    }
    PairingState testState = new PairingState(testList);

    // An odd-sized state is sealed before the table is built.
    int size = testState.size();
    boolean lastRound = size % 2 == 1;
    if (lastRound) {
      testState.setSealed(true);
    }
    SearchTable seal = testState.getTableCached(false);
    boolean result = seal.isFinal();
    // Null is returned only for a non-final table of exactly the player limit; every other case
    // returns the final flag.
    if (!result && size == RoundPairer.playerCount()) {
      return null;
    } else {
      return result;
    }
  }

  /**
   * Helper class which when constructed derives a pairing from the
   * configured ids together with the items of the source state.
   */
  private class BoundContext {
    List<Integer> players;
    int lowerBound;

    PairingState solver;

    BoundContext() {
      players = new ArrayList<>(RoundPairer.nextGroup());

      players.addAll(source.getItems());

      int size = players.size();

      // Seal an odd-sized group when odd rounds are not allowed.
      boolean noBye = !RoundPairer.hasNextGroup() && (size % 2 == 1);

      this.solver = new PairingState(players);
      this.solver.setSealed(noBye);

      this.solver.setSlack(searcher.getSlack());

      SearchTable result = this.solver.getTableCached(false);
      this.lowerBound = result.pairCount;
    }

    int getLowerBound() {
      return lowerBound;
    }

    ScoreEvaluator.ScoreList getResult() {
      this.solver.setGroupSize(source.getGroupSize());
      // Slack becomes the count left unpaired at the lower bound, e.g. 11 players with 5 pairs
      // gives 1. Each call sets the solver's group size, slack and limit again before building a
      // new table.
      this.solver.setSlack(this.players.size() - 2 * lowerBound);

      this.solver.setLimit(Math.min(source.getGroupSize(), lowerBound));
      SearchTable table = this.solver.newTable(source.size());
      return table.cost;
    }
  }
}
