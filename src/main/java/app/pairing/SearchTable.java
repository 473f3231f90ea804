/*
 * Computes, for one PairingState, how many pairs can be formed, the score cost of that pairing and
 * whether an odd player takes the bye slot. With no switch index it simply adopts the evaluator's
 * baseline. Otherwise GraphBuilder turns compatible players, a bye node, slack nodes and extra
 * lower players into weighted edges, and PairingSearch.doAlgorithm maps them to a target rank per
 * player. Those targets yield pairCount, the gap count and the cost. For a non-negative switch
 * index, PairingMatcher then builds concrete pairs by repeatedly taking forced matches, and
 * isValid and isFinal check the stored counts against limits.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

import app.pairing.Pairing.Pair;
import app.pairing.PairingSearch.SearchEdge;
import app.pairing.PairingTable.PlayerInfo;
import app.pairing.ScoreEvaluator.ScoreEntry;
import app.pairing.ScoreEvaluator.ScoreList;
import app.matching.Num;

class SearchTable {
	private static Log log=null;
	
    private PairingState data;
    private int playerCount;
    private int topCount;
    /**
     * Upper bound on pairs: half the players not held as slack, capped by the players below the
     * top group. For example, 10 players, slack 2 and topCount 4 give min(4, 6) = 4.
     */
    private int maxFloat;
    private boolean hasPrevious;
    private boolean oddPlayers;
    private PlayerInfo[] extraEntries;
	/**
	 * pairCount, cost and floatFlag are read directly by other classes in the package to judge
	 * this table.
	 */
	int pairCount;
	ScoreList cost;
	boolean floatFlag;
    
    //Current state (valid only when hasPrevious==true)
    List<Integer> playerIds;
    Pairing pairing;
    PairingMatcher matcher;
    
    private ScoreEvaluator scoring;
    private ScoreList baseCost;
    
    SearchTable(PairingState tournament, Integer switchIndex, boolean updateTournament,
    		boolean verifyMatch) {
	this.data = tournament;
    	this.playerCount=data.size();
    	this.topCount=data.getGroupSize();
    	this.maxFloat=Math.min((playerCount-data.getSlack())/2, playerCount-topCount);
    	float bottomScore=data.getBottomScore();
    	float pivotScore=data.getPivotScore();
    	this.extraEntries=data.getLowerPlayers();
    	this.oddPlayers=tournament.isSealed();
    
    	//Compute baseline cost
		this.scoring=new ScoreEvaluator(data);
		this.baseCost=scoring.getSummary();
		// Without a switch index no graph is built: pairCount is half the players, capped by those
		// below the top group. For example, 9 players with topCount 3 give min(4, 6) = 4.
		if (switchIndex==null) {
			this.hasPrevious=false;
			this.pairCount=Math.min(playerCount/2, playerCount-topCount);
			this.cost=baseCost;
			this.floatFlag=oddPlayers;
			this.playerIds=null;
			this.pairing=null;
			return;
		}
		this.hasPrevious=true;
		// A negative index means byes are ignored in edge costs. Only a positive index is passed
		// on as the switch point, so zero builds plain non-switch edges.
		GraphBuilder builder=new GraphBuilder(switchIndex<0, switchIndex>0? switchIndex: null);
		if (!builder.edgeAdded) {
			assert builder.openPlayers.size()==playerCount+(oddPlayers? 1: 0);
			//No compatible pairs: every player is left unpaired
			this.pairCount=0;
			this.playerIds=data.getItems();
			this.pairing=new Pairing();
			pairing.addByes(this.playerIds);
			this.cost=scoring.scorePairs(pairing);
			this.floatFlag=false;
			// The loop stops at the first player without hasSpecial, so floatFlag ends true
			// exactly when a sealed table has at least one bye-eligible player.
			for (int i=0; oddPlayers && !floatFlag && i<playerCount; i++) {
				floatFlag=!data.getPlayerAt(i).hasSpecial;
			}
			return;
		}
		
		//Compute target ranks and number of players ending in gaps/float down
		int teamSize=playerCount+(extraEntries==null? 0: extraEntries.length);
		int[] targetRanks=PairingSearch.doAlgorithm(builder.edges, teamSize,
				!tournament.isPaired() && switchIndex<=0);
		int gapCount=0, floaterCount=0;
		List<ScoreEvaluator.ScoreEntry> entries=new ArrayList();
		boolean teamHasByes=false;
		// Ranks here are 1-based, so i refers to player index i-1. Only the lower side of each
		// matched pair (i < target) adds an entry, so each pair is counted once.
		for (int i=1; i<=playerCount; i++) {
			float score=data.getScore(i-1);
			int target=(builder.openPlayers.contains(i-1))? 0:
				targetRanks[i];
			if (target==0 || target>playerCount) {
				//Player is out of pairing (float down or gap)
				gapCount++;
				entries.add(new ScoreEntry(score-bottomScore, false));
				// Target playerCount+1 is the bye node (index playerCount) in 1-based form.
				if (oddPlayers && target==playerCount+1) teamHasByes=true;
			} else if (i < target) {
				entries.add(new ScoreEntry(score-data.getScore(target-1)));
				if (score>pivotScore) {
					assert i<=topCount;
					floaterCount++;
				}
			}
		}
		floatFlag=teamHasByes;
		assert gapCount%2==playerCount%2;
		// Each gap removes one player, so 11 players with 3 gaps give 4 pairs; the quota caps the
		// floaters by that count.
		pairCount=(playerCount-gapCount)/2;
		int quota=Math.min(floaterCount, pairCount);
		assert pairCount+gapCount==entries.size();
		this.cost=new ScoreEvaluator.ScoreList(entries);
		// With no pairs possible every player gets a bye.
		if (pairCount==0) {
			this.pairing=new Pairing();
			pairing.addByes(data.getItems());
			return;
		}
		// A negative switch only needs the cost; matcher and pairing stay unset, which update
		// relies on.
		if (switchIndex<0) {
			return;
		}
		
		//Update match to reflect improved limits
		if (updateTournament) {
			this.data.setSlack(gapCount);
			this.data.setLimit(quota);
			this.scoring=new ScoreEvaluator(data);
			this.baseCost=scoring.getSummary();
		}
		
		//Generate actual pairing, using matcher to select pairs
		this.matcher=new PairingMatcher(verifyMatch);
		// playerIds receives the ranks of players with no compatible partner at all; the assert
		// checks that every graph node left open is among them, or is the bye node when no one
		// floated.
		if (matcher.unpaired==null || matcher.unpaired.size()<=0) this.playerIds=null;
		else {
			List<Integer> unusedPlayers=new ArrayList<Integer>(matcher.unpaired);
			if (oddPlayers && !floatFlag) unusedPlayers.add(playerCount);
			assert unusedPlayers.containsAll(builder.openPlayers);
			this.playerIds=new ArrayList();
			for (Integer i: matcher.unpaired) this.playerIds.add(data.getRank(i));
		}
		List<Pair> plist=matcher.buildPairs();
		// A null pair list leaves pairing null.
		this.pairing=(plist==null)? null: new Pairing(plist);
    }
    
    boolean isValid() {
    	// Without a switch index the table always counts as valid. Otherwise it is invalid when a
    	// sealed table placed no one on the bye, when pairCount misses maxFloat, or when the cost
    	// exceeds the baseline.
    	if (!hasPrevious) return true;
    	if (oddPlayers^floatFlag) {
    		assert oddPlayers && !floatFlag;
    		return false;
    	}
    	if (this.pairCount != maxFloat) return false;
    	if (baseCost.isLessThan(cost)) return false;
    	return true;
    }
    
    boolean isFinal() {
    	if (!hasPrevious) return true;
    	// Every player must be paired except the bye player of a sealed table; for example, 7
    	// sealed players need floatFlag true and 3 pairs.
    	return floatFlag==oddPlayers && pairCount==playerCount/2;
    }
    
    void update(boolean verifyMatch) {
		// The matcher exists only after a non-negative switch index built one.
		if (matcher!=null) matcher.logState(verifyMatch);
    }
    
    //Graph construction
    private class GraphBuilder {
	private List<SearchEdge> edges=new ArrayList();
	private boolean edgeAdded=false;
	/**
	 * Nodes without any edge yet; addEdge removes both endpoints, so whatever is left cannot be
	 * paired.
	 */
	private Set<Integer> openPlayers=new HashSet<Integer>();
	/**
	 * Node to rank number, with 0 for bye and slack nodes.
	 */
	private Map<Integer, Integer> weights=new HashMap<Integer, Integer>();
	
	/**
	 * Each edge carries a cost tuple: a leading 1 followed by the given values. Switch mode passes
	 * three values, other modes one or two.
	 */
	private void addEdge(int m, int n, long... vals) {
	    this.edgeAdded=true;
	    openPlayers.remove(m);
	    openPlayers.remove(n);
	    
	    SearchEdge ent=new SearchEdge();
	    ent.leftIndex=m;
	    ent.rightIndex=n;
	    ent.trace=Num.zeros2(vals.length+1);
	    ent.trace.set(0, 1L);
	    for (int i=0; i<vals.length; i++) {
		ent.trace.set(i+1, vals[i]);
	    }
	    edges.add(ent);
	}
		
	//Constructor
	private GraphBuilder(boolean ignoreBye, Integer switchIndex) {
		//Construct open player set
		for (int i=0; i<playerCount; i++) {
			openPlayers.add(i);
			weights.put(i, data.getRank(i));
		}
		int index, poolSize;
		// A bye node at index playerCount exists when the table is sealed or players plus extras
		// are odd. Extras follow it at playerCount+b+index.
		int b=(oddPlayers || (extraEntries!=null && (extraEntries.length+playerCount)%2!=0))? 1: 0;
		if (b==1) {
			openPlayers.add(playerCount);
			weights.put(playerCount, 0);
		}
		if (extraEntries!=null) for (index=0; index<extraEntries.length; index++) {
			openPlayers.add(playerCount+b+index);
			weights.put(playerCount+b+index, extraEntries[index].number);
		}
		// Slack nodes only appear in switch mode without a bye node, taking the indices from
		// playerCount up.
		if (switchIndex!=null && b==0) for (index=0; index<data.getSlack(); index++) {
			openPlayers.add(playerCount+index);
			weights.put(playerCount+index, 0);
		}
		
		//Create person-person entries
		for (int i=0; i<playerCount; i++)
	    	for (int j=Math.max(topCount, i+1); j<playerCount; j++) 
	    		if (PairingTable.isCompatible(data.getRank(i), data.getRank(j))) {
	    			// Because j starts at max(topCount, i+1), two top-group players never share an
	    			// edge. In switch mode the base cost is 0 when both are above the switch and 1
	    			// when both are at or below it. A mixed pair costs max(2, playerCount/2), e.g.
	    			// 5 for 10 players, and only mixed pairs get a flip cost.
	    			if (switchIndex!=null) {
	    				long pBaseCost;
	    				if (i<switchIndex && j<switchIndex) pBaseCost=0;
	    				else if (i>=switchIndex && j>=switchIndex) pBaseCost=1;
	    				else pBaseCost=Math.max(2, playerCount/2);
	    				long pFlipCost=(pBaseCost<=1)? 0:  scoring.rangeFromAverage(i);
	    				long pSwapCost=scoring.rangeBetweenIndices(i, j);
	    				addEdge(i, j, pBaseCost, pFlipCost, pSwapCost);
	    			} else if (extraEntries==null)
	    				addEdge(i, j, ignoreBye? 1: (1+scoring.rangeBetweenIndices(i, j)));
	    			else
	    				addEdge(i, j, scoring.rangeBetweenIndices(i, j), 1);
	    		}
		
		//Create person-bye entries
		long firstCost=-scoring.rangeFromAverage(0);
		// Same test as b, kept separately because b is reused below as the first extra node index.
		int byeNode=(oddPlayers || (extraEntries!=null &&
					(extraEntries.length+playerCount)%2!=0))? 1: 0;
		// Players with hasSpecial never get a bye edge.
		if (byeNode==1) for (int i=0; i<playerCount; i++) if (!data.getPlayerAt(i).hasSpecial) {
	    	if (switchIndex!=null) {
	    		if (i<switchIndex)
	    			addEdge(i, playerCount, Math.max(2, playerCount/2),
	    					scoring.rangeFromAverage(i), scoring.rangeFromAverage(i));
	    		else addEdge(i, playerCount, 1, 0, scoring.rangeFromAverage(i));
	    	} else if (extraEntries==null) {
	    		addEdge(i, playerCount,
	    				ignoreBye? 1: -scoring.rangeFromAverage(i));
	    	} else {
			    addEdge(i, playerCount, firstCost, 0);
			}
	    }

		//Creat third-position entries
		if (switchIndex!=null && b==0)
			for (int i=0; i<data.getSlack(); i++) {
	    		// Every slack node links to every player, with the same above/below-switch costs
	    		// as bye edges.
	    		for (int j=0; j<switchIndex; j++)
	    			addEdge(j, playerCount+i, Math.max(2, playerCount/2),
	    					scoring.rangeFromAverage(j), scoring.rangeFromAverage(j));
	    		for (int j=switchIndex; j<playerCount; j++)
	    			addEdge(j, playerCount+i,
	    					1, 0, scoring.rangeFromAverage(j));
	    	}
		
	    //Create team entries
		if (extraEntries==null) return;
		poolSize=extraEntries.length;
	    // Extras start right after the bye node, matching the indices opened in the constructor.
	    b=playerCount+byeNode;
		for (int i=0; i<poolSize; i++) {
			PlayerInfo ent=extraEntries[i];
			for (int j=0; j<playerCount; j++)
			    if (PairingTable.isCompatible(data.getRank(j), ent.number))
			    	addEdge(j, b+i, firstCost, 0);
			// A bye can go to an extra player only if it lacks hasSpecial.
			if (byeNode==1 && !ent.hasSpecial)
	    	    addEdge(playerCount, b+i, 1, 1);
			for (int j=i+1; j<poolSize; j++)
			    if (PairingTable.isCompatible(ent.number, extraEntries[j].number))
			    	addEdge(b+i, b+j, 1, 1);
		}
	}
	
    }
    
    private class PairingMatcher {
	/**
	 * Symmetric compatibility matrix over real players only; bye, slack and extra nodes are
	 * absent.
	 */
	private BitSet[] compat=new BitSet[playerCount];
	private List<Integer> unpaired=null;
	private List<Integer> paired;
	
	PairingMatcher(boolean verifySelector) {
	    //Construct comparison matrix and lists of matchable/unmatchable players
	    compat=new BitSet[playerCount];
	    for (int i=0; i<playerCount; i++)
		compat[i]=new BitSet(playerCount);
	    for (int i=0; i<playerCount; i++) {
		for (int j=i+1; j<playerCount; j++) {
		    if (PairingTable.isCompatible(data.getRank(i), data.getRank(j))) {
		    	compat[i].set(j);
		    	compat[j].set(i);
		    }
		}
	    }
	    unpaired=new ArrayList();
	    paired=new ArrayList();
	    // Players compatible with no one go to unpaired, all others to paired.
	    for (int i=0; i<compat.length; i++)
		(compat[i].cardinality()==0? unpaired: paired).add(i);
	}

	private List<Pair> buildPairs() {
	    // f is the number of players left out; for example, 9 players with 4 pairs give f = 1.
	    // When that differs from the count of incompatible players, the work goes to pairsUpTo
	    // instead.
	    int f=playerCount-2*pairCount;
	    if (f>0 && (unpaired==null || unpaired.size()!=f)) return pairsUpTo(f);
	    List<Pair> plist=matchPairs(new ArrayList<Integer>(paired));
	    // matchPairs returns null for an empty list, so this also yields null when no player has a
	    // partner.
	    if (plist==null) return null;
	    if (unpaired!=null) {
		plist=new ArrayList<Pair>(plist);
		for (Integer i: unpaired)
			plist.add(new Pair(data.getRank(i)));
	    }
	    return plist;
	}
	
	private List<Pair> matchPairs(List<Integer> todo) {
	    assert todo.size()%2==0;
	    // Pairs are built only from forced choices: a player with exactly one remaining candidate
	    // is matched to it. The method fails when some player has no candidates or when no forced
	    // choice exists.
	    List<Pair> plist=(todo.size()<=0)? null: new ArrayList<Pair>();
	    BitSet[] candidates=buildSets(todo);
	
	    while (todo.size()>0) {
		boolean foundMate=false;
		for (int i: todo) {
		    int c=candidates[i].cardinality();
		    if (c==0) return null;
		    if (c==1) {
		    	foundMate=true;
		    	int j=candidates[i].nextSetBit(0);
		    	// Removal by boxed value, not by index; the break right after keeps the for-each
		    	// loop from continuing over the modified list.
		    	todo.remove(new Integer(i));
		    	todo.remove(new Integer(j));
		    	int k=candidates[j].nextSetBit(0);
		    	while (k>=0) {
		    		// Clears j from the candidate set of each of j's neighbours so it cannot be
		    		// chosen again.
		    		candidates[k].clear(j);
		    		k=candidates[j].nextSetBit(k+1);
		    	}
		    	plist.add(new Pair(data.getRank(Math.min(i, j)),
		    			data.getRank(Math.max(i, j))));
		    	break;
		    }
		}
		if (!foundMate) return null;
	    }
	    return plist;
	}
	
	private BitSet[] buildSets(List<Integer> todo) {
	    BitSet[] candidates=new BitSet[compat.length];
	    BitSet todoBits=new BitSet(compat.length);
	
	    for (Integer i: todo) {
		candidates[i]=(BitSet) compat[i].clone();
		todoBits.set(i);
	    }
	    if (candidates.length!=todo.size()) {
		//Quickly generate intersections w/ todo only
		for (Integer i: todo) candidates[i].and(todoBits);
	    }
	    for (int i=0; i<candidates.length; i++) if (candidates[i]!=null) {}
	
	    return candidates;
	}
	
	List<Pair> pairsUpTo(int f) {
		return null;
	}
	
	private void logState(boolean verifyMatch) {
		for (int i=0; i<compat.length; i++) if (!unpaired.contains(new Integer(i))) {}
		
		if (oddPlayers) {
		    BitSet openPlayers=new BitSet(playerCount);
		    for (int i=0; i<playerCount; i++) {
		    	if (!data.getPlayerAt(i).hasSpecial) openPlayers.set(i);
		    }
		}
	}
    }
}
