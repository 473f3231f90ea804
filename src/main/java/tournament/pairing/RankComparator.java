package tournament.pairing;

import tournament.pairing.model.Player;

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
		final int difference = player1.getSeed() - player2.getSeed();
		// Only the sign of the difference is returned.
		return difference == 0 ? 0 : difference < 0 ? -1 : 1;
	}
}
