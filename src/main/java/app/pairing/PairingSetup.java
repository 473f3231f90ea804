/*
 * Writes accelerated points for the next round into the tournament. After recomputing scores, and
 * only when scores are complete, there are at least 9 players and fewer than 5 rounds are counted,
 * it gives each non-excluded player numbered up to a cut-off 1 point, or 0.5 once three rounds are
 * counted.
 */
package app.pairing;

import tournament.pairing.ScoreCalculator;
import tournament.pairing.TournamentQueries;
import app.tournament.model.AcceleratedPoints;
import app.tournament.model.Round;
import app.tournament.model.RoundResult;
import app.tournament.model.TournamentData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Prepares a provisional next round for BAM calculation
 */
public class PairingSetup {

	private static Log log = null;

	void prepareRound(TournamentData tournament, List<Integer> excluded) {
		try {
			ScoreCalculator.computeScores(tournament);
			if (!ScoreCalculator.isComplete(false))
				return;
			if (tournament.getHeader().getPlayersNumber() < 9)
				return;
			int played = ScoreCalculator.getCountedRounds();
			if (played < 5) {
				int total = ScoreCalculator.getPlayerCount();
				List<Integer> exclusions = null;
				// With rounds counted, exclusions come from round 1's zpb, bye and fl lists;
				// otherwise from the caller's list, if any.
				if (played != 0) {
					exclusions = new ArrayList<Integer>();
					Round previous = TournamentQueries.findRound(tournament, 1);
					exclusions.addAll(previous.getZpb()); exclusions.addAll(previous.getByePlayers()); 
					exclusions.addAll(previous.getFl());
				}
				else if (excluded != null) {
					exclusions = new ArrayList<Integer>(excluded);
				}
				List<Integer> filtered = new ArrayList<Integer>();
				for (int index = 1; index <= total; index++) {
					if (exclusions == null || !exclusions.contains(index))
						filtered.add(index);
				}
				// The cut-off is the player at position 2*ceil(n/4) among the n non-excluded
				// numbers; e.g. n=18 gives 2*5=10, so hwMark is the 10th remaining number.
				int recordLength = (filtered.size() + 3) / 4, fillSize = 2 * recordLength;
				int hwMark = filtered.get(fillSize - 1);
				Round rnd = TournamentQueries.getOrCreateRound(tournament, played + 1);
				RoundResult result = new RoundResult();
				rnd.setAcceleration(result);
				float score = played < 3 ? 1 : 0.5f;
				Integer number = 1;
				while (number <= hwMark) {
					// This loop skips only the caller's list, not the round 1 exclusions.
					if (excluded == null || !excluded.contains(number)) {
						AcceleratedPoints entry = new AcceleratedPoints();
						entry.setPlayer(number);
						result.getAccelerated().add(entry);
						entry.setPoints(score);
					}
					number++;
				}
			}
		}
		finally {
		}
	}
}
