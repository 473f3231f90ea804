package tournament.ranking;

import tournament.pairing.Layout;
import tournament.pairing.ScoreCalculator;

/**
 * Average Rating Opponents Cut 1: average of the opponents' ratings without the lowest one.
 * While a game is still pending, the plain average of all opponents' ratings is returned.
 */
public class AverageRatingOpponentsCut1 extends AverageRatingOpponents {
    public AverageRatingOpponentsCut1() {
    }

    @Override
    protected Float computeScore(int index) {
        int rounds = getRoundCount();
        // One round or fewer leaves nothing after the cut.
        if (rounds <= 1)
            return 0f;
        float sum = 0;
        // Starts at MAX_VALUE. Because rounds is above 1 here, at least one real rating replaces
        // it before it is subtracted.
        int min = Integer.MAX_VALUE;
        for (int i = 1; i <= rounds; i++) {
            ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(index, i);
            // A pending game in the range returns the plain average instead of a partial sum.
            if (slot.isPending())
                return (float) getPoints(index).getAverageOpponentRating();
            int rating = Layout.getPlayerRating(slot.getOpponent());
            min = Math.min(min, rating);
            sum += rating;
        }
        // Example: ratings 1800, 2000 and 2100 give (5900 - 1800) / 2 = 2050.
        return (sum - min) / ((float) (rounds - 1));
    }

}
