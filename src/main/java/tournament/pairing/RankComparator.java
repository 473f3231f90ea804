package tournament.pairing;

import app.tournament.model.Player;

import java.util.Comparator;

/**
 * Orders players by ascending seed
 */
public class RankComparator implements Comparator<Player>
{
	/**
	 * Compare two players by their seed
	 */
	@Override
	public int compare(final Player player1, final Player player2)
	{
		final int difference = player1.getRankingID() - player2.getRankingID();
		// Only the sign of the difference is returned.
		return difference == 0 ? 0 : difference < 0 ? -1 : 1;
	}
}
