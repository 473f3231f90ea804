/*
 * Gives each player a random value on the first call and reuses it afterwards, so one instance
 * keeps a fixed order.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

public class RandomScore extends TiebreakCriterion {
    public RandomScore() {
    }

    private double[] randomValues = null;

    @Override
    protected Float computeScore(int player) {
        if (randomValues == null) {
            int max = ScoreCalculator.getPlayerCount();
            // Slot 0 stays unused because players are numbered from 1.
            randomValues = new double[max + 1];
            for (int x = 1; x <= max; x++) {
                randomValues[x] = Math.random();
            }
        }

        return (float) randomValues[player];
    }

}
