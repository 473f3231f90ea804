package app.report;

import app.tournament.model.TournamentData;
import app.tournament.xml.TournamentXml;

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
			return TournamentXml.toValidatedXml(this.data);
		} catch (Exception e) {
			// The raw data is dumped to stdout before the failure is rethrown.
			System.out.println(TournamentXml.toXml(this.data));
			throw new RuntimeException(e);
		}

	}

}
