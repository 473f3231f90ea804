package app.pairing;

import app.pairing.OptionLoader.Option;
import app.pairing.ScoreEvaluator.ScoreEntry;
import app.pairing.ScoreEvaluator.ScoreList;
import tournament.pairing.Combinatorics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Iterates over the splits of a {@link app.pairing.PairingState} into three index sets:
 * one for players to pair in S1, one for excluded players (Limbo), and one for players
 * to pair in S2.
 */
public class PairGenerator
{
	private static Log log = null;

	private int[] s1Indices;
	private int[] limboIndices;
	private int[] s2Indices;

	private SetGenerator xcgSolver;
	private int[] subIndices;
	private PairGenerator subGenerator = null;
	private Partitions floaterTable;
	private int slack;
	private PairingState pairingSource;
	private boolean exhausted = false;

	// Internal state
	private boolean firstCall;


	/**
	 * Constructs an iterator over a PairingState.
	 * <p>
	 * Takes the group size, limit and slack from the PairingState and, where needed,
	 * constructs the floater table and a generator for the part of S2 beyond S1.
	 */
	public PairGenerator(final PairingState ps)
	{
		pairingSource = ps;
		final int groupSize = pairingSource.getGroupSize();
		final int limit = pairingSource.getLimit();
		final int slackIn = pairingSource.getSlack();
		final int size = pairingSource.size();

		// Size and slack must share parity so (size-slack) splits evenly into S1 and S2. Example:
		// size 7, slack 1 gives S1 size 3.
		assert size % 2 == slackIn % 2;
		final int s1Size = (size-slackIn)/2;
		// With a group ahead of the pivot, S1 is capped by the floater limit; the rest of the
		// group goes to Limbo.
		final int s1Dim = (groupSize==0) ? s1Size : Math.min(limit, s1Size);
		final int limboSize = (groupSize > 0) ? groupSize-s1Dim : 0;
		// Limbo players absorb part of the slack, so S2 only has to cover what remains.
		slack = slackIn - limboSize;
		s1Indices = range(0, s1Dim, "S1");  // Players to be assigned to S1
		limboIndices = range(s1Dim, s1Dim+limboSize, "Limbo");   // Players to be assigned to Limbo
		s2Indices = range(s1Dim+limboSize, size, "S2");  // Players assigned to S2

		floaterTable = null;

		// A floater table is needed only when the group is split between S1 and Limbo.
		if (limboSize != 0  &&  limboSize != groupSize)
		{
			int switchLimit = (Integer)OptionLoader.getOption(Option.SwitchLimit);
			int lim = Combinatorics.boundedBinomial(groupSize, s1Dim, switchLimit);
			// -1 means the number of S1/Limbo choices exceeds the configured switch limit, so this
			// generator yields nothing further.
			if (lim == -1)
			  exhausted = true;
			else
			  floaterTable = new Partitions(groupSize, s1Dim);
		}

		firstCall = true;

		// If S2 is longer than S1 beyond the slack, the surplus S2 players are handed to a nested
		// generator.
		if (groupSize > 0  &&  (s2Indices.length-s1Indices.length) - slack > 0)
		{
			subGenerator = buildSubGenerator();
		}
	}


	boolean isExhausted()
	{
		return exhausted;
	}

	/**
	 * Initialize a table of successive integers from start (inclusive) to end (exclusive)
	 */
	private int[] range(int start, int end, String name)
	{
		int[] res = new int[end-start];
		for (int i=start; i<end; i++)
		{
			res[i-start] = i;
		}
		return res;
	}


	private PairGenerator buildSubGenerator()
	{
		// Extract the part of S2 beyond the length of S1 as a new players list

		subIndices = new int[s2Indices.length-s1Indices.length];
		Integer[] s1s2 = new Integer[s2Indices.length-s1Indices.length];

		for (int i=s1Indices.length; i<s2Indices.length; i++)
		{
			// The nested PairingState is built from ranks, while subIndices maps its positions
			// back to this state's indices.
			s1s2[i-s1Indices.length] = pairingSource.getRank(s2Indices[i]);
			subIndices[i-s1Indices.length] = s2Indices[i];
		}

		PairingState ps = new PairingState(Arrays.asList(s1s2));
		ps.setSlack(slack);
		PairGenerator res = new PairGenerator(ps);
		return res;
	}


