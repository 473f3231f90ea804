/*
 * Keeps a history of the player-id sets already tried or blocked, compared as unordered sets,
 * together with the best pairing accepted so far and a depth counter. tryAccept rejects a repeated
 * bye set and closes the history; otherwise it records the set and keeps the new pairing only if
 * it beats the snapshot. describe reports null once the history is closed or every combination has
 * been stored.
 */
package app.pairing;

import app.pairing.PairingTable.PlayerInfo;
import tournament.pairing.Combinatorics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Records the partial pairings already tried.
 */
public class PairHistory
{
	private static Log log = null;

	private List<Set<Integer>> storedPairings;
	private List<Set<Integer>> storedBlockages;
	private Snapshot snapshot;
	private int combinations;
	private int[] counts;
	private float minScore;
	private boolean open = true;

	private List<Integer> fixedItems;
	private int currentCount;
	private int targetCount;


	private class Snapshot
	{
		Pairing pairs;
		SearchTable state;
	}



	/**
	 * Expects pl ordered from highest to lowest score, since pl[0] sets the top group and the last
	 * entry sets minScore.
	 */
	PairHistory(List<Integer> fixed, final PairingTable.PlayerInfo[] pl, String specifiedCount)
	{
		storedPairings = new ArrayList<>();
		storedBlockages = new ArrayList<>();

		if (pl == null)
		{
			combinations = 0;
		}
		else
		{
			minScore = pl[pl.length-1].score;
			// Groups are half-point steps from the top score; scores 3.0 down to 1.0 give
			// (2.0/0.5)+1 = 5 groups, with group 0 holding the top score.
			int numGroups = (int)((pl[0].score - minScore)/0.5) + 1;
			int[] sizes = new int[numGroups];
			counts = new int[numGroups];

			for (int j=0; j<pl.length; j++)
			{
				PlayerInfo pi = pl[j];
				int grp = (int)((pl[0].score - pi.score)/0.5);
				sizes[grp]++;
				if (fixed!=null  &&  fixed.contains(pi.number))
				{
					counts[grp]++;
				}
			}

			// Counts the ways to choose the fixed players within each group; sizes {3,2} with
			// counts {1,1} give 3*2 = 6.
			int comb = 1;
			for (int g=0; g<numGroups; g++)
			  comb *= Combinatorics.binomial(sizes[g], counts[g]);

			combinations = comb;
		}

		if (specifiedCount != null)
		{
			String token[] = specifiedCount.split(" ");
			currentCount = new Integer(token[0]);
			// "4 8" gives current 4 and target 8; a single token makes both equal.
			targetCount = (token.length==2) ? new Integer(token[1]) : currentCount;
		}

		if (fixed != null)
		{
			recordSeen(fixed);
		}
	}


	private Set<Integer>  toSet(List<Integer> ll)
	{
		Set<Integer> set = new HashSet<>(ll);
		if (fixedItems != null)
		  set.addAll(fixedItems);
		return set;
	}


	void recordSeen(List<Integer> items)
	{
		storedPairings.add(toSet(items));
	}


	void recordBlocked(List<Integer> items)
	{
		storedBlockages.add(toSet(items));
	}


	boolean isSeen(List<Integer> items)
	{
		return storedPairings.contains(toSet(items));
	}


	boolean isSeenValue(int item)
	{
		return storedPairings.contains(toSet(Arrays.asList(item)));
	}


	boolean isBlocked(List<Integer> items)
	{
		return storedBlockages.contains(toSet(items));
	}


	boolean isFree(List<Integer> items)
	{
		Set<Integer> itemSet = toSet(items);
		return !storedBlockages.contains(itemSet) && !storedPairings.contains(itemSet);
	}


	void remember(Pairing pairing, SearchTable table)
	{
		if (snapshot==null)
		  snapshot = new Snapshot();
		snapshot.pairs = new Pairing(pairing.allPairs());
		snapshot.state = table;
	}


	Pairing getSnapshot()
	{
		return snapshot.pairs;
	}


	/**
	 * Reads snapshot.state, so remember must have run before this is called.
	 */
	boolean tryAccept(Pairing pairing, SearchTable table)
	{
		if (storedPairings.contains(toSet(pairing.getByes())))
		{
			open = false;
			return false;
		}
		else
		{
			recordSeen(pairing.getByes());

			// A higher pairCount always wins; with equal pairCounts, a differing floatFlag is
			// decided next, and otherwise the cost must be strictly lower.
			if (table.pairCount != snapshot.state.pairCount)
			{
				if (table.pairCount < snapshot.state.pairCount)
				  return false;
			}
			else
			{
				if (table.floatFlag != snapshot.state.floatFlag)
				{
					// A snapshot with floatFlag set keeps its place against one without it.
					if (snapshot.state.floatFlag)
					  return false;
				}
				else if (!table.cost.isLessThan(snapshot.state.cost))
				  return false;
			}

			remember(pairing, table);
			return true;
		}
	}


	/**
	 * Returns the current pairing depth count
	 */
	int getCurrentCount()
	{
		return currentCount;
	}


	/**
	 * Advance progress to next unsearched pairing depth
	 *
	 * @return	true if the count was advanced, false if the target count was already reached
	 */
	boolean advanceCount()
	{
		if (currentCount < targetCount)
		{
			assert (targetCount - currentCount)%2 == 0;
			// Steps by two, so a target of 8 from 4 passes 6, then 8, then returns false.
			currentCount += 2;
			return true;
		}
		return false;
	}


	/**
	 * Returns description of the stored pairings if more combinations remain, or null if exhausted
	 */
	String describe()
	{
		if (open && storedPairings.size() < combinations)
		{
			return storedPairings + "";
		}
		else
		{
			return null;
		}
	}


	/**
	 * Indicates whether any fixed player has the supplied score
	 */
	boolean hasCountAt(float pivotScore)
	{
		// Converts the score back to a group index counted from the top; with scores 3.0 to 1.0,
		// pivot 2.5 gives i=3 and index 5-1-3 = 1.
		int i = (int)(2*(pivotScore - minScore));
		int index = counts.length-1 - i;
		return counts[index] > 0;
	}
}
