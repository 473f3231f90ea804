package tournament.pairing;

import app.metrics.table.ScaleTable;
import app.tournament.model.Configuration;
import app.tournament.model.Player;
import app.tournament.model.TournamentData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * All state is static and process-wide: one calculation serves every caller until reset() is
 * called.
 */
public class Layout {

    private static Log log = null;

    /**
     * Maps ranking type, then pairing id, to the stored value. It is emptied by reset().
     */
    private static Map<String, Map<Integer, TieBreakValue>> tieBreakCache =
            new HashMap<String, Map<Integer, TieBreakValue>>();
    /**
     * One slot per round at index round - 1. It is reallocated each time the first stage loads.
     */
    private static RoundSlot[] roundSlots;
    private static boolean cacheLoaded = false;
    private static boolean calculated = false;

    private static TieBreakValue getCachedValue(final String id, final int player) {
        if (!tieBreakCache.containsKey(id)) {
            return null;
        }
        final Map<Integer, TieBreakValue> xtb = tieBreakCache.get(id);
        return xtb.containsKey(player)? xtb.get(player): null;
    }

    private static void storeTieBreak(final String id, final int player, final int value) {
        if (!tieBreakCache.containsKey(id)) {
            tieBreakCache.put(id, new HashMap<Integer, TieBreakValue>());
        }
        tieBreakCache.get(id).put(player, new TieBreakValue(value));
    }

    /**
     * Create storage location for specific round.
     * @param round round to create storage for
     */
    private static RoundSlot createRoundSlot(final int round) {
        final RoundSlot roundSlot = new RoundSlot();
        roundSlots[round-1] = roundSlot;
        return roundSlot;
    }

    /**
     * Create list for specific round.
     * @param round round to create list for
     */
    private static void allocatePlayerResults(final int round) {
        // The array length is the counted-round count, so valid indexes run from 1 to counted.
        final int counted = ScoreCalculator.getCountedRounds();
        final PointsValue[] playerResults = new PointsValue[counted];
        roundSlots[round-1].playerResults = playerResults;
    }

    /**
     * @param round round to return info for
     * @return data for specified round
     */
    public static int getPlayerRating(final int round) {
        return roundSlots[round-1].rating;
    }

    /**
     * @param round round to return data for
     * @return true if the rating was taken from the "FIDE" ranking
     */
    public static boolean isFideRating(final int round) {
        return roundSlots[round-1].fide;
    }

    /** Return points for a player in a round. */
    public static PointsValue getPlayerResult(final int round, final int player) {
        return roundSlots[round-1].playerResults[player-1];
    }

    private static PointsValue createPlayerResult(final int round, final int player) {
        final PointsValue pointsValue = new PointsValue();
        roundSlots[round-1].playerResults[player-1] = pointsValue;
        return pointsValue;
    }

    /**
     * Clears both flags and the tie-break map so the next calculate call reloads everything.
     */
    public static void reset() {
        tieBreakCache.clear();
        cacheLoaded = false;
        calculated = false;
        TiebreakSorter.reset();
    }

