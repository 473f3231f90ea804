/*
 * Combo with both weights set to 1 before every call.
 */
package tournament.ranking;

public class Pagano extends Combo {
	@Override
	protected Float computeScore(int playerId) {
		weightB = 1.0f;
		weightS = 1.0f;
		return super.computeScore(playerId);
	}
}
