package tournament.pairing;

import app.tournament.model.Tiebreak;
import app.tournament.model.TournamentData;
import tournament.ranking.CriterionFactory;
import tournament.ranking.TiebreakCriterion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

/**
 * Class to compute the general classification of a tournament. The basis is point-based
 * scoring with tie-breaking used to resolve parity.  
 */
public class TiebreakSorter
{
 	/**
	 * Logger (not initialised)
	 */
	private static Log log = null;

	/**
	 * Cached value for the player count
	 */
	private static int playerCount;
	
	/** 
	 * Sort key of every player: the tiebreak values (scaled by 100) separated by '#',
	 * followed by '=' and the 1-based rank of the player.
	 */
	private static String[] sortKeys;
		
	/**
	 * Flag for computing it once only
	 */
	private static boolean initialized = false;
	
	/**
	 * Method to return a player general ranking
	 * @param id Player (1-based)
	 * @return 1-based value of the ranking
	 */
	public static int rank(final int id)
	{
		// With no counted rounds no sort keys are built, so the seed serves as the rank.
		if (ScoreCalculator.getCountedRounds() == 0)
			return ScoreCalculator.getSeed(id);		
		return Integer.valueOf(sortKeys[id - 1].split("=")[1]);		
	}
	
	/**
	 * Method to take a sortKey and return the tiebreak values stored in it
	 * @param player Player (1-based)
	 * @return Array of tiebreak values
	 */
	public static float[] parseTiebreaks(final int player)
	{
		final String[] parts = sortKeys[player - 1].split("=");
		// The key starts with '#', so substring(1) drops the empty first field. For example
		// "#0000350#0001200=4" gives 3.5 and 12.0.
		final String[] strTieBreaks = parts[0].substring(1).split("#");
		final float[] tieBreaks = new float[strTieBreaks.length];
		for (int i = 0; i < strTieBreaks.length; i ++)
			tieBreaks[i] = Float.valueOf(strTieBreaks[i]) / 100f;
		return tieBreaks;		
	}
		
	/**
	 * In rare cases it may be useful to force a recomputation
	 */
	public static void reset()
	{
		initialized = false;
	}
		
	/**
	 * Compute the general ranking. WARNING: this method is NOT thread-safe
	 * @param data Data structure to get the points and the tiebreaks
	 */
	public static void compute(final TournamentData data)
	{
		// The cached result is used until reset is called; ScoreCalculator.reset also calls reset
		// here.
		if (initialized)
			return;
		
		initialized = true;		
		ScoreCalculator.computeScores(data);
		playerCount = ScoreCalculator.getPlayerCount();
		Layout.calculate(data, true);
		if (ScoreCalculator.getCountedRounds() == 0)
			return;

		final Tiebreak[] tieBreaks = data.getHeader().getConfiguration().getTieBreakers().getTieBreaks().toArray(new Tiebreak[0]);
		sortPlayers(tieBreaks);
	}
		
	/**
	 * This method performs a series of sorts, resolving ties at the previous pass. At the end each player
	 * gets a key from which one can derive the actual tiebreak values as well as the player rank.
	 * @param tieBreaks Tiebreak criteria, in order of application
	 * @exception RuntimeException Some players are not sortable.
	 */
	private static void sortPlayers(final Tiebreak[] tieBreaks)
	{		
		final List<Integer> list = new ArrayList<Integer>();
		for (int player = 1; player <= playerCount; player ++)
			list.add(player);
		sortKeys = new String[playerCount];
		SortedMap<String, List<Integer>> buckets = new TreeMap<String, List<Integer>>();
		
		boolean finished = false;
		
		// initially all the players share the same bucket
		buckets.put("=1", list);
		for (int tiePlace = 0; tiePlace < tieBreaks.length && ! finished; tiePlace ++)
		{
			final TiebreakCriterion criterion = CriterionFactory.create(tieBreaks[tiePlace]);
			criterion.configure(null, sortKeys, null);
			final SortedMap<String, List<Integer>> newBuckets = new TreeMap<String, List<Integer>>();			
			finished = true;
			
			// try to recompose the bucket list
			for (String pos: buckets.keySet())
			{  
				final List<Integer> group = buckets.get(pos);  
				final String[] oldKey = pos.split("=");
				// The bucket's start rank plus its size gives one past its last rank; each tie
				// group takes its rank from the top down. For example, a bucket at rank 3 with 4
				// players holds ranks 3 to 6.
				int rank = Integer.valueOf(oldKey[1]) + group.size();
				for (Map.Entry<Float, List<Integer>> tie: groupByValue(group, criterion).entrySet())
				{					
					final float score = tie.getKey();
					final List<Integer> tiedPlayers = tie.getValue();
					rank -= tiedPlayers.size();
					// A zero-padded width of 7 keeps the TreeMap string order the same as numeric
					// order, for non-negative scores below 100000 points.
					final String newKey = String.format("%s#%07d=%d", oldKey[0], Math.round(score * 100f), rank);
					
					for (int player: tiedPlayers)
						sortKeys[player - 1] = newKey;
					// A single player is only left out of further passes after the first
					// criterion, or when no criterion follows; on the first pass even single
					// players carry on.
					if (tiedPlayers.size() == 1 && (tiePlace >= 1 || tiePlace == tieBreaks.length - 1))
						continue;
					finished = false;					
					newBuckets.put(newKey, tiedPlayers);
				}
			}

			// finished branches are detached, the others continue to be examined
			buckets = newBuckets;
		}
		// This is thrown when ties remain after every criterion has been used.
		if (! finished)
			throw new RuntimeException("There are unsortable players");
	}
	
	/**
	 * Return the points of a group of players.
	 * @param group List of ids to be considered
	 * @param criterion Criterion to be used
	 * @return Mapping from points to a list of player ids.
	 */
	public static SortedMap<Float, List<Integer>> groupByValue(final List<Integer> group, final TiebreakCriterion criterion)
	{
		criterion.configure(group, null, null);
		final SortedMap<Float, List<Integer>> groups = new TreeMap<Float, List<Integer>>();
		for (int id: group)
		{
			final float score = criterion.getScore(id);
			final List<Integer> tie;
			// The Float keys compare by value, so equal scores share one list in ascending score
			// order.
			if (groups.containsKey(score))
				tie = groups.get(score);
			else
			{
				tie = new ArrayList<Integer>();
				groups.put(score, tie);
			}
			tie.add(id);
		}
		return groups;
	}
}
