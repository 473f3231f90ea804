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
    private static Map<String, Map<Integer, RatingValue>> ratingCache =
            new HashMap<String, Map<Integer, RatingValue>>();
    /**
     * One slot per player at index player - 1. It is reallocated each time the first stage loads.
     */
    private static PlayerSlot[] playerSlots;
    private static boolean cacheLoaded = false;
    private static boolean calculated = false;

    private static RatingValue getCachedValue(final String id, final int player) {
        if (!ratingCache.containsKey(id)) {
            return null;
        }
        final Map<Integer, RatingValue> ratings = ratingCache.get(id);
        return ratings.containsKey(player)? ratings.get(player): null;
    }

    private static void storeRating(final String id, final int player, final int value) {
        if (!ratingCache.containsKey(id)) {
            ratingCache.put(id, new HashMap<Integer, RatingValue>());
        }
        ratingCache.get(id).put(player, new RatingValue(value));
    }

    /**
     * Create storage location for specific player.
     * @param player player to create storage for
     */
    private static PlayerSlot createPlayerSlot(final int player) {
        final PlayerSlot playerSlot = new PlayerSlot();
        playerSlots[player-1] = playerSlot;
        return playerSlot;
    }

    /**
     * Create list for specific player.
     * @param player player to create list for
     */
    private static void allocatePlayerResults(final int player) {
        // The array length is the counted-round count, so valid indexes run from 1 to counted.
        final int counted = ScoreCalculator.getCountedRounds();
        final PointsValue[] playerResults = new PointsValue[counted];
        playerSlots[player-1].playerResults = playerResults;
    }

    /**
     * @param player player to return info for
     * @return rating of specified player
     */
    public static int getPlayerRating(final int player) {
        return playerSlots[player-1].rating;
    }

    /**
     * @param player player to return data for
     * @return true if the rating was taken from the "FIDE" ranking
     */
    public static boolean isFideRating(final int player) {
        return playerSlots[player-1].fide;
    }

    /** Return points for a player in a round. */
    public static PointsValue getPlayerResult(final int player, final int round) {
        return playerSlots[player-1].playerResults[round-1];
    }

    private static PointsValue createPlayerResult(final int player, final int round) {
        final PointsValue pointsValue = new PointsValue();
        playerSlots[player-1].playerResults[round-1] = pointsValue;
        return pointsValue;
    }

    /**
     * Clears both flags and the tie-break map so the next calculate call reloads everything.
     */
    public static void reset() {
        ratingCache.clear();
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
        final int playerCount = ScoreCalculator.getPlayerCount();
        final int counted = ScoreCalculator.getCountedRounds();
        if (!cacheLoaded) {
            cacheLoaded = true;

            final Configuration configuration = tournament.getHeader().getConfiguration();
            final List<String> ratingTypes = configuration.getInitialRankings().getRatingTypeOrder();
            for (Player player: tournament.getPlayers().getPlayers()) {
                for (Player.PlayerEntry entry: player.getRatings()) {
                    final String type = entry.getType();
                    if (!ratingTypes.contains( type)) {
                        continue;
                    }
                    storeRating( type, player.getPairingID(), entry.getValue());
                }
            }

            playerSlots = new PlayerSlot[playerCount];
            for (int player = 1; player <= playerCount; player++) {
                final PlayerSlot playerSlot = createPlayerSlot(player);
                RatingValue stored = null;
                // The first ranking type in configured order that has a value sets both the rating
                // and the FIDE flag.
                for (String type: ratingTypes) {
                    stored = getCachedValue(type, player);
                    if (stored != null) {
                        playerSlot.fide = type.equals("FIDE");
                        break;
                    }
                }
                int rating = (stored != null)? stored.value: 0;
                // A stored value of 0 counts as missing, so a slot's rating is never 0 after this.
                if (rating == 0) {
                    // no rating found: use a default value
                    rating = 1000;
                    playerSlot.fide = false;
                }
                playerSlot.rating = rating;
            }
        }
        if (!full) {
            return;
        }
        calculated = true;

        // Needs playerSlots from the first stage, because ratings are read by opponent number
        // inside the loop.
        for (int player = 1; player <= playerCount; player++) {
            final int rating = getPlayerRating(player);

            int opponents = 0;
            allocatePlayerResults(player);
            PointsValue previous = null;
            for (int round = 1; round <= counted; round++) {
                PointsValue values = createPlayerResult(player, round);
                // A pending game leaves these as the previous game's values, so totals and
                // performance carry forward.
                values.copyFrom(previous);

                final ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(player, round);
                if (!slot.isPending()) {
                    final int opponentRating = getPlayerRating(slot.getOpponent());
                    opponents += opponentRating;
                    // Integer average over the games played so far, rounded half up: opponents
                    // 3001 over 2 games gives (3001 + 1) / 2 = 1501.
                    values.averageOpponentRating = (opponents + (slot.getPlainCount() / 2)) / slot.getPlainCount();
                    values.performanceRating = values.averageOpponentRating + ScaleTable.lookup( slot.getPlainPoints() / slot.getPlainCount());
                    // This slot's rating minus the opponent's, so it is positive when the opponent
                    // is rated lower.
                    values.ratingDifference = rating - opponentRating;
                    values.bonus = ScaleTable.FullScale.scale( values.ratingDifference);
                    values.cumulativeBonus += values.bonus;
                    // Above a difference of 400 the high bonus comes from RawScale instead of the
                    // FullScale bonus.
                    values.highBonus = (values.ratingDifference > 400)?
                            ScaleTable.RawScale.scale( values.ratingDifference):
                            values.bonus;
                    values.cumulativeHighBonus += values.highBonus;
                    previous = values;
                }

            }
        }
    }

    public static class PointsValue {

        private int ratingDifference;
        private int averageOpponentRating;
        private int performanceRating;
        private float highBonus;
        private float cumulativeHighBonus;
        private float bonus;
        private float cumulativeBonus;

        /**
         * Copies only the running values, so ratingDifference, bonus and highBonus stay 0 for a
         * pending game. With no previous game nothing is copied.
         */
        private void copyFrom(final PointsValue previous) {
            if (previous != null) {
                this.averageOpponentRating = previous.averageOpponentRating;
                this.performanceRating = previous.performanceRating;
                this.cumulativeHighBonus = previous.cumulativeHighBonus;
                this.cumulativeBonus = previous.cumulativeBonus;
            }
        }

        public int getAverageOpponentRating() {
            return this.averageOpponentRating;
        }

        public int getPerformanceRating() {
            return this.performanceRating;
        }
    }

    private static class PlayerSlot {
        private int rating;
        private boolean fide;
        private PointsValue[] playerResults;
    }

    private static class RatingValue {
        private int value;

        RatingValue(final int value) {
            this.value = value;
        }
    }
}
