/*
 * Decides which player of a pair goes first in the returned Pair by comparing their preference
 * levels, then their colour histories, then seed parity. The constructor fixes the parity
 * direction once: from a stored flag, else from round 1 board 1, else from character sums of the
 * header's name and place, and writes the result back into the colour record. It also keeps those
 * excluded players whose every counted round has result ZPB, HPB or FPB, so parity can be worked
 * out as if they were absent.
 */
package app.pairing;

import tournament.pairing.ScoreCalculator;
import tournament.pairing.TournamentQueries;
import tournament.pairing.TournamentText;
import app.tournament.model.ColourRecord;
import app.tournament.model.PairingEntry;
import app.tournament.model.PlayerEntry;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;
import app.pairing.ColourRules.ColourPreference;
import app.pairing.Pairing.Pair;
import app.pairing.PairingTable.PlayerInfo;
import app.pairing.PairingTable.RankComparator;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Class which chooses a player to receive preferential colour treatment.
 */
public class PairPriority {

	private static Log log = null;

	private boolean colourFirst;
	private boolean hasColourPref;

	private SortedSet<Integer> excluded;

	/**
	 * Returns null rather than an empty set when no candidate qualifies; the values are player
	 * numbers when hasColourPref is set and seeds otherwise, the same numbering choosePreferred
	 * uses.
	 */
	private SortedSet<Integer> selectCandidates(List<Integer> excluded) {
		SortedSet<Integer> result = new TreeSet<Integer>();
		for (Integer candidate : excluded) {
			int index = candidate;
			boolean rejected = false;
			for (int round = 1; !rejected && round <= ScoreCalculator.getCountedRounds(); round++) {
				ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(index, round);
				switch (slot.getResult()) {
				case ZPB:
				case HPB:
				case FPB:
					break;
				default:
					rejected = true;
				}
			}
			if (!rejected) {
				result.add(hasColourPref ? index : ScoreCalculator.getSeed(index));
			}
		}
		return result.size() > 0 ? result : null;
	}

	/** Initialize the colour preference mapping */
	PairPriority(TournamentData tournament, List<Integer> excluded) {
		// Anything but an explicit FALSE, null included, counts as true.
		hasColourPref = !Boolean.FALSE.equals(tournament.getHeader().getConfiguration().getPairingIDs());
		ColourRecord colours = TournamentQueries.getOrCreateRounds(tournament);
		Boolean colourFirst = colours.getWhiteToOddsAtStart();
		if (colourFirst == null) {
			Round refRound = TournamentQueries.findRound(tournament, 1);
			if (refRound != null) {
				PairingEntry firstBoard = TournamentQueries.findRoundPairing(refRound, 1);
				if (firstBoard != null) {
					Integer[] key = TournamentText.getPairingKey(firstBoard);
					int firstNo, secondNo;
					if (key != null) {
						firstNo = key[0]; secondNo = key[1];
					}
					else {
						firstNo = firstBoard.getWhite(); secondNo = firstBoard.getBlack();
					}
					if (!hasColourPref) {
						firstNo = ScoreCalculator.getSeed(firstNo); secondNo = ScoreCalculator.getSeed(secondNo);
					}
					// e.g. board 1 listed as 3 against 8 gives true.
					colourFirst = (firstNo < secondNo);
					colours.setWhiteToOddsAtStart(colourFirst);
				}
			}
		}
		// Reached when there is no round 1 or no board 1; the sum of character codes of name plus
		// place decides, an odd sum giving true.
		if (colourFirst == null) {
			PlayerEntry tiebreak = tournament.getHeader().getTournamentData();
			String tiebreakId = "null";
			if (tiebreak != null) {
				String name = tiebreak.getName(), surname = tiebreak.getPlace();
				tiebreakId = (name != null ? name : "null") + (surname != null ? surname : "null");
			}
			char[] tiebreakChars = tiebreakId.toCharArray();
			int tiebreakValue = 0;
			for (int index = 0; index < tiebreakChars.length; index++) {
				tiebreakValue += tiebreakChars[index];
			}
			colourFirst = tiebreakValue % 2 == 1;
			colours.setWhiteToOddsAtStart(colourFirst);
		}
		this.colourFirst = colourFirst;
		this.excluded = excluded == null ? null : selectCandidates(excluded);
	}

	/**
	 * Choose which of a pair of players should receive preferential colour 
	 * treatment.
	 */
	Pair choosePreferred(Pair pair) {
		PlayerInfo playerX = PairingTable.getPlayer(pair.getPlayer());
		PlayerInfo playerY = PairingTable.getPlayer(pair.getOpponent());
		// Callers must pass the pair with the higher-ranked player as getPlayer.
		assert new RankComparator().compare(playerX, playerY) == -1;
		ColourPreference x = playerX.colourPreference, y = playerY.colourPreference;
		boolean reversePair = false;
		// Different levels: the one earlier in enum order, nearer the white end, is put first.
		if (!x.equals(y)) {
			reversePair = y.ordinal() < x.ordinal();
		}
		else if (!x.equals(ColourPreference.None)) {
			// Same non-None level: walk both histories back from the latest colour; at the first
			// difference the player who had B there goes first.
			int xLen = playerX.colors.length(), yLen = playerY.colors.length(), chkLen = Math.min(xLen, yLen);
			int preceding = 1;
			for (; preceding <= chkLen; preceding++) {
				char cx = playerX.colors.charAt(xLen - preceding);
				char cy = playerY.colors.charAt(yLen - preceding);
				if (cx != cy) {
					reversePair = cy == 'B';
					break;
				}
			}
			// Identical tails over the shorter length: a black level puts the opponent first.
			if (preceding > chkLen) {
				reversePair = ColourRules.isBlack(x);
			}
		}
		else {
			// Both None: seed parity, after subtracting the retained excluded seeds below it, XOR
			// colourFirst; e.g. seed 5 with {2,3} retained becomes 3, odd, so with colourFirst
			// true the pair is kept as given.
			Integer seedX = hasColourPref ? playerX.number : ScoreCalculator.getSeed(playerX.number);
			if (excluded != null) {
				seedX -= excluded.headSet(seedX).size();
			}
			reversePair = (seedX % 2 == 1) ^ colourFirst;
		}
		Pair chosen = reversePair ? new Pair(playerY.number, playerX.number) : pair;
		return chosen;
	}
}