    /**
     * Load data for calculation.
     * @param tournament tournament to call for concrete layout configuration
     * @param full true if full data are needed
     */
    public static void calculate(final TournamentData tournament, final boolean full) {
        // A partial call returns once ratings are loaded. A full call returns only once per-round
        // results exist. A full call after a partial one skips the loading stage.
        if ((!full && cacheLoaded) || (full && calculated)) {
            return;
        }
        ScoreCalculator.computeScores( tournament);
        final int roundsNumber = ScoreCalculator.getPlayerCount();
        final int counted = ScoreCalculator.getCountedRounds();
        if (!cacheLoaded) {
            cacheLoaded = true;

            final Configuration configuration = tournament.getHeader().getConfiguration();
            final List<String> tiebreaks = configuration.getInitialRankings().getRatingTypeOrder();
            for (Player pi: tournament.getPlayers().getPlayers()) {
                for (Player.PlayerEntry id: pi.getRatings()) {
                    final String type = id.getType();
                    if (!tiebreaks.contains( type)) {
                        continue;
                    }
                    storeTieBreak( type, pi.getPairingID(), id.getValue());
                }
            }

            roundSlots = new RoundSlot[roundsNumber];
            for (int round = 1; round <= roundsNumber; round++) {
                final RoundSlot rs = createRoundSlot(round);
                TieBreakValue tb = null;
                // The first ranking type in configured order that has a value sets both the rating
                // and the FIDE flag.
                for (String id: tiebreaks) {
                    tb = getCachedValue(id, round);
                    if (tb != null) {
                        rs.fide = id.equals("FIDE");
                        break;
                    }
                }
                int rating = (tb != null)? tb.value: 0;
                // A stored value of 0 counts as missing, so a slot's rating is never 0 after this.
                if (rating == 0) {
                    // no rating found: use a default value
                    rating = 1000;
                    rs.fide = false;
                }
                rs.rating = rating;
            }
        }
        if (!full) {
            return;
        }
        calculated = true;

        // Needs roundSlots from the first stage, because ratings are read by opponent number
        // inside the loop.
        for (int round = 1; round <= roundsNumber; round++) {
            final int rating = getPlayerRating(round);

            int opponents = 0;
            allocatePlayerResults(round);
            PointsValue previous = null;
            for (int opr = 1; opr <= counted; opr++) {
                PointsValue values = createPlayerResult(round, opr);
                // A pending game leaves these as the previous game's values, so totals and
                // performance carry forward.
                values.copyFrom(previous);

                final ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(round, opr);
                if (!slot.isPending()) {
                    final int oppPr = getPlayerRating(slot.getOpponent());
                    opponents += oppPr;
                    // Integer average over the games played so far, rounded half up: opponents
                    // 3001 over 2 games gives (3001 + 1) / 2 = 1501.
                    values.performance = (opponents + (slot.getPlainCount() / 2)) / slot.getPlainCount();
                    values.performanceRating = values.performance + ScaleTable.lookup( slot.getPlainPoints() / slot.getPlainCount());
                    // This slot's rating minus the opponent's, so it is positive when the opponent
                    // is rated lower.
                    values.opponentRating = rating - oppPr;
                    values.bonus = ScaleTable.FullScale.unsupported( values.opponentRating);
                    values.cumulativeBonus += values.bonus;
                    // Above a difference of 400 the high bonus comes from RawScale instead of the
                    // FullScale bonus.
                    values.highBonus = (values.opponentRating > 400)?
                            ScaleTable.RawScale.unsupported( values.opponentRating):
                            values.bonus;
                    values.cumulativeHighBonus += values.highBonus;
                    previous = values;
                }

            }
        }
    }

    public static class PointsValue {

        private int opponentRating;
        private int performance;
        private int performanceRating;
        private float highBonus;
        private float cumulativeHighBonus;
        private float bonus;
        private float cumulativeBonus;

        /**
         * Copies only the running values, so opponentRating, bonus and highBonus stay 0 for a
         * pending game. With no previous game nothing is copied.
         */
        private void copyFrom(final PointsValue previous) {
            if (previous != null) {
                this.performance = previous.performance;
                this.performanceRating = previous.performanceRating;
                this.cumulativeHighBonus = previous.cumulativeHighBonus;
                this.cumulativeBonus = previous.cumulativeBonus;
            }
        }

        public int getPerformance() {
            return this.performance;
        }

        public int getPerformanceRating() {
            return this.performanceRating;
        }
    }

    private static class RoundSlot {
        private int rating;
        private boolean fide;
        private PointsValue[] playerResults;
    }

    private static class TieBreakValue {
        private int value;

        TieBreakValue(final int value) {
            this.value = value;
        }
    }
}
