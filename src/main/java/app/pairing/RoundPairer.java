package app.pairing;

import app.pairing.OptionLoader.Option;
import app.pairing.PairingEngine.PairingResult;
import app.pairing.PairingTable.PlayerGroup;
import app.pairing.PairingTable.PlayerInfo;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.TournamentQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * This utility class handles the Swiss System pairing for a single round.
 */
public class RoundPairer
{
	private static Log log = null;

	private static Map<Float,Integer> s_scores;
	private static SortedSet<Float> s_sortedScores;
	private static SortedSet<PlayerInfo> s_sortedPlayers;
	private static List<Integer> s_orderedPlayerIds;
	private static float s_score;
	private static int s_offset;


	/**
	 * Returns id's of players, but not those excluded in the given list.
	 *
	 * @param exclude	id's of players to be left out, or null
	 */
	static PlayerGroup complementOf(List<Integer> exclude)
	{
		// The upper bound is the player count, so ids run 1..getPlayerCount()
		// inclusive; a null exclude list keeps every id in that range.
		int playerCount = ScoreCalculator.getPlayerCount();
		List<Integer> list = new ArrayList<>();

		for (int id=1; id<=playerCount; id++)
		{
			if (exclude==null || !exclude.contains(id))
			{
				list.add(id);
			}
		}

		return new PlayerGroup(list);
	}


	private static void prepareRound(List<Integer> exclude)
	{
		PlayerGroup pg = complementOf(exclude);
		PlayerInfo[] pis = pg.getPlayerArray();


		// Count the players in each score group

		s_scores = new HashMap<>();

		for (int i=0; i<pis.length; i++)
		{
			float score = pis[i].score;
			Integer count = s_scores.get(score);
			s_scores.put(score, count==null ? 1 : count + 1);
		}

		// TreeSet orders the distinct scores ascending, so headSet(score).last() is the next lower
		// score group.
		s_sortedScores = new TreeSet<>(s_scores.keySet());

		s_sortedPlayers = pg.getSortedPlayers();
		s_orderedPlayerIds = pg.getIds();

		// Starts at the first sorted player's score with offset 0; currentGroup() relies on
		// s_orderedPlayerIds listing players in the same order as s_sortedPlayers so that each score
		// group is a contiguous slice.
		s_score = s_sortedPlayers.first().score;
		s_offset = 0;
	}


	static void advanceToLowerScore()
	{
		// Skips past the current group before moving down, so after the move the offset points at
		// the first id of the new group. Example: groups of sizes 4 and 3 give offset 4 for the
		// second group.
		s_offset += s_scores.get(s_score);
		s_score = nextLowerScore();
	}


	static boolean hasLowerScore()
	{
		return null != nextLowerScore();
	}


	static Float nextLowerScore()
	{
		// headSet excludes s_score itself, so only strictly lower scores remain; an empty set
		// means the current group is the lowest.
		SortedSet<Float> s = s_sortedScores.headSet(s_score);

		if (s==null || s.size()==0)
		  return null;

		Float nextScore = s.last();  // next lower score group
		return nextScore;
	}


	static boolean hasNextGroup()
	{
		// Return whether another score group follows the next one

		Float next = nextLowerScore();
		if (next == null)
		  return false;

		SortedSet<Float> next2 = s_sortedScores.headSet(next);
		return (next2 != null && next2.size()>0);  // true if a lower score group exists
	}


	static List<Integer> currentGroup()
	{
		int n = s_scores.get(s_score);
		return s_orderedPlayerIds.subList(s_offset, s_offset + n);
	}


	static List<Integer> nextGroup()
	{
		Float next = nextLowerScore();
		if (next == null)
		  return null;

		// The next group begins right after the current one: ids [offset+n, offset+n+m).
		int n = s_scores.get(s_score);
		int m = s_scores.get(next);
		return s_orderedPlayerIds.subList(s_offset + n, s_offset + n + m);
	}


	static PlayerInfo[] lowerPlayers()
	{
		PlayerInfo pi = PairingTable.getPlayer(nextGroup().get(0));
		// tailSet includes the first player of the next group and everyone sorted after them.
		SortedSet<PlayerInfo> sps = s_sortedPlayers.tailSet(pi);
		return sps.toArray(new PlayerInfo[0]);
	}


	static List<Integer> remainingIndices()
	{
		// Everything after the current score group, up to the end of the ordered ids.
		return s_orderedPlayerIds.subList(s_offset + s_scores.get(s_score), s_orderedPlayerIds.size());
	}


	private static List<Integer> collectExclusions(TournamentData td)
	{
		// Build the exclusion list from the player lists of the current round

		int tRd = td.getHeader().getCompletedRounds();
		int roundNumber = td.getHeader().getCurrentRound();
		// When the current round is already completed, a fresh round is being started and nobody
		// is excluded; null tells callers to pair the following round number.
		if (tRd == roundNumber)
		  return null;

		List<Integer> exclude = new ArrayList<>();
		Round round = TournamentQueries.getOrCreateRound(td, roundNumber);

		exclude.addAll(round.getByePlayers());
		exclude.addAll(round.getPairedPlayers());
		exclude.addAll(round.getZpb());

		return exclude;
	}