	/**
	 * Returns false when exhausted.
	 */
	public boolean next(final int level)
	{
		if (firstCall)
		{
			// The initial S1/Limbo/S2 split counts as the first result.
			firstCall = false;
			return true;
		}

		return (subGenerator==null) ?
			  searchForward(level) :
			  searchBackward(level) ;
	}


	/**
	 * Try to assign indices to s1, s2 and limbo
	 */
	private boolean searchForward(final int level)
	{
		boolean rval =  false;

		while (true)
		{
			// Check that the part of S2 beyond S1 is in ascending order
			int s2 = s1Indices.length+1;
			// rval is false on the first pass, so this check only runs after tryPermute has
			// produced a new arrangement.
			while (rval  &&  s2 < s2Indices.length)
			{
				if (s2Indices[s2] < s2Indices[s2-1])
				{
					assert false;
					rval = false;
					break;
				}
				else
				  s2++;
			}
			if (rval)
			  return true;

			rval = true;

			// Calling tryPermute redistributes the remaining S2 indices, or decreases the
			// level, or reports failure.

			Boolean pp = tryPermute(level);

			if (pp == null)
			{
				// tryPermute returns null only when S2 has a single member; with no Limbo there is
				// nothing else to vary.
				if (limboIndices.length == 0)
				  return  false;
			}
			else if (pp)
			{
				continue;
			}

			if (pairingSource.getGroupSize() > 0)
			{
				if (floaterTable != null)
				{
					Boolean rr = processFloaters();
					if (rr != null)
					{
						if (!rr)
						{
							return false;
						}

						// Start again with the new s1 and limbo indices
						continue;
					}
				}
				return false;
			}
			else if (s1Indices.length == 0 || !tryCrossGroup())
			{
				return false;
			}
		}
	}


	/**
	 * Advances the sub-generator over the part of S2 beyond S1, falling back to a new
	 * S1/S2 assignment when it is exhausted, and copies its order into S2.
	 */
	private boolean searchBackward(int level)
	{
		while (true)
		{
			// A level inside S1 needs a new base arrangement, after which the nested generator is
			// rebuilt from scratch.
			if (level < s1Indices.length)
			{
				if (!searchForward(level))
				  return false;

				subGenerator = buildSubGenerator();
				level = s1Indices.length;
				return true;
			}
			else
			{
				// Level relative to the part of S2 handled by the sub-generator

				level = level - s1Indices.length;

				if (subGenerator.searchForward(level))
				{
					break;
				}
			}

			if (s1Indices.length == 0)
			  return false;

			// The nested generator is exhausted, so the last S1 position is advanced instead.
			level = s1Indices.length - 1;
		}

		// Update the s2 indices from all changed indices in the sub-pairing

		for (int i=0; i<subGenerator.s1Indices.length; i++)
		  s2Indices[s1Indices.length + i] = subIndices[subGenerator.s1Indices[i]];

		for (int i=0; i<subGenerator.s2Indices.length; i++)
		  s2Indices[s1Indices.length + subGenerator.s1Indices.length + i] = subIndices[subGenerator.s2Indices[i]];

		return true;
	}


	/**
	 * Returns the first i with s1[i] > s2[i], or null if there is none
	 */
	private Integer findViolation(String tag)
	{
		for (int i=0; i<s1Indices.length; i++)
		{
			int s = s1Indices[i];
			int s2 = s2Indices[i];
			if (s > s2)
			  return (int)i;
		}
		return null;
	}



	private Integer assignS2(int level, SortedSet<Integer> s2r, int firstInS2)
	{
		boolean steal = false;

		int pos = level;
		s2Indices[pos] = firstInS2;
		s2r.remove(firstInS2);

		// Number of extra S2 slots beyond S1 (plus Limbo) that can take values too small for their
		// S1 partner.
		int max1 = (s2Indices.length - s1Indices.length) + limboIndices.length;
		int nextS2 = 0;

		for (int head : s2r)
		{
			pos++;
			int index = pos;

			if (index >= s1Indices.length)
			{
				index += nextS2;
			}
			else if (!steal  &&  head <= s1Indices[index])
			{
				if (nextS2 < max1)
				{
					pos = pos-1;
					index = s1Indices.length + nextS2;
					nextS2++;
				}
				else
				{
					steal = true;

					// No room left beyond S1: step back one level
					level = level-1;
				}
			}
			s2Indices[index] = head;
		}

		return steal ? level : null;
	}


