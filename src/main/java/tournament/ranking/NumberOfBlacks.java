/*
 * Counts rounds whose result is BW, BD or BL, using the counting loop of Victories.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

public class NumberOfBlacks extends Victories {
	@Override
	protected ScoreCalculator.GameResult[] countedResultTypes() {
		ScoreCalculator.GameResult[] g =  {ScoreCalculator.GameResult.BW, ScoreCalculator.GameResult.BD, ScoreCalculator.GameResult.BL};
		return g;
	}
}
