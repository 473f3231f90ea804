/*
 * Combo with its weights set to 2 and 1 before every call.
 */
package tournament.ranking;

public class Norgaard extends Combo {
	@Override
	protected Float computeScore(int playerId) {
		weightB = 2.0f;
		weightS = 1.0f;
		return super.computeScore(playerId);
	}
}
