package tournament.ranking;

import tournament.pairing.ScoreCalculator;
import app.metrics.table.ScaleTable;

import org.apache.commons.logging.Log;

/**
 * This strategy starts with the same rating for each player (2000).
 * 
 * Then each rating is adjusted in proportion to the difference between the actual and the expected results of the player's games.
 * Recomputation stops when the sum of squared differences is below 0.01 or no longer decreases.
 * Result of last computation is returned.
 *
 */
public class IterativeRating extends TiebreakCriterion {
    private static Log log = null;
    /**
     * All players start equal, so only results move the ratings apart.
     */
    private final int initialRating = 2000;
    private final int maxIterations = 10000;
    private final int learningRate = 50;
    private int[] ratings;

    public IterativeRating() {
        ratings = null;
    }

    @Override
    protected Float computeScore(int player) {
        if (ratings == null) {
            // Array has size max + 1 so player numbers can be used as indexes.
            int max = ScoreCalculator.getPlayerCount();
            int rounds = getRoundCount();
            ratings = new int[max + 1];

            float minError = Float.MAX_VALUE;
            // initial values
            for (int x = 1; x <= max; x++)
                ratings[x] = initialRating;
            int iteration = 0;

            // compute iteratively
            while (iteration < maxIterations)
            {
                // New ratings go to a separate array, so every player in one pass is measured
                // against the same previous ratings.
                int[] newRatings = new int[max + 1];

                float sum = 0;
                for (int x = 1; x <= max; x++) {
                    float score = 0;
                    float expected = 0;
                    for (int iRound = 1; iRound <= rounds; iRound++) {
                        ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(x, iRound);
                        if (slot.isPending())
                            continue;
                        expected += ScaleTable.FullScale.scale(ratings[x] - ratings[slot.getOpponent()]);
                        score += ScoreCalculator.getResultWeight(slot.getResult());
                    }

                    // adjust in differential proportion with score deficit
                    float deficit = score - expected;
                    // e.g. a deficit of 0.4 at rate 50 adds 20 points.
                    newRatings[x] = ratings[x] + Math.round(learningRate * deficit);
                    sum += deficit * deficit;
                }

                if (sum < 0.01)
                    break;

                // Stops when the error no longer falls; the ratings from the last better pass are
                // kept.
                if (sum >= minError)// no improvement when more or equal than previous iteration
                    break;
                minError = sum;
                ratings = newRatings;
                iteration++;
            }
            // Reached only if the error kept falling for every allowed pass.
            if (iteration >= maxIterations)
                throw new RuntimeException("Too many computations");
        }
        return (float) ratings[player];

    }
}
