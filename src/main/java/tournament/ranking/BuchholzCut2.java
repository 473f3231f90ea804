package tournament.ranking;

import java.util.List;

public class BuchholzCut2 extends Buchholz {
	
	@Override
	protected Float computeScore(int id) {
		if (getRoundCount() <= 2) return 0.0f;
		float score = super.computeScore(id);
		List l = playerRows[id].sortedValues;
		// Drops the first two sortedValues from the sum. Needs three or more rounds.
		return score - ((Float) l.get(0)).floatValue() - ((Float) l.get(1)).floatValue();
	}
}
