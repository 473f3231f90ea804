/*
 * Scores a player by the total weight of their game slot.
 */
package tournament.ranking;

public class Points extends TiebreakCriterion {
	@Override
	protected Float computeScore(int n) {
		return getGame(n).getTotalWeight();
	}
}
