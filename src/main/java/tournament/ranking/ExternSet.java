/*
 * Returns entries from a static array set by setExternalScores, indexed directly by player id.
 */
package tournament.ranking;

public class ExternSet extends TiebreakCriterion {
	private static float[] externalScores;
	
	public static void setExternalScores(float[] scores) {
		externalScores = scores;
	}

	@Override
	protected Float computeScore(int n) {
		return externalScores[n];
	}
}
