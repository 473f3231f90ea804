/*
 * Buchholz sum minus the first two entries of the sorted row; returns 0 with two rounds or fewer.
 */
package tournament.ranking;

import java.util.List;

public class BuchholzCut2 extends Buchholz {
	
	@Override
	protected Float computeScore(int id) {
		if (getRoundCount() <= 2) return 0.0f;
		float score = super.computeScore(id);
		List<Float> l = playerRows[id].sortedValues;
		return score - l.get(0).floatValue() - l.get(1).floatValue();
	}
}
