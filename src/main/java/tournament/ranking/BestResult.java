package tournament.ranking;

import tournament.pairing.ScoreCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Score built from the games a player did not lose, ordered by the rank of the opponent read from the labels.
 *
 */
public class BestResult extends TiebreakCriterion {

    /**
     * Null until configure supplies labels. It is indexed by opponent - 1, so it needs one entry
     * per player.
     */
    private String[] labels;

    @Override
    protected void setLabels(String[] labels) {
        this.labels = labels;
    }

    public BestResult() {
    }

    /**
     * Each kept game is valued from the opponent's rank and the game weight; values are sorted in descending order and combined so that
     * a better value always outweighs all following ones.
     */
    @Override
    protected Float computeScore(int index) {
        // Ranks are subtracted from max + 1, so rank 1 gives the largest value.
        int max = ScoreCalculator.getPlayerCount();
        max = max + 1;// one beyond last position
        List<Float> games = new ArrayList<Float>();
        for (int iRound = 1; iRound <= getRoundCount(); iRound++) {
            ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(index, iRound);
            // Pending rounds add nothing and take no place in the ordering.
            if (slot.isPending())
                continue;
            int opponent = slot.getOpponent();
            ScoreCalculator.GameSlot oppSlot = ScoreCalculator.getGame(opponent, iRound);
            float weight = ScoreCalculator.getCount(slot.getResult());
            float oppWeight = ScoreCalculator.getCount(oppSlot.getResult());
            // A game is kept when its weight is not negative and at least the opponent's.
            if (weight >= 0 && weight >= oppWeight) {
                // Each label must hold a numeric rank after its first "=".
                float bestRank = Float.valueOf(labels[opponent - 1].split("=")[1]);
                // Rank times 10 leaves room for the game weight in the lower digits.
                games.add((max - bestRank) * 10 + weight);
            }
        }
        // Sorting and then reversing gives descending order, so the best value gets divisor 1.
        Collections.sort(games);
        Collections.reverse(games);
        float value = 0.0f;
        // This is the running divisor, not a total.
        float sum = 1.0f;
        for (Float game : games) {
            // Each later value is divided by a further 10 * max, so a higher value always
            // outweighs the ones after it.
            value += game / sum;
            // Example: with 8 players, max is 9, so the second value is divided by 90 and the
            // third by 8100.
            sum *= 10 * max;
        }
        return value;
    }

}