	static int playerCount()
	{
		return s_sortedPlayers.size();
	}


	public static Pairing pair(final TournamentData td)
	{
		List<Integer> exclude = collectExclusions(td);
		return pairWith(td, exclude);
	}


	/**
	 * Generate pairs for the players not in the exclude list.
	 *
	 * @param exclude  numbers of the players to leave out, or null
	 */
	private static Pairing pairWith(final TournamentData td, List<Integer> exclude)
	{
		PairingTable.initialize(td);

		int roundNo = td.getHeader().getCurrentRound();
		// A null exclude list means the current round is finished, so the pairing is for the next
		// round.
		if (exclude==null)
		  roundNo++;

		prepareRound(exclude);

		Pairing result = new Pairing();
		try
		{
			// Check that the current score group can be paired at all
			if (ParityBound.evaluateParity(currentGroup()) == null)
			{
				throw new Exception("Pairing impossible under the current rules - intervene manually");
			}

			Pairing intermediate = new Pairing();
			PairingResult pairingResult = null;

			while (true)
			{
				logPhase("=");
				// A completed result is fed back into the engine once more; the loop ends after
				// that extra pass, or when no lower score group remains to fall back on.
				boolean resume = (pairingResult!=null && pairingResult.complete);
				PairingEngine pe = new PairingEngine(pairingResult);
				pairingResult = pe.doPairing();
				intermediate.addPairs(pairingResult.pairs.toPairArray());
				if (resume || (!pairingResult.complete && !hasLowerScore()))
				{
					break;
				}
				else if (!pairingResult.complete)
				{
					// An incomplete result moves down to the next lower score group before
					// retrying.
					advanceToLowerScore();
				}
			}

			// With an odd number of players exactly one must receive a bye.
			if (playerCount()%2==1)
			{
				Integer[] byes = pairingResult.pairs.getByesArray();
				assert byes.length==1;
				intermediate.addBye(byes[0]);
			}

			logPhase("*");

			// Choose the preferred colour allocation for each pair

			PairPriority pp = new PairPriority(td, exclude);
			Pairing.Pair[] ps = Pairing.sortedPairs(intermediate.getPairs());

			for (Pairing.Pair pair : ps)
			{
				Pairing.Pair p2 = pp.choosePreferred(pair);
				result.addPair(p2);
			}

			result.addByes(intermediate.getByes());
		}
		catch (Exception e)
		{
			// Failures are printed and passed on, so no empty or partial Pairing is returned.
			e.printStackTrace(System.out);
			throw new RuntimeException(e);
		}
		return result;
	}


	public static void pairAndStore(final TournamentData td)
	{
		List<Integer> exclude = collectExclusions(td);

		if (Boolean.TRUE.equals(OptionLoader.getOption(Option.BakuAccelerationMethod)))
		{
			new PairingSetup().prepareRound(td, exclude);
		}

		Pairing pairing = pairWith(td, exclude);

		int roundNumber = td.getHeader().getCurrentRound();

		// If we are at the start of a new round, increment the current-round counter before proceeding
		if (exclude==null)
		{
			// Matches the roundNo++ in pairWith: the counter is stored only after pairing
			// succeeded in producing a result.
			roundNumber++;
			td.getHeader().setCurrentRound(roundNumber);
		}

		Round round = TournamentQueries.getOrCreateRound(td, roundNumber);
		PairingList plist = new PairingList();
		round.setPairings(plist);
		int boardNumber = 0;

		// Number the boards consecutively in pair order

		for (Pairing.Pair pair : pairing.getPairs())
		{
			Integer p1 = pair.getPlayer();
			Integer p2 = pair.getOpponent();

			PairingEntry pe = new PairingEntry();
			// Boards are numbered from 1 in the order the pairs were produced.
			pe.setBoardNumber(++boardNumber);
			pe.setWhite(p1);
			pe.setBlack(p2);
			plist.getPairings().add(pe);
		}

		List<Integer> byes = pairing.getByes();

		if (byes.size()!=0)
		{
			assert byes.size()==1;
			round.setPab(byes.get(0));
		}

		// Clears cached scores so later calls see the new round's pairings.
		ScoreCalculator.reset();
	}


	public static String pairToString(TournamentData td)
	{
		PairingTable.initialize(td);
		// Only the players who sit out the current round are left out: after pairAndStore every
		// paired player, and the PAB, is in that round and keeps its row.
		List<Integer> exclude = null;
		if (td.getHeader().getCompletedRounds() != td.getHeader().getCurrentRound())
		{
			Round round = TournamentQueries.getOrCreateRound(td, td.getHeader().getCurrentRound());
			exclude = new ArrayList<>(round.getZpb());
			exclude.addAll(round.getHpb());
			exclude.addAll(round.getFpb());
		}
		PlayerGroup pg = complementOf(exclude);
		SortedSet<PlayerInfo> sps = pg.getSortedPlayers();
		return StandingsTable.format(td, sps);
	}


	/**
	 * Logging hook for the pairing phases; does nothing.
	 */
	static void logPhase(String s)
	{
	}
}
