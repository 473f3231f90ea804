/*
 * Finds by bisection the integer rating at which a player's actual results equal the expected
 * score from ScaleTable.FullScale against the opponents played. The overall rating range is
 * scanned on the first call and cached.
 */
package tournament.ranking;

import app.metrics.table.ScaleTable;
import tournament.pairing.Layout;
import tournament.pairing.ScoreCalculator;

import org.apache.commons.logging.Log;

public class PreciseTpr extends TiebreakCriterion {
	private static Log log = null;
	private int minRating = Integer.MAX_VALUE;
	private int maxRating = Integer.MIN_VALUE;
	
	private float scoreDifference(int id, int rating) {
		float expected = 0.0f;
		float sum = 0.0f;
		for(int i = 1; i <= getRoundCount(); i++) {
			ScoreCalculator.GameSlot g = ScoreCalculator.getGame(id,i);
			if (g.isPending()) continue;
			expected += ScaleTable.FullScale.scale(rating - Layout.getPlayerRating(g.getOpponent()));
			sum += ScoreCalculator.getResultWeight(g.getResult());
		}
		return sum - expected;
	}
	
	@Override
	protected Float computeScore(int id) {
		// minRating above maxRating marks the range as not yet scanned.
		if (minRating > maxRating) {
			int n = ScoreCalculator.getPlayerCount();
			for(int i = 1; i <= n; i++) {
				int r = Layout.getPlayerRating(i);
				if (r < minRating) minRating = r;
				if (r > maxRating) maxRating = r;
			}
		}
		int range0 = ScaleTable.lookup(0.0f);
		int range1 = ScaleTable.lookup(1.0f);
		
		int ratingMin = minRating+range0;
		int ratingMax = maxRating+range1;
		// Results above expectation at the midpoint raise the lower bound, and other results lower
		// the upper bound; the loop ends with the bounds one apart and returns the lower one.
		while (ratingMax > ratingMin+1) {
			int ratingMid = (ratingMin + ratingMax)/2;
			float difference = scoreDifference(id, ratingMid);
			if (difference == 0.0f) {
				// Go to the very first place where the score is zero
				do {
					ratingMid--;
				} while ((scoreDifference(id,ratingMid) == 0.0f) && (ratingMid >= ratingMin));
				// ratingMid stops one below the run of zero differences, or below ratingMin, so
				// adding 1 gives the lowest zero point found.
				ratingMin = ratingMid+1;
				break;
			}
			if (difference > 0) {
				ratingMin = ratingMid;
			} else {
				ratingMax = ratingMid;
			}
		}
		return  (float) ratingMin;
	}
}
