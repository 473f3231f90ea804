package app.report;

import tournament.pairing.model.TournamentData;
import tournament.pairing.model.summary.TournamentSummary;

/**
 * Returns a high-level summary of player rankings 
 */
public class SummaryReport extends Report {
	
	public SummaryReport(TournamentData data) {
		super(data);
	}

	/**
	 * Produces a high-level view of the standings
	 */
	@Override
	public String toString() {
		try {
			return TournamentSummary.format(this.data);
		} catch (Exception e) {
			// The raw data is dumped to stdout before the failure is rethrown.
			System.out.println(TournamentSummary.dump(this.data));
			throw new RuntimeException(e);
		}

	}

}
