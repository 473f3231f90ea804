/*
 * Base class for per-player tiebreak scores: callers call configure, which may fix the number of
 * rounds, and then getScore, which hands the player number to the subclass's computeScore. When no
 * limit is set, the counted rounds from ScoreCalculator are used instead, and getRoundCount,
 * getPoints and getGame all apply the limit the same way. ScoreSummary totals and sorts a list of
 * values. evaluateGame projects a player's final weight from the game in a given round.
 */
package tournament.ranking;

import tournament.pairing.Layout;
import tournament.pairing.ScoreCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the scores computed per player, optionally restricted to a given number of rounds.
 */

public abstract class TiebreakCriterion {
    protected abstract Float computeScore(int id);

    /**
     * Null means no explicit limit, so getRoundCount reads the counted rounds afresh on each call.
     */
    private Integer rounds = null;

    protected void setRounds(int rounds) {
        this.rounds = rounds;
    }

    protected void setLabels(String[] labels) {

    }

    protected void setIndices(List<Integer> players) {

    }

    /**
     * A null argument leaves its setting unchanged, so a round limit set earlier stays in force.
     */
    public void configure(List<Integer> players, String[] labels, Integer rounds) {
        if (players != null)
            setIndices(players);
        if (labels != null)
            setLabels(labels);
        if (rounds != null)
            setRounds(rounds);
    }

    public Float getScore(int id) {
        return computeScore(id);
    }

    /** number of rounds in consideration */
    protected int getRoundCount() {
        return rounds == null ? ScoreCalculator.getCountedRounds() : rounds;
    }

    /** compute current points */
    protected Layout.PointsValue getPoints(int id) {
        // Same fallback as getRoundCount: with a limit of 4, the points after round 4 are read.
        return Layout.getPlayerResult(id, rounds == null ? ScoreCalculator.getCountedRounds() : rounds);
    }

    /** access to the game of an individual at the round in consideration */
    protected ScoreCalculator.GameSlot getGame(int id) {
        // Returns the slot at the last considered round; with a limit of 5, that is the fifth
        // round's slot.
        return ScoreCalculator.getGame(id, rounds == null ? ScoreCalculator.getCountedRounds() : rounds);
    }

    protected class ScoreSummary {
        protected float sum;
        protected ArrayList<Float> sortedValues;

        /**
         * Sums the values in input order and sorts a copy in ascending order, leaving the caller's
         * list unchanged; for example, 1, 0, 0.5 gives a sum of 1.5 and a sorted list of 0, 0.5,
         * 1.
         */
        ScoreSummary(ArrayList<Float> values) {
            sum = 0;
            for (float v : values)
                sum += v;
            this.sortedValues = new ArrayList<Float>(values);
            Collections.sort(sortedValues);
        }
    }

    /**
     * helper to evaluate a pending game in context.
     */
    protected float evaluateGame(int player, int iRound) {
        // Starts from the total weight after the previous round; round 1 has no previous round, so
        // it starts at 0.
        float sum = (iRound <= 1) ? 0 : ScoreCalculator.getGame(player, iRound - 1).getTotalWeight();
        // NaN marks that the weight comes from the mapped status and has not been set directly.
        float weight = Float.NaN;
        ScoreCalculator.GameResult status = null;
        ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(player, iRound);
        // Future status
        switch (slot.getResult()) {
        // Each forfeit or bye result is mapped to its opposite, while a half-point bye keeps its
        // own result.
        case FPB:
            status = ScoreCalculator.GameResult.ZPB;
            break;
        case ZPB:
            status = ScoreCalculator.GameResult.FPB;
            break;
        case FW:
            status = ScoreCalculator.GameResult.FL;
            break;
        case FL:
            status = ScoreCalculator.GameResult.FW;
            break;
        case HPB:
            status = ScoreCalculator.GameResult.HPB;
            break;
        // For PAB the weight is set directly: if PAB's count equals that of FPB, FW or HPB, the
        // count of that result's opposite is used, and otherwise half of WW's count minus WL's
        // count.
        case PAB:
            weight = ScoreCalculator.getCount(ScoreCalculator.GameResult.PAB);
            if (weight == ScoreCalculator.getCount(ScoreCalculator.GameResult.FPB))
                weight = ScoreCalculator.getCount(ScoreCalculator.GameResult.ZPB);
            else if (weight == ScoreCalculator.getCount(ScoreCalculator.GameResult.FW))
                weight = ScoreCalculator.getCount(ScoreCalculator.GameResult.FL);
            else if (weight == ScoreCalculator.getCount(ScoreCalculator.GameResult.HPB))
                weight = ScoreCalculator.getCount(ScoreCalculator.GameResult.HPB);
            else {
                weight = (ScoreCalculator.getCount(ScoreCalculator.GameResult.WW) - ScoreCalculator.getCount(ScoreCalculator.GameResult.WL)) / 2.0f;
            }
            break;
        default:
            // Any other result fails the assertion when assertions are enabled. The return then
            // adds WD's count once for each round after the next one; for example, round 3 of 7
            // adds it 3 times.
            assert (false);
        }

        // remaining rounds are valued as draws
        return sum + (Float.isNaN(weight) ? ScoreCalculator.getCount(status) : weight)
                + (ScoreCalculator.getCount(ScoreCalculator.GameResult.WD) * (getRoundCount() - iRound - 1));
    }
}
