/*
 * Counts only rounds whose result is BW, reusing the loop of Victories.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

public class VictoriesByBlack extends Victories {
	@Override
	protected ScoreCalculator.GameResult[] countedResultTypes() {
		ScoreCalculator.GameResult[] g =  {ScoreCalculator.GameResult.BW};
		return g;
	}
}
