/*
 * Ranks by id alone, with lower ids higher: id 3 gives 9997.
 */
package tournament.ranking;

public class IdScore extends TiebreakCriterion {
	@Override
	protected Float computeScore(int n) {
		return 10000.0f - n;
	}	
}
