/*
 * Ranks players by an iterated rating that starts everyone at 2000. Each pass sets a player's
 * value to the integer average of the previous values of the opponents met in non-pending rounds,
 * plus a fixed offset from the player's own average plain score. The table is built on the first
 * computeScore call and reused for every later id; reaching maxIterations throws.
 */
package tournament.ranking;

import app.metrics.table.ScaleTable;
import tournament.pairing.ScoreCalculator;

import org.apache.commons.logging.Log;

public class AbsolutePerformanceByTpr extends TiebreakCriterion {
	private static Log log = null;
	private final int initialRating = 2000;
	private final int maxIterations = 10000;

	
	private int[] ratings = null;
	
	@Override
	protected Float computeScore(int id) {
		if (ratings == null) {
			int n = ScoreCalculator.getPlayerCount();
			int rounds = getRoundCount();
			int[] tprs = new int[n+1];
			int i = 1;
			// Compute average scores per game
			while (i <= n) {
				ScoreCalculator.GameSlot game = getGame(i);
				int c = game.getPlainCount();
				// The offset is ScaleTable.lookup of plain score over plain count; a player with
				// no plain games gets 0.
				tprs[i] = ( c != 0 ? ScaleTable.lookup(game.getPlainScore()/c) : 0);
				i++;
			}
			// Start with initial rating
			ratings = new int[n+1];
			for (i = 1; i <= n; i++) {
				ratings[i] = initialRating;
			}
			long improvement = Long.MAX_VALUE;
			int iter = 0;
			while (true) {
				if (iter == maxIterations) {
					break;
				}
				int [] newRatings = new int[n+1];
				// Compute opponents' rating.
				for (i = 1; i <= n; i++) {
					int sum = 0;
					int count = 0;
					for (int j = 1; j <= rounds; j++) {
						ScoreCalculator.GameSlot game = ScoreCalculator.getGame(i,j);
						if (game.isPending()) continue;
						sum += ratings[game.getOpponent()];
						count ++;
					}
					// Averages truncate, and a player with no finished games gets 0 rather than
					// keeping the offset.
					newRatings[i] = (count == 0 ? 0 : (sum/count)+tprs[i]);
				}
				// Sum of the square of rating changes -- for stopping criterion.
				long newImprovement = 0;
				for (i = 1; i <= n; i++) {
					int diff = (ratings[i] - newRatings[i]);
					newImprovement += diff*diff;
				}
				// Stops when the sum of squared changes is below n, or when it no longer shrinks;
				// in the second case the previous ratings stay, because the assignment below is
				// skipped.
				if ((newImprovement/n == 0) || (newImprovement >= improvement)) {
					break;
				}
				improvement = newImprovement;
				ratings = newRatings;
				iter++;
			}
			if (iter >= maxIterations) {
				throw new RuntimeException("Too many computations");
			}
		}
		return (float) ratings[id];
	}
}
