package app.report;

import app.tournament.model.PairingEntry;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;
import tournament.pairing.TournamentQueries;
import tournament.pairing.TournamentText;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * The Board-List (Pairings from the last reported round)
 * 
 * The Board List contains the following information:
 * i. Number of boards. This number is the number of pairings
 * plus one for the "bye", if any.
 * ii. For each board the pairing numbers of the two players.
 * The bye is indicated by an extra line with only one pairing number and
 * 0 for the pairing number of the opponent.
 */
public class BoardListReport extends Report {
	/**
	 * Not assigned anywhere in this class, so it stays null.
	 */
	private static Log log = null;

	public BoardListReport(TournamentData data) {
		super(data);
	}

	@Override
	public String toString() {
		// The last reported column is taken as the round to list.
		Round round = TournamentQueries.findRound(this.data, this.numColumns);
		StringBuilder sb = new StringBuilder();
		List<PairingEntry> pairings = round.getPairings().getPairings();
		
		Integer bye = round.getPab();
		
		// The first line is the board count, one extra when a bye exists.
		sb.append( pairings.size() + (bye == null ? 0 : 1)  + TournamentText.lineSeparator);
		for (PairingEntry entry : pairings) {
			int whiteId = entry.getWhite();
			int blackId = entry.getBlack();
			sb.append( whiteId + " " + blackId + TournamentText.lineSeparator);
		}
		if (bye != null) {
			// The bye is written as the player id followed by 0 for no opponent.
			sb.append(bye + " 0" + TournamentText.lineSeparator);
		}
		return sb.toString();
	}

}
