/*
 * Scales the Buchholz sum by the player's total weight and by 100.
 */
package tournament.ranking;

public class BrunoBuchholzOriginal extends Buchholz {
	@Override
	protected Float computeScore(int id) {
		Float first = super.computeScore(id);
		return getGame(id).getTotalWeight() * first * 100.0F;
	}

}