	/**
	 * Assign valid indices to s2 or transfer them to s1 or Limbo
	 */
	private Boolean tryPermute(int level)
	{
		if (s2Indices.length == 1)
		  return null;

		while (true)
		{
			// Collect the S2 indices after the current level, then try the candidates for
			// the current level in ascending order

			SortedSet<Integer> s2r = new TreeSet<>();
			int p = 0;
			int j2 = level + 1;

			// Initialize S2 with existing members

			while (j2 < s2Indices.length)
			{
				s2r.add(s2Indices[j2]);
				j2++;
			}

			while (true)
			{
				s2r.add(s2Indices[level]);
				// The next candidate must exceed the current value and, inside S1, exceed its S1
				// partner.
				p = Math.max(s2Indices[level]+1, (level < s1Indices.length) ? s1Indices[level] : 0);

				// tailSet(p) contains all ids, including p

				SortedSet<Integer> tS = s2r.tailSet(p);

				int size = tS.size();
				if (size != 0)
				{
					p = tS.first();
					Integer stepBack = assignS2(level, s2r, p);

					if (stepBack==null)
					{
						return true;
					}
					level = stepBack;
					if (level < 0)
					{
						return false;
					}
					break;
				}
				else if (level < 1)
				{
					return false;
				}
				else
				{
					level = level - 1;
				}
			}
		}
	}


	/**
	 * Try the next split of the indices between S1 and S2
	 */
	private boolean tryCrossGroup()
	{
		String s = "XCG: ";

		if (xcgSolver == null)
		  xcgSolver = new PairingGenerator(s1Indices.length, s2Indices.length);

		BitSet st = xcgSolver.next();
		if (st == null)
		{
			return false;
		}
		else
		{
			assert st.cardinality() == s1Indices.length;

			// Rewrite s1Indices and s2Indices in accordance with the bitset
			int j1 = 0;
			int j2 = 0;
			for (int i=0; i< s1Indices.length + s2Indices.length; i++)
			  if (st.get(i))
				s1Indices[j1++] = i;
			  else
				s2Indices[j2++] = i;

			Integer viol = findViolation(s);
			if (viol == null)
			{
				return true;
			}
			else
			{
				// A violation position is repaired by permuting S2 from that level; a split that
				// cannot be repaired is passed over for the next one.
				return Boolean.TRUE.equals(tryPermute(viol)) || tryCrossGroup();
			}
		}
	}


	/**
	 * Moves to the next assignment of floaters between S1 and Limbo
	 */
	private Boolean processFloaters()
	{
		boolean rval = false;

		BitSet bits = floaterTable.nextBitSet();

		if (bits==null)
		{
			return null;
		}
		else
		{
			int dim = floaterTable.getDimension();
			int j1 = 0;
			int j2 = 0;

			for (int i=0; i<dim; i++)
			{
				if (bits.get(i))
				  s1Indices[j1++] = i;
				else
				  limboIndices[j2++] = i;
			}

			// S2 always holds everything from the group dimension onward, in ascending order.
			for (int i=dim; i<pairingSource.size(); i++)
			{
				s2Indices[i-dim] = i;
			}

			// Reports whether this partition scores the same as the previous one, so the caller
			// continues searching among ties.
			rval = floaterTable.isTied();
		}
		return rval;
	}


	public int[] getS1()
	{
		return s1Indices;
	}


	public int[] getS2()
	{
		return s2Indices;
	}


	public int[] getLimbo()
	{
		return limboIndices;
	}


	/**
	 * Run to end of iteration, just testing for tie status.
	 * <p>
	 * This method exhausts the floater partition iterator, testing for tie status for
	 * each partition value, and then resets to the first call.
	 */
	public void runToEnd()
	{
		Boolean answer;

		do
		{
			answer = processFloaters();
		}
		while (Boolean.TRUE.equals(answer));

		firstCall = true;
	}

/////////////////////////////////////////////////		PRIVATE CLASSES FOLLOW		///////////////////////////////////////////////////


