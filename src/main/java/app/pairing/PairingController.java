package app.pairing;

import tournament.pairing.ScoreCalculator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class PairingController {
    private static Log log=null;

    private PairingState state;
    private PairingTable.PlayerInfo[] entries;
    private PairingSearch search=null;
    private GreedyPairer greedy;

    //Ranking information
    private ScoreEvaluator.ScoreList previous; //Score of previous pairing
    private ScoreEvaluator scorer;

    //History-restriction lists
    private PairHistory forced;
    private PairHistory forcedNext;
    private PairingTable.PlayerInfo[] extraEntries;
    
    PairingController(PairingState state, SearchTable distances) {
	this.state=state;
	this.entries=this.state.getPlayerArray();
	this.previous=distances.cost;
		this.greedy=new GreedyPairer(this.state);
		this.scorer=new ScoreEvaluator(this.state);
    }

    /**
     * Generate pairing for match.
     * 
     * @param baseSequence If true, tries greedy pairings first.
     * @param trimToFit Passed on when retrying.
     * @return Returns null if time limit was exceeded, Boolean.FALSE if options were 
     * exhausted, Boolean.TRUE if a valid pairing was found.
     */
    Boolean generate(boolean baseSequence, boolean trimToFit)
    {
		if (baseSequence) {
			greedy.reset();
			return tryPairs(true);
		}
	
		search=new PairingSearch(state, forced);
		boolean found=search.doPairing();
		// Without a history restriction there is no alternative to try, so the search result
		// stands.
		if (found || forced==null) return found;
		// Advance the restriction count and retry the search until no further step is possible.
		if (forced.advanceCount()) {
			return generate(false, trimToFit);
		}
		return found;
    }

    Pairing getPairing() {
		return (search==null)? greedy.buildChampion(): search.getPairs();
    }
    void setForced(PairHistory fpl) {
		assert forced==null;
		forced=fpl;
    }
    
    int getSlack() { return state.getSlack(); }
    
    void setPlayers(List<Integer> players) {
		this.extraEntries=this.state.getLowerPlayers();
		assert forcedNext==null;
		int playerCount=(players==null)? 0: players.size();
		// The third argument is the parity of players plus extra entries, given as "0" or "1".
		this.forcedNext=new PairHistory(players, null, "" + (playerCount+extraEntries.length)%2);
		this.forced=null;
    }
    
	private boolean exceedsLimit(int attemptCount) {
		int threshold=(Integer) OptionLoader.getOption(OptionLoader.Option.SwitchLimit);
    	int multiRoundThreshold=(Integer) OptionLoader.getOption(OptionLoader.Option.WMAFirstRound);
		if (multiRoundThreshold>0) {
			int pastRounds=ScoreCalculator.getCountedRounds();
	    	int maxSize=(Integer) OptionLoader.getOption(OptionLoader.Option.WMAMaxPlayers);
			// In early multi-round play, or when there are more players than the maximum, the
			// limit shrinks by 20000 for each counted round, with a floor of 20000. After 2 rounds
			// the limit is 8 × 20000 = 160000.
			if (multiRoundThreshold>pastRounds+1 || maxSize<state.size()) {
				threshold=Math.max(10-pastRounds, 1)*20000;
			}
		}
		return attemptCount>threshold;
	}
    
    
    
    /**
     * Pairing generator with sequence and odds states.
     * 
     * @return If true, a pairing was found.  If false, pairing failed.  If
     * null, exhausted combinations or exceeded time limit so give up.
     */
	private Boolean tryPairs(boolean baseSequence)
    {
		PairGenerator pCombos=new PairGenerator(state);
    	if (pCombos.isExhausted()) {
    		return null;
    	}
    	// The minimum pair count leaves the slack players out. For example, 12 entries with slack
    	// 2 gives 5.
    	int minPairs=(entries.length-state.getSlack())/2;
		Integer fixedOffset=minPairs-1;
		int cycleCount=0;
		if (!baseSequence) {
	    	greedy.reset();
	    }
		while (pCombos.next(fixedOffset)) {
		    cycleCount++;
	    	if (exceedsLimit(cycleCount)) {
	    		return null;
	    	}
	    	int[] topGroup=pCombos.getS1();
	    	int[] bottomGroup=pCombos.getS2();
	    	int[] floatGroup=pCombos.getLimbo();
	    	// The players in the two groups beyond those needed for minPairs are the surplus that
	    	// slack must absorb.
	    	int pairDiff=topGroup.length+bottomGroup.length-2*minPairs;
	    	assert pairDiff==state.getSlack()-floatGroup.length;
	    	fixedOffset=minPairs-1;
		
		    if (floatGroup.length!=0) {
		    	ScoreEvaluator.ScoreList cost=scorer.buildGroups(topGroup, floatGroup, bottomGroup, minPairs);
		    	// A cheaper float arrangement than the baseline cannot be legal, so the rest of
		    	// this combination family is skipped.
		    	if (cost.isLessThan(previous)) {
		    		pCombos.runToEnd();
		    		continue;
		    	}
			    if (previous.isLessThan(cost)) {
			    	// Combinations come in increasing cost, so once the cost passes the baseline,
			    	// no later combination can match it.
			    	break; //No further opportunity to match floats
			    }
			    assert ScoreEvaluator.compareResults(previous, cost)==0;
				//Check sealed tournaments to ensure they pair bye player first
				if (state.isSealed()) {
					assert floatGroup.length==1;
					if (!PairingTable.isActive(state.getRank(floatGroup[0]))) continue;
				}
		    }
		    
		    //Filter out all illegal pairs both for containing match players and for
		    //being on each others' previous opponent lists
		    if (forced!=null || forcedNext!=null) {
		    	// The pile holds the floaters plus the last pairDiff bottom players, which are the
		    	// players who end up unpaired.
		    	List<Integer> leftOver=new ArrayList<Integer>();
		    	for (int i=0; i<floatGroup.length; i++)
		    		leftOver.add(state.getRank(floatGroup[i]));
		    	for (int i=pairDiff; i>0; i--) {
		    		leftOver.add(state.getRank
		    			(bottomGroup[bottomGroup.length-i]));
		    	}
		    	assert leftOver.size()>0;
		    	
		    	//Apply limitation and apply next-round restrictions to the pairing subset
		    	if (forced!=null) {
		    		assert forcedNext==null && extraEntries==null;
		    		if (forced.isSeen(leftOver)) continue;
		    	}
		    	else {
					assert extraEntries!=null;
		    		// A first-seen pile is checked once for next-round feasibility, then recorded
		    		// as seen if it fails or blocked if it passes. Later repeats reuse the stored
		    		// result.
		    		if (forcedNext.isFree(leftOver)) {
		    			if (!isValidNext(leftOver)) {
		    				//Pairing is valid but illegal in the next round
		    				forcedNext.recordSeen(leftOver);
		    				continue;
		    			}
	    				forcedNext.recordBlocked(leftOver);
		    		} else if (forcedNext.isSeen(leftOver)) continue;
		    		assert forcedNext.isBlocked(leftOver);
		    	}
		    }
		    
		    if (baseSequence) {
		    	// A null offset from the greedy step means a full pairing was found.
		    	fixedOffset=greedy.lowerBound(topGroup, bottomGroup);
				if (fixedOffset==null) return true;
		    	continue;
		    }
		    
		    fixedOffset=greedy.searchCached(topGroup, bottomGroup);
		    if (fixedOffset==null) fixedOffset=minPairs-1;
		}
	
		if (baseSequence) {
			// When the greedy pass runs out, one full non-greedy pass is tried before failing.
			if (greedy.isComplete()) return tryPairs(false);
		    assert forced!=null || forcedNext!=null;
		    return false;
		}
		return true;
    }
	
	private boolean isValidNext(List<Integer> leftOver) {
		List<Integer> teamList=new ArrayList<Integer>(leftOver);
		teamList.addAll(PlayerIds.extractIds(extraEntries));
		PairingState nextTable=new PairingState(teamList);
		// An odd-sized next table is sealed so that one player takes the bye.
		boolean odds=nextTable.size()%2==1;
		nextTable.setSealed(odds);
		SearchTable pairings=nextTable.getTableCached(true);
		boolean success=pairings.isFinal();
		assert success==(nextTable.size()/2==pairings.pairCount && pairings.floatFlag==odds);
		return success;
	}
    

}
