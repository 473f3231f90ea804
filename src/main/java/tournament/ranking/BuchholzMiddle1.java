/*
 * Buchholz sum minus the first and last entries of the sorted row; returns 0 when there are two
 * rounds or fewer.
 */
package tournament.ranking;

import java.util.List;

public class BuchholzMiddle1 extends Buchholz {
	
	@Override
	protected Float computeScore(int playerId) {
		if (getRoundCount() <= 2) return 0.0f;

		float score = super.computeScore(playerId);				
		List<Float> l = playerRows[playerId].sortedValues;
				
		return score - l.get(0).floatValue() - l.get(l.size()-1).floatValue();
	}
}
