/*
 * Weighted sum of a Buchholz value and a WeightedScores value, both created lazily on first use.
 * The default weights give Buchholz minus WeightedScores, and subclasses change the weights.
 */
package tournament.ranking;

public class Combo extends TiebreakCriterion {
	protected float weightB = 1.0f;
	protected float weightS = -1.0f;
	private Buchholz buchholz = null;
	private WeightedScores sonneborn = null;
	
	@Override
	protected Float computeScore(int playerId) {
		if ((buchholz == null) || (sonneborn == null)) {
			buchholz = new Buchholz();
			sonneborn = new WeightedScores();
		}
		return weightB*buchholz.computeScore(playerId) + weightS*sonneborn.computeScore(playerId);
	}
}
