/*
 * Scores each player in a tie group by the points won against opponents whose total weight reaches
 * a threshold. setIndices fills scoreMap for the group, and computeScore reads it afterwards.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KoyaSystem extends TiebreakCriterion {
	private Map<Integer, Float> scoreMap = new HashMap<Integer, Float>();
	
	@Override
	protected void setIndices(List<Integer> ids) {
		float median = getRoundCount() * ScoreCalculator.getCount(ScoreCalculator.GameResult.WW) / 2.0f;
		float threshold = median;
		
		float prevScore;
		boolean done;
		do {
			prevScore = -1;
			done = false;
			for (int index: ids) {
				float tempScore = sumAboveThreshold(index, threshold);
				scoreMap.put(index,tempScore);
				// done becomes true once two group members get different sums; if all sums are
				// equal, the threshold moves and the pass repeats.
				if (prevScore != tempScore) {
					done = (prevScore != -1);
					prevScore = tempScore; 
				}
				
			}
			if (done) {
				break;
			}
			// From median m the threshold goes m-0.5, m+0.5, m-1, m+1 and so on, stopping below
			// zero; scoreMap keeps the values of the last pass.
			threshold = 2f*median - threshold - (threshold >= median ? 0.5f : 0.0f);
		} while (threshold >= 0.0f);
	}
	
	private float sumAboveThreshold(int playerId, float threshold) {
		int numRounds = getRoundCount();
		float sum = 0.0f;
		for (int i = 1; i <= numRounds; i++) {
			ScoreCalculator.GameSlot g = ScoreCalculator.getGame(playerId, i);
			if (g.isPending()) continue;
			float points = ScoreCalculator.getCount(g.getResult());
			
			if (points == 0.0f) continue;
			ScoreCalculator.GameSlot opponent = getGame(g.getOpponent());
			if (opponent.getTotalWeight() >= threshold) sum += points;
		}
		
		return sum;
	}
	
	@Override
	protected Float computeScore(int playerId) {
		return scoreMap.get(playerId);
	}
}
