package tournament.ranking;

/**
 * Classical and simple ranking using sum of points (ie value)
 *
 */
public class PointsBased extends TiebreakCriterion {

    @Override
    protected Float computeScore(int team) {
        // Uses the points up to the round limit, if one is set.
        return (float) getPoints(team).getPerformance();
    }

}
