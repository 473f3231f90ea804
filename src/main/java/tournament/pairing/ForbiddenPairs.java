package tournament.pairing;

import app.tournament.model.ColourRecord;
import app.tournament.model.ConstraintGroup;
import app.tournament.model.Constraints;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Calculation of forbidden pairs. For every player and round the set of
 * players he must not be paired with is stored.
 */
public class ForbiddenPairs
{
	/**
	 * Logger (not initialised)
	 */
	private static Log log = null;
	
	/**
	 * Association of <PLAYER>#<ROUND> to the set of forbidden opponents. The keys are 1-based.
	 */
	private static Map<String, Set<Integer>> forbidden;
	
	/**
	 * Cached value for the player count
	 */
	private static int playerCount;
		
	/**
	 * This procedure computes the forbidden pairs for all the players and
	 * all the rounds, merging the tournament-wide constraints with the ones
	 * of every single round.
	 * @param data Data structure to get the players' constraints
	 */
	public static void build(final TournamentData data)
	{
		// The state is static and replaced on every call, so concurrent builds for different
		// tournaments overwrite each other.
		playerCount = data.getHeader().getPlayersNumber();
		forbidden = new HashMap<String, Set<Integer>>();
		
		final ColourRecord colourInfo = data.getRounds();
		// Without a colour record the map stays empty and getForbidden returns null for every
		// player.
		if (colourInfo == null)
			return;
		
		// Compute tournament constraints (applied to every round)
		final Set<Integer>[] tournamentSets = toPlayerSets(colourInfo.getProhibitPairings());
		if (tournamentSets != null)
		{
			for (Integer player = 1; player <= playerCount; player ++)
			{
				// The same set instance is shared by every round key of this player.
				final Set<Integer> opponents = new HashSet<Integer>();
				final Set<Integer> tournamentSet = tournamentSets[player - 1];
				if (tournamentSet != null)
					opponents.addAll(tournamentSet);				
				// A player never forbids himself, even when his own group lists him.
				opponents.remove(player);				
				if (opponents.size() == 0)
					continue;
				for (int round = 1; round <= data.getHeader().getRoundsNumber(); round ++)
					forbidden.put(player + "#" + round, opponents);
			}
		}
		
		// Compute constraints on the round already recorded
		for (final Round round: colourInfo.getRounds())
		{
			final int roundNum = round.getRoundNumber();
			final Set<Integer>[] constraints = toPlayerSets(round.getProhibitPairings());
			if (constraints == null)
				continue;
			for (Integer player = 1; player <= playerCount; player ++)
			{
				final Set<Integer> set = constraints[player - 1];
				if (set == null)
					continue;
				
				// store the amassed constraints
				final String key = player + "#" + roundNum;
				// The round set absorbs the tournament-wide set under its key; the shared set
				// itself is left unchanged.
				if (forbidden.containsKey(key))
				{
					set.addAll(forbidden.get(key));
					forbidden.remove(key);
				}
				set.remove(player);
				if (set.size() != 0)
					forbidden.put(key, set);
			}
		}							
	}
	
	/**
	 * Convert a set of constraints to an array of sets of players
	 * @param constraints Set of constraints
	 * @return Array of sets (null if there are no constraints)
	 */
	private static Set<Integer>[] toPlayerSets(final Constraints constraints)
	{
		if (constraints == null)
			return null;

		// initialize the data structure
		final Set<Integer>[] playerSets = new Set[playerCount];
		for (ConstraintGroup group: constraints.getPairing())
		{
			final List<Integer> ids = group.getIds();
			List<Integer> targets = group.getNots();
			// without targets the players of the group exclude each other; with targets each
			// target also excludes every player of the group, so the prohibition works both ways
			if (targets != null && targets.size() != 0)
				for (int target: targets)
				{
					if (playerSets[target - 1] == null)
						playerSets[target - 1] = new HashSet<Integer>();
					playerSets[target - 1].addAll(ids);
				}
			else
				targets = ids;
				
			// Player ids are 1-based; an id outside 1..playerCount throws an index exception.
			for (int player: ids)
			{
				Set<Integer> set = playerSets[player - 1];
				if (set == null)
				{
					set = new HashSet<Integer>();				
					playerSets[player - 1] = set;
				}
				set.addAll(targets);				
			}
		}
		return playerSets;
	}

	/**
	 * When available, get the list of forbidden pairs for a player at a specific round
	 * @param player Player
	 * @param round Round number
	 * @return List of forbidden pairs (null if there are no constraints)
	 */
	public static Integer[] getForbidden(final int player, final int round)
	{
		// The returned array is a fresh copy, so callers cannot change the stored set.
		final Set<Integer> set = forbidden.get(player + "#" + round);
		return set == null ? null : set.toArray(new Integer[0]);
	}
}
