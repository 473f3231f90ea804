/*
 * Holds one round's result as a list of two-player pairs and a separate list of bye player
 * numbers, where an opponent number of 0 marks a bye. The constructors and the add methods send
 * each incoming Pair to one list or the other by that marker, and allPairs folds the byes back
 * into 0-opponent pairs. sortedPairs orders the real pairs by score using PairingTable's player
 * data, so PairingTable must be initialised before it is called.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

public class Pairing
{
	private static Log log = null;
	
	private List<Pair> pairs = new ArrayList<Pair>();
    private List<Integer> byes = new ArrayList<Integer>();
    
    Pairing()
    {
    }
    
    /**
     * Byes come from the 0-opponent entries of list and then from manualByes, appended in that
     * order; a null manualByes adds none.
     */
    Pairing(Pair[] list, List<Integer> manualByes)
    {
    	for(int idx = 0; idx < list.length; idx++)
    	{
    		Pair pair = list[idx];
    		
    		if(pair.opponent != 0)
    		{
    			pairs.add(pair);
    		}
    		else
    		{
    			byes.add(pair.player);
    		}
    	}
    	
    	if(manualByes != null)
    	{
    		byes.addAll(manualByes);
    	}
    }

	Pairing(Pair[] list)
    {
    	this(list, null);
    }    

    Pairing(List<Pair> list)
    {
    	this(list.toArray(new Pair[0]));
    }

	void addByes(List<Integer> byeList)
	{
		byes.addAll(byeList);
	}
	
	void addBye(int number)
	{
		byes.add(number);
	}
	
    void addPairs(Pair[] newPairs)
    {
        for(Pair pair : newPairs)
        {
            if(pair.opponent == 0)
            {
            	byes.add(pair.player);
            }
            else
            {
            	pairs.add(pair);
            }
        }
    }
    
    void addPair(Pair pair)
    {
        if(pair.opponent == 0)
        {
        	byes.add(pair.player);
        }
        else
        {
        	pairs.add(pair);
        }
    }
    
    Pair[] toPairArray()
    {
        return pairs.toArray(new Pair[0]);
    }
    
    Integer[] getByesArray()
    {
        return byes.toArray(new Integer[0]);
    }
    
    /**
     * Returns the live list rather than a copy, so changes made by callers alter this pairing;
     * getByes behaves the same way.
     */
    public List<Pair> getPairs()
    {
        return pairs;
    }

    public List<Integer> getByes()
    {
        return byes;
    }
    
    void check(boolean checkByes)
    {
    	for(Pair pair : pairs)
    	{
    	}
    	
    	if(checkByes)
    	{
    		for(Integer bye : byes)
    		{
    		}
    	}
    }
    
    /**
     * Real pairs come first in stored order, followed by each bye as Pair(bye, 0).
     */
    List<Pair> allPairs()
    {
        List<Pair> list = new ArrayList<Pair>(pairs);
        for(Integer bye : byes)
        {
            list.add(new Pair(bye, 0));
        }

        return list;
    }
    
    private static boolean hasUniquePairs(List<Pair> list)
    {
    	List<String> pairs = new ArrayList<String>();
		
		for(Pair p1 : list)
		{
			// The key ignores order: (5,3) and (3,5) both give 3#5, so a repeated match in either
			// orientation is found.
			String desc = Math.min(p1.player, p1.opponent) + "#" + Math.max(p1.player, p1.opponent);
			if(pairs.contains(desc))
			{
				return false;
			}
			
			pairs.add(desc);
		}
		
		return true;
    }

    static Pair[] sortedPairs(List<Pair> source)
    {
        // A TreeSet keeps only one of any pairs the comparator rates equal, i.e. pairs with the
        // same top score, total and best rank.
        SortedSet<Pair> sorted = new TreeSet<Pair>(new PairKeyComparator());

        assert hasUniquePairs(source);
        
        sorted.addAll(source);

        return sorted.toArray(new Pair[0]);
    }
    
    private static class PairKeyComparator implements Comparator<Pair>
    {
    	/**
    	 * Read once when the comparator is built: true ranks players by number, false by seed.
    	 */
    	private boolean useFirstRank = PairingTable.isEnabled();
    	
		@Override
		public int compare(Pair a, Pair b)
		{
			// Byes must be excluded beforehand, because looking up opponent 0 would index
			// players[-1].
			assert (a.opponent != 0) && (b.opponent != 0);
			
			PairKey aKey = new PairKey(a);
			PairKey bKey = new PairKey(b);
			
			// Order is higher top score first, then higher combined score, then lower best rank.
			if(aKey.maxScore != bKey.maxScore)
			{
				return (aKey.maxScore > bKey.maxScore) ? -1 : 1;
			}
			else if(aKey.totalScore != bKey.totalScore)
			{
				return (aKey.totalScore > bKey.totalScore) ? -1 : 1;
			}
			else if(aKey.bestRank != bKey.bestRank)
			{
				return (aKey.bestRank < bKey.bestRank) ? -1 : 1;
			}
			else
			{
				return 0;
			}
		}
		
		private class PairKey
		{
			private float maxScore;
			private float totalScore;
			private int bestRank;
			
			/**
			 * bestRank is the rank of whichever player scores higher, and on a tie the smaller
			 * rank wins. For example, scores 2.0 and 2.0 with ranks 7 and 4 give maxScore 2.0 and
			 * bestRank 4, while scores 3.0 and 2.0 give the first player's rank.
			 */
			PairKey(Pair pair)
			{
				final PairingTable.PlayerInfo a = PairingTable.getPlayer(pair.player);
				
				final int aNumber = useFirstRank ? a.number : a.seed;
				
				final PairingTable.PlayerInfo b = PairingTable.getPlayer(pair.opponent);
				
				final float ascore = a.score;
				final float bscore = b.score;
				
				if(ascore > bscore)
				{
					maxScore = ascore;
					bestRank = aNumber;
				}
				else
				{
					final int bNumber = useFirstRank ? b.number : b.seed;
					
					maxScore = bscore;
					bestRank = (maxScore > ascore) ? bNumber : Math.min(aNumber, bNumber);
				}
				
				totalScore = ascore + bscore;
			}
		}
	}

    public static class Pair
    {
        private int player;
        private int opponent;
        
        public Pair(int a, int b)
        {
        	this.player = a;
        	this.opponent = b;
        }
        
        Pair(int a)
        {
        	this.player = a;
        	this.opponent = 0;
        }
        
        public int getPlayer()
        {
        	return player;
        }
        
        public int getOpponent()
        {
        	return opponent;
        }
    }
}
