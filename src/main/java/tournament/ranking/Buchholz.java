/*
 * Builds one row per player with one value per round: the opponent's weighted score for a played
 * round, or opponentScore for a pending one. Every row is built on the first call and reused, and
 * subclasses read playerRows to drop entries.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

import java.util.ArrayList;
import java.util.List;

public class Buchholz extends TiebreakCriterion {

	/**
	 * Value used for a pending round; subclasses may override it.
	 */
	protected float opponentScore(int playerId, int roundNo) {
		return evaluateGame(playerId,roundNo);
	}
	
	protected ScoreSummary[] playerRows = null;

	@Override
	protected Float computeScore(int n) {
		int rounds = getRoundCount();
		if (playerRows == null) {
			int m = ScoreCalculator.getPlayerCount();
			// Starting from scratch; collect all opponents' scores
			playerRows = new ScoreSummary[m+1];
			for (int i = 1; i <= m; i++) {			
				ArrayList<Float> values = new ArrayList<Float>();
				for(int roundNo = 1; roundNo <= rounds; roundNo++) {
					ScoreCalculator.GameSlot g = ScoreCalculator.getGame(i,roundNo);
					values.add(g.isPending() ? opponentScore(i,roundNo) : getGame(g.getOpponent()).getWeightedScore());
				}		
				playerRows[i] = new ScoreSummary(values);
			}
		}
		return playerRows[n].sum;
	}
}
