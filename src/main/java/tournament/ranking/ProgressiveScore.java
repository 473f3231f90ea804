/*
 * Adds the player's running total weight after each counted round, so points gained early are
 * counted repeatedly.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

public class ProgressiveScore extends TiebreakCriterion {
	@Override
	protected Float computeScore(int n) {
		float sum = 0.0f;
		for(int roundNo = 1; roundNo <= getRoundCount(); roundNo++) {
			sum += ScoreCalculator.getGame(n,roundNo).getTotalWeight();
		}
		return sum;
	}
}
