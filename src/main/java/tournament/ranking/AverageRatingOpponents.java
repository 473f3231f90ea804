/*
 * Ranks each player by the average opponent rating of their points over considered rounds.
 */
package tournament.ranking;

/**
 * Average rating of the opponents
 *
 */
public class AverageRatingOpponents extends TiebreakCriterion {

    @Override
    protected Float computeScore(int player) {
        return (float) getPoints(player).getAverageOpponentRating();
    }

}
