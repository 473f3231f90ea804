/*
 * Drives one pairing run over a PairingState, either building a pairing from scratch or finishing
 * one carried over in a PairingResult. The constructor prepares the state and its search table.
 * doPairing then takes an existing pairing or asks a PairingController for one, may keep searching
 * through PairHistory for a better bye outcome, and checks the byes with ParityBound. When that
 * check fails, the state is reset and a second controller produces the final pairing, which is
 * marked complete. A completed result passed back in makes doPairing use PairingSearch directly
 * instead.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

public class PairingEngine
{
	private static Log log = null;
	
	private PairingState table;
	private SearchTable pairing;

    private int playerCount;
	private boolean resumed = false;

	/**
	 * A null resumeAt starts with no byes and a new state; otherwise the byes, the state and the
	 * completion flag are taken from it.
	 */
	PairingEngine(PairingResult resumeAt)
	{
		List<Integer> byePlayers;
		
		if(resumeAt == null)
		{
			byePlayers = null;
			
			this.table = null;
			this.pairing = null;
		}
		else
		{
			byePlayers = resumeAt.pairs.getByes();
			
			this.table = resumeAt.table;
			this.pairing = (table == null) ? null : table.getTable(true, true);
			
			resumed = resumeAt.complete;
		}
		
		if(this.table == null)
		{
			this.table = new PairingState(byePlayers, resumed);
		}
		
		playerCount = table.size();
		
		// An odd player count seals the table only when resuming or when no lower score group exists.
		if(resumed || !RoundPairer.hasLowerScore())
		{
			final boolean sealTable = (playerCount % 2) == 1;
			this.table.setSealed(sealTable);
		}
		
		pairing = table.getTable(true, true);
		pairing.update(true);
	}

	PairingResult doPairing()
	{
		Pairing pairingResult = null;
		
		PairHistory bestMatch = null;
		
		// Further checking and searching are possible only on a fresh run with a lower score group
		// available.
		final boolean canResume = !resumed && RoundPairer.hasLowerScore();
		
		boolean pairingOk = true;
		
		PairingState table = null;
		
		PairingController generator = null;

		if(!resumed)
		{
			final ParityBound roundChecker = new ParityBound(this.table);
			
			boolean needNew = true;
			
			boolean forceAuto = false;
			
			while(true) // use existing pairing or generate a new one, retrying while a better match is sought
			{
				if(pairing.pairing != null)
				{
					pairingResult = pairing.pairing;
					forceAuto = bestMatch != null;
				}
				else
				{
					if(generator == null)
					{
						generator = new PairingController(this.table, pairing);
					}
					
					while(true)
					{
						// generate answers in three ways: TRUE gives a pairing, FALSE ends the
						// search and falls back to bestMatch's snapshot, and null asks for another
						// call with needNew false.
						final Boolean rv = generator.generate(needNew, false);
						
						if(Boolean.TRUE.equals(rv))
						{
							pairingResult = generator.getPairing();
							
							final List<Integer> byes = new ArrayList<Integer>(pairingResult.getByes());
							final int byeCount = byes.size();
							
							// Byes listed in pairing.playerIds are ignored here. Scanning players
							// from bottom to top, forceAuto becomes true when any non-bye player
							// shares a score with one of the remaining bye players, e.g. a bye
							// player on 2.0 and a paired player on 2.0.
							if(byeCount > 0)
							{
								final List<Integer> onlyAutoByes = pairing.playerIds;
								if(onlyAutoByes != null)
								{
									byes.removeAll(onlyAutoByes);
								}
								else
								{
									new ArrayList<Integer>();
								}
								
								if(byes.size() > 0)
								{
									final Set<Float> byeScores = new HashSet<Float>();
									for(final Integer byeId : byes)
									{
										final PairingTable.PlayerInfo byePlayer = PairingTable.getPlayer(byeId);
										byeScores.add(byePlayer.score);
									}
			
									for(int idx = playerCount - 1; (idx >= 0) && !forceAuto; idx--) // bottom to top
									{
										final PairingTable.PlayerInfo info = this.table.getPlayerArray()[idx];
										
										forceAuto = !pairingResult.getByes().contains(info.number) && byeScores.contains(info.score);
									}
								}
							}
			
							break;
						}
						else if(Boolean.FALSE.equals(rv))
						{
							// FALSE can only arrive after an earlier pass has set bestMatch.
							assert bestMatch != null;
							
							pairingResult = bestMatch.getSnapshot();
							forceAuto = false;
							break;
						}
						else
						{
							needNew = false;
						}
					}
				}
				
				pairingResult.check(true);
				
				if(forceAuto && canResume)
				{
					RoundPairer.logPhase("-");
					
					// When the byes pass roundChecker's bound, the searcher's state is kept for
					// the result. Otherwise the first failing pairing seeds bestMatch, and later
					// ones are offered to it through tryAccept.
					if(roundChecker.isWithinBound(pairingResult.getByes(), pairing))
					{
						table = roundChecker.getSearcher();
					}
					else
					{
						PairingState t = roundChecker.getSearcher();
						
						SearchTable g = t.getTable(false, false);
						
						boolean stopSearching = false;
						
						if(bestMatch == null)
						{
							table = roundChecker.getSearcher();
							
							String sChk = null;
							
							if(!needNew)
							{
								final int bye = Math.max(table.getSlack(), roundChecker.computeBound());
								final int excess = table.size() - g.pairCount * 2;
								sChk = bye + " " + excess;
							}
							
							bestMatch = new PairHistory(pairingResult.getByes(), this.table.getPlayerArray(), sChk);
							generator.setForced(bestMatch);
							
							bestMatch.remember(pairingResult, g);
						}
						else
						{
							stopSearching = !needNew && (generator.getSlack() > 1);
							
							if(bestMatch.tryAccept(pairingResult, g))
							{
								table = roundChecker.getSearcher();
							}
						}
						
						String chk = bestMatch.describe();
						
						// The search restarts from the top of the outer loop while
						// bestMatch.describe() is non-null and stopSearching is unset; otherwise
						// bestMatch's snapshot replaces the current result.
						if(!stopSearching && (chk != null))
						{
							continue;
						}
						
						pairingResult = bestMatch.getSnapshot();
						pairingResult.check(true);
					}
				}
				
				if(canResume)
				{
					RoundPairer.logPhase("-");
					// pairingOk becomes false only if this parity check fails; with canResume
					// false it stays true.
					pairingOk = ParityBound.evaluateParity(pairingResult.getByes());
				}
				
				break;
			}
		}
		else
		{
			final PairingSearch matching = new PairingSearch(this.table, true);

			final boolean tc = matching.doPairing();
			assert tc;
			
			pairingResult = matching.getPairs();
			
			pairingResult.check(true);
		}
		
		if(pairingOk)
		{
			PairingResult rv = new PairingResult();
			rv.pairs = pairingResult;
			rv.table = table;
			
			return rv;
		}
		
		this.table.reset();

		pairing = this.table.getTable(true, false); // derive a new table that accepts leftover byes
		
		if(pairing.pairing != null)
		{
			return wrapResult(pairing.pairing);
		}
		
		// This is the bye count implied by the table, e.g. 11 players and 5 pairs give 1. If it
		// differs from the current byes, slack and limit are reset and the controller chooses the
		// byes itself instead of keeping the current ones.
		final int maxByes = playerCount - 2 * pairing.pairCount;
		final boolean adjustByes = maxByes != pairingResult.getByes().size();
		
		if(adjustByes)
		{
			this.table.setSlack(maxByes);
			
			final int maxPlayers = Math.min(pairing.pairCount, this.table.getLimit());
			this.table.setLimit(maxPlayers);
		}

		final PairingController finalGen = new PairingController(this.table, pairing);
		finalGen.setPlayers(adjustByes ? null :	pairingResult.getByes());
		
		boolean fresh = true;
		
		while(true)
		{
			final Boolean rv = finalGen.generate(fresh, adjustByes);
			
			if(Boolean.TRUE.equals(rv))
			{
				pairingResult = finalGen.getPairing();
				break;
			}
			else if(Boolean.FALSE.equals(rv))
			{
				assert false;
			}
			else
			{
				fresh = false;
			}
		}
		
		return wrapResult(pairingResult);
	}
	
	/**
	 * Results built here are marked complete, so passing them back to the constructor takes the
	 * PairingSearch branch.
	 */
	private PairingResult wrapResult(Pairing p)
	{
		PairingResult rv = new PairingResult();
		rv.pairs = p;
		
		rv.pairs.check(true);
		
		rv.complete = true;
		
		return rv;
	}
	
	static class PairingResult
	{
		Pairing pairs;
		PairingState table;
		
		boolean complete = false;
	}
}
