/*
 * Averages the performance ratings of the opponents a player met, loading every player's rating
 * once into a 0-based cache that later calls reuse.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

public class AveragePerformanceRatingOpponents extends TiebreakCriterion {
	private int[] opponentRatings = null;
	
	@Override
	protected Float computeScore(int n) {
		
		int c = getGame(n).getPlainCount();
		if (c == 0) return 0f;
		if (opponentRatings == null) {
			int m = ScoreCalculator.getPlayerCount();
			// Starting from scratch; compute all opponents' ratings
			opponentRatings = new int[m];
			for (int i = 1; i <= m; i++) { 
				opponentRatings[i-1] = getPoints(i).getPerformanceRating();
			}
		}
		int sum = 0;
		for(int roundNo = 1; roundNo <= getRoundCount(); roundNo++) {
			ScoreCalculator.GameSlot g = ScoreCalculator.getGame(n,roundNo);
			if (g.isPending()) continue;
			sum += opponentRatings[g.getOpponent()-1];
		}		
		// Adding c/2 rounds half up: a sum of 4801 over c = 2 gives 2401.
		return (float) ((sum + c/2)/c);
	}
}