	/**
	 * The list of floater partitions, ordered by their score lists.
	 */
	private class Partitions
	{
		private PartitionEntry[] partitionEntries;
		private int cursor = 0;
		private int dimension;

		private class PartitionComparator implements Comparator<PartitionEntry>
		{
			@Override
			public int compare(PartitionEntry b1, PartitionEntry b2)
			{
				// Orders first by score list, then by the lowest differing bit, with a set bit
				// first, so entries with equal scores still have a fixed order and are not merged
				// by the TreeSet.
				int cmp = ScoreEvaluator.compareResults(b1.floaterScores, b2.floaterScores);

				if (cmp != 0)
				{
					return cmp;
				}
				else
				{
					int j=0;
					while (j<dimension  &&  b1.bits.get(j) == b2.bits.get(j))
						j++;

					if (j==dimension)
					  return 0;
					else if (b1.bits.get(j))
					  return -1;
					else
					  return 1;
				}
			}
		}


		/**
		 * Generates the floater partition array.
		 */
		Partitions(int groupSize, int limit)
		{
			// Start with the bits from limit up to groupSize set

			dimension = groupSize;
			BitSet floaterBits = new BitSet(groupSize);
			// The first partition puts the players from limit upward in the floater set.
			floaterBits.set(limit, groupSize);

			SortedSet<PartitionEntry> floaterEntries = new TreeSet<>(new PartitionComparator());
			floaterEntries.add(new PartitionEntry(floaterBits));

			while (true)
			{
				// Find the highest clear bit that has a set bit directly above it

				int p = floaterBits.previousClearBit(groupSize-2);

				while (p != -1  &&  !floaterBits.get(p+1))
				{
					p = floaterBits.previousClearBit(p-1);
				}

				assert p == -1 || floaterBits.get(p+1);

				if (p==-1)
				  break;

				assert !floaterBits.get(p);

				floaterBits.set(p);

				int byt1 = floaterBits.get(p+1, groupSize).cardinality();

				floaterBits.clear(p+1, groupSize);

				// Move the remaining set bits to the top
				floaterBits.set(groupSize-byt1+1, groupSize);

				PartitionEntry curEntry = new PartitionEntry(floaterBits);
				floaterEntries.add(curEntry);
			}

			partitionEntries = floaterEntries.toArray(new PartitionEntry[0]);
		}


		/**
		 * Advances the cursor and returns its bits, or null at the end.
		 */
		BitSet nextBitSet()
		{
			// Index 0 is returned through the first-call path, so advancing starts at 1.
			if (cursor < partitionEntries.length-1)
			{
				cursor++;
				return partitionEntries[cursor].bits;
			}
			else
			{
				return null;
			}
		}


		/**
		 * Compares the previous partition entry with the current one.
		 * <p>
		 * This method needs to be called AFTER invoking {@link #nextBitSet()} to advance the cursor.
		 */
		boolean isTied()
		{
			assert cursor > 0;
			return 0==ScoreEvaluator.compareResults(partitionEntries[cursor-1].floaterScores, partitionEntries[cursor].floaterScores);
		}


		/**
		 * Simple accessor.
		 */
		int getDimension()
		{
			return dimension;
		}



		private class PartitionEntry
		{
			private BitSet bits;
			private ScoreList floaterScores;


			PartitionEntry(BitSet vec)
			{
				List<ScoreEntry> ssl = new ArrayList<>();

				bits = (BitSet)vec.clone();
				// Stored bits are inverted: set bits mark S1 players and clear bits mark floaters.
				bits.flip(0, dimension);
				assert bits.cardinality() == dimension - limboIndices.length;

				float pivotScore = pairingSource.getPivotScore();

				for (int rnk=vec.nextSetBit(0); rnk>=0; rnk = vec.nextSetBit(rnk+1))
				{
					// Scores are relative to the pivot, so partitions are compared by how far
					// their floaters sit from the pivot.
					ssl.add(new ScoreEntry(pairingSource.getPlayerAt(rnk).score - pivotScore));
				}

				floaterScores = new ScoreList(ssl);
			}
		}

	}

}
