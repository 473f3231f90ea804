/*
 * Computes a score for every player on the first call and caches the results. Each score sums,
 * over the counted rounds, an opponent value times a result factor. The static mode is shared by
 * all instances and is set to PEDANTIC by the constructor when unset. CLASSIC values opponents by
 * their plain points, with each uncounted round worth half a point, and the other modes use
 * opponents' weighted scores; MULT uses the result's count as the factor. Pending games are
 * projected instead, with a draw forecast in CLASSIC and evaluateGame otherwise.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

/**
 * Sum of opponent values weighted by the result of each game.
 * 
 */
public class WeightedScores extends TiebreakCriterion {
    /**
     * The mode is static, so changing it affects every instance; the constructor only replaces a
     * null mode.
     */
    public static void setMode(Mode mode) {
        WeightedScores.mode = mode;
    }

    private static Mode mode = null;

    protected WeightedScores() {
        if (mode == null)
            mode = Mode.PEDANTIC;

    }

    public enum Mode {
        MULT, // weigh by the count of the result
        CLASSIC, // plain points of opponents
        PEDANTIC // weighted scores of opponents
    }

    /**
     * Indexed by player number from 1; it is filled only once, so later changes to the mode or the
     * round limit leave it unchanged.
     */
    private float[] cache = null;

    @Override
    protected Float computeScore(int index) {
        if (cache == null) {
            float byeWeight = ScoreCalculator.getCount(ScoreCalculator.GameResult.WD);
            int max = ScoreCalculator.getPlayerCount();
            int rounds = getRoundCount();
            cache = new float[max + 1];
            for (int x = 1; x <= max; x++) {
                float sum = 0;
                for (int iRound = 1; iRound <= rounds; iRound++) {
                    ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(x, iRound);
                    float v = 0;
                    ScoreCalculator.GameResult status = slot.getResult();
                    float w = ScoreCalculator.getCount(status);
                    // A result whose count is zero adds nothing, whatever the mode.
                    if (w == 0)
                        continue;// skip results counting nothing

                    if (slot.isPending()) {
                        // In CLASSIC mode, round 3 of 6 with 1.5 points after round 2 and a result
                        // weight of 0.5 gives v = 1.5 + 0.5 + 2 × 0.5 = 3.
                        if (mode.equals(Mode.CLASSIC))
                            // foresee draws for all remaining rounds.
                            v = (iRound <= 1 ? 0 : ScoreCalculator.getGame(x, iRound - 1).getTotalPoints()) + (1 - ScoreCalculator.getResultWeight(slot.getResult()))
                                    + (rounds - iRound - 1) * 0.5f;
                        else
                            v = evaluateGame(x, iRound);
                    } else {
                        // The opponent's slot at the last considered round gives their standing at
                        // the end of the considered rounds.
                        ScoreCalculator.GameSlot oppSlot = getGame(slot.getOpponent());
                        // In CLASSIC mode, each round the opponent has not counted adds half a
                        // point; for example, 3 points from 4 of 6 rounds gives 4.
                        v = mode.equals(Mode.CLASSIC) ? oppSlot.getPlainPoints() + 0.5f * (rounds - oppSlot.getPlainCount()) : oppSlot.getWeightedScore();
                    }

                    float factor;
                    if (mode.equals(Mode.MULT)) {
                        factor = w;
                    } else {

                        // Wins and full-point results count fully, draws and half-point byes count
                        // half, and any result not listed counts zero.
                        switch (status) {
                        case HPB:
                        case BD:
                        case WD:
                            factor = 0.5f;
                            break;
                        case FPB:
                        case FW:
                        case BW:
                        case WW:
                            factor = 1.0f;
                            break;
                        case PAB:
                            // PAB takes the factor of the first result whose count matches its
                            // own, checking the win results first; with no match, a count above
                            // WD's counts fully and any other counts half.
                            if (mode.equals(Mode.CLASSIC)
                                    || ScoreCalculator.getCount(ScoreCalculator.GameResult.WW) == w
                                    || ScoreCalculator.getCount(ScoreCalculator.GameResult.BW) == w
                                    || ScoreCalculator.getCount(ScoreCalculator.GameResult.FW) == w
                                    || ScoreCalculator.getCount(ScoreCalculator.GameResult.FPB) == w)
                                factor = 1.0f;
                            else if (byeWeight == w || ScoreCalculator.getCount(ScoreCalculator.GameResult.BD) == w
                                    || ScoreCalculator.getCount(ScoreCalculator.GameResult.HPB) == w)
                                factor = 0.5f;
                            else
                                factor = w > byeWeight ? 1.0f : 0.5f;
                            break;

                        default:
                            factor = 0;
                            break;
                        }
                    }

                    sum += v * factor;
                }
                cache[x] = sum;
            }
        }
        return cache[index];
    }

}
