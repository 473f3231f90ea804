/*
 * Produces bit sets for SetGenerator by exchanging level members between a lower index range [0,
 * lowerLimit) and an upper range [lowerLimit, lowerLimit+upperLimit). For each level,
 * SetCollection lists the subsets of each range of that size and drops those that hit too many
 * positions of the chains from buildChains. setLevel then crosses the surviving subsets into
 * candidates ordered by CandidateComparator. fillSet consumes one candidate per call, so hasNext
 * must be true before it is called.
 */
package app.pairing;

import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class PairingGenerator extends SetGenerator
{
	private static Log log = null;
	
	private Iterator<Candidate> pairIterator;
	
	public PairingGenerator(int lowerLimit, int upperLimit)
	{
		super(lowerLimit, upperLimit);
		
		setLevel(1);
	}

	@Override
	protected void setLevel(int level)
	{
		this.level = level;
		
		final SetCollection lower = new SetCollection(true);
		final SortedSet<ScoredSet> lowerGroups = lower.getSets();

		final SetCollection upper = new SetCollection(false);
		final SortedSet<ScoredSet> upperGroups = upper.getSets();
		
		final SortedSet<Candidate> pairs = new TreeSet<Candidate>(new CandidateComparator());
		for(final ScoredSet lowerGroup : lowerGroups)
		{
			for(final ScoredSet upperGroup : upperGroups)
			{
				pairs.add(new Candidate(lowerGroup, upperGroup));
			}
		}
		
		this.pairIterator = pairs.iterator();
	}
	
	@Override
	protected boolean hasNext()
	{
		return pairIterator.hasNext();
	}
	
	@Override
	protected BitSet fillSet(int bitOffset, BitSet set)
	{
		BitSet bits = set;
		
		Candidate pair = pairIterator.next();
		
		// Sets the lower positions outside first plus all of second, each shifted by bitOffset.
		// For example, lowerLimit 3 with first {2} and second {3} sets bits 0, 1 and 3, keeping
		// lowerLimit bits in total.
		for(Integer lowPair = 0; lowPair < lowerLimit; lowPair++) // find missing bits for first group
		{
			if(!pair.first.members.contains(lowPair))
			{
				bits.set(bitOffset + lowPair);
			}
		}
		
		for(Integer highPair : pair.second.members) // set bits for second group
		{
			bits.set(bitOffset + highPair);
		}
		
		return bits;
	}
		
	private class SetCollection
	{
		private SortedSet<ScoredSet> sets;
		private final int start;
		private final int end;
		
		SetCollection(boolean lower)
		{
			final String logPrefix = "XSB: ";
			
			// The lower range covers 0..lowerLimit-1 and the upper range covers
			// lowerLimit..lowerLimit+upperLimit-1.
			this.start = lower ? 0 : lowerLimit;
			this.end = lowerLimit + (lower ? 0 : upperLimit) - 1;
			
			final List<SortedSet<Integer>> potentialSets = enumerateSubsets();
			logSets(logPrefix, potentialSets);
			
			final List<SortedSet<Integer>> spring = buildChains(lower);
			logSets(logPrefix, spring);
			
			sets = new TreeSet<ScoredSet>(new SetComparator(lower));
			
			final int adjust = lower ? upperLimit - lowerLimit : 0;
			
			for(final SortedSet<Integer> set : potentialSets)
			{
				boolean illegal = false;
				
				for(final SortedSet<Integer> chain : spring)
				{
					final SortedSet<Integer> rightSide = new TreeSet<Integer>(chain);
					
					rightSide.removeAll(set);
					
					// r works out to the set's overlap with the chain minus adjust, and the set is
					// rejected when r reaches half the chain's effective length, rounded up. For
					// example, upper range 3..6 at level 2 gives chains {6} and {4,5,6}: {4,5}
					// overlaps the second chain by 2, reaching 2, so it is dropped, while {3,5}
					// stays.
					final int length = chain.size() - adjust;
					final int r = length - rightSide.size();
					if(r >= ((length + 1) / 2))
					{
						illegal = true;
						break;
					}
				}
				
				if(!illegal)
				{
					sets.add(new ScoredSet(set));
				}
			}
		}
		
		private List<SortedSet<Integer>> buildChains(boolean lower) // chains of growing length, starting at one end of the range
		{
			final int adjust = lower ? upperLimit - lowerLimit : 0;
			
			List<SortedSet<Integer>> spring = new Vector<SortedSet<Integer>>();
			
			// Lower chains start at start with adjust+1 members and grow upward by two each step;
			// upper chains start with end alone and grow downward by two. No lower chains exist
			// while level is at most adjust. For example, lowerLimit 3, upperLimit 4 and level 2
			// give the single lower chain {0,1}.
			if(!lower || (level > adjust))
			{
				SortedSet<Integer> set = new TreeSet<Integer>();
				
				final int f;
				int curEnd;
				
				if(lower)
				{
					assert level > adjust;
					
					f = 1;
					curEnd = start + adjust;
					
					for(int s = start; s <= curEnd; s++)
					{
						set.add(s);
					}
				}
				else
				{
					f = -1;
					curEnd = end;
					
					set.add(end);
				}
				
				spring.add(set);
				
				for(int s = (adjust + 1); s < level; s++)
				{
					SortedSet<Integer> nextSet = new TreeSet<Integer>(set);
					
					nextSet.add(curEnd +     f);
					nextSet.add(curEnd + 2 * f);
					
					curEnd += 2 * f;
					
					spring.add(nextSet);
					set = nextSet;
				}
			}
			
			return spring;
		}
		
		private void logSets(String logPrefix, List<SortedSet<Integer>> potentialSets)
		{
		}
		
		private List<SortedSet<Integer>> enumerateSubsets() // all ascending subsets of size level
		{
			List<SortedSet<Integer>> rv = null;
			
			for(int l = 1; l <= level; l++)
			{
				if(rv == null)
				{
					rv = new Vector<SortedSet<Integer>>();
					
					for(int s = start; s <= end; s++)
					{
						SortedSet<Integer> set = new TreeSet<Integer>();
						set.add(s);
						rv.add(set);
					}
				}
				else
				{
					// Each pass extends every set by each larger index, appends the results, then
					// removes the older sets from the front. For example, range 0..2 at level 2
					// goes from {0},{1},{2} to {0,1},{0,2},{1,2}.
					final int countPrev = rv.size();
					
					for(int prev = 0; prev < countPrev; prev++)
					{
						final SortedSet<Integer> prevSet = rv.get(prev);

						final int firstFree = prevSet.last() + 1;
						
						for(int free = firstFree; free <= end; free++)
						{
							SortedSet<Integer> set = new TreeSet<Integer>(prevSet);
							set.add(free);
							rv.add(set);
						}
					}
					
					for(int move = 0; move < countPrev; move++)
					{
						rv.remove(0);
					}
				}
			}
			
			return rv;
		}
		
		public SortedSet<ScoredSet> getSets()
		{
			return sets;
		}
	}
	
	private class SetComparator implements Comparator<ScoredSet>
	{
		private final boolean descendingOrder;
		
		SetComparator(boolean descendingOrder)
		{
			this.descendingOrder = descendingOrder;
		}
		
		@Override
		public int compare(ScoredSet o1, ScoredSet o2)
		{
			final Integer[] set1 = o1.members.toArray(new Integer[0]);
			final Integer[] set2 = o2.members.toArray(new Integer[0]);
			
			assert set1.length == set2.length;
			
			int rv = 0;
			
			// Ascending order compares members from the smallest; descending order compares from
			// the largest with the sign reversed, so {1,2} sorts before {0,2}.
			for(int m = 0; m < set1.length; m++)
			{
				if(!descendingOrder)
				{
					rv = set1[m] - set2[m];
				}
				else
				{
					rv = set2[set1.length - 1 - m] - set1[set1.length - 1 - m]; // (second - first) from the last member on, for descending order
				}
				
				if(rv != 0)
				{
					break;
				}
			}
			
			return rv;
		}
	}
	
	private class CandidateComparator implements Comparator<Candidate>
	{
		@Override
		public int compare(Candidate o1, Candidate o2) // sort ascending
		{
			// Candidates are ordered by smallest sum difference first, then first sets in
			// descending order, then second sets ascending. equals on ScoredSet is identity, which
			// suffices because every candidate shares the ScoredSet objects of one collection.
			if(o1.score != o2.score)
			{
				return o1.score - o2.score;
			}
			else if(!o1.first.equals(o2.first))
			{
				return new SetComparator(true).compare(o1.first, o2.first);
			}
			else
			{
				return new SetComparator(false).compare(o1.second, o2.second);
			}
		}
	}
	
	private class ScoredSet
	{
		private final SortedSet<Integer> members;
		private final int sum;
		
		ScoredSet(SortedSet<Integer> members)
		{
			assert members.size() == level;
			
			this.members = members;
			
			int sum = 0;
			
			for(Integer i : members)
			{
				sum += i;
			}
			
			this.sum = sum;
		}
	}
	
	private class Candidate
	{
		private final ScoredSet first;
		private final ScoredSet second;
		private final int score;
		
		Candidate(ScoredSet first, ScoredSet second)
		{
			this.first  = first ;
			this.second = second;
			
			// score is how much the sum of the upper indices moved exceeds the sum of the lower
			// ones taken out; e.g. first {2} and second {3} score 1.
			this.score = second.sum - first.sum;
		}
	}
}
