package tournament.ranking;

import tournament.pairing.ScoreCalculator;

/**
 * Bye Adjusted Scores
 *
 * Games against a half-point bye are not weighed.
 */
public class ByeAdjusted extends Buchholz {

    @Override
    protected float opponentScore(int index, int iRound) {
        // A half-point bye counts as 0 here, so it neither raises nor lowers the summed value.
        return (ScoreCalculator.getGame(index, iRound).getResult() == ScoreCalculator.GameResult.HPB)
                ? 0 // half-point bye: not weighed
                : super.opponentScore(index, iRound);
    }

    @Override
    protected Float computeScore(int index) {
        return super.computeScore(index);
    }

}
