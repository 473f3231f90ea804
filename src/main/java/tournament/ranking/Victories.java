/*
 * Counts rounds whose result is one of countedResultTypes, by default WW, BW and FW; subclasses
 * override only that list.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

import java.util.Arrays;
import java.util.List;

public class Victories extends TiebreakCriterion {
	protected ScoreCalculator.GameResult[] countedResultTypes() {
		ScoreCalculator.GameResult[] g = {ScoreCalculator.GameResult.WW, ScoreCalculator.GameResult.BW, ScoreCalculator.GameResult.FW};
		return g;
	}

	@Override
	protected Float computeScore(int n) {
		// The list is rebuilt on every call, and every round up to getRoundCount is checked.
		List calcs = Arrays.asList(countedResultTypes());
		int v = 0;
		for(int roundNo = 1; roundNo <= getRoundCount(); roundNo++) {
			if (calcs.contains(ScoreCalculator.getGame(n,roundNo).getResult())) {
				v ++;
			}
		}		
		return (float) v;
	}
}
