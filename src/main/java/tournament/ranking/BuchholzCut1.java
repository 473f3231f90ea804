/*
 * Subtracts the first of the player's sorted values from the inherited score, giving zero when at
 * most one round counts.
 */
package tournament.ranking;

/**
 * Score reduced by its lowest value
 */
public class BuchholzCut1 extends Buchholz {
    public BuchholzCut1() {
    }

    @Override
    protected Float computeScore(int index) {
        if (getRoundCount() <= 1)
            return 0f;
        return super.computeScore(index) - playerRows[index].sortedValues.get(0).floatValue();
    }

}
