package tournament.ranking;

import tournament.pairing.Layout;
import tournament.pairing.ScoreCalculator;

/**
 * Average Rating Opponents Cut 1: average of the opponents' ratings without the lowest one.
 * While a game is still pending, the player's own points are returned.
 */
public class AverageRatingOpponentsCut1 extends AverageRatingOpponents {
    public AverageRatingOpponentsCut1() {
    }

    @Override
    protected Float computeScore(int index) {
        int N = getRoundCount();
        // One round or fewer leaves nothing after the cut.
        if (N <= 1)
            return 0f;
        float buchholz = 0;
        int min = Integer.MAX_VALUE;
        for (int i = 1; i <= N; i++) {
            ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(index, i);
            // A pending game in the range returns the player's own points instead of a partial
            // sum.
            if (slot.isPending())
                return (float) getPoints(index).getAverageOpponentRating();
            int points = Layout.getPlayerRating(slot.getOpponent());
            min = Math.min(min, points);
            buchholz += points;
        }
        return (buchholz - min) / ((float) (N - 1));
    }

}
