package app.report;

import app.tournament.model.ConfigValues;
import app.tournament.model.TournamentData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Root instance for Pairing Reports
 */
public abstract class Report {
	/** The content of reader */
	protected TournamentData data;
	
	/** This is a shortcut for the number of players */
	protected int numPlayers;
	
	/** This is a shortcut for the number of rounds */
	protected int numRounds;
	
	/**
	 * The round column whose cumulated score gives the player's points
	 */
	protected int pointsColumn;
	
	
	/**
	 * The number of round columns to report
	 */
	protected int numColumns;
	

	/**
	 * Format suitably for print-out 
	 */
	@Override
	public abstract String toString();
	
	/**
	 * Standard idiom to write text to file
	 * 
	 * @param lfile
	 * @param sText
	 * @throws IOException
	 */
	public static void writeFile(File lfile, String sText) throws IOException {
		// Uses the platform default encoding and overwrites any existing file.
		try (FileWriter fw = new FileWriter(lfile)) {
			fw.write(sText);
		}	// Flush and close, also when write throws
	}
	/**
	 * Standard print
	 * 
	 * @param lfile
	 * @throws IOException
	 */
	public void writeTo(File lfile) throws IOException {
		writeFile(lfile, this.toString());
	}
	/**
	 * Standard phase output
	 * 
	 * @param sPhasePrefix the name of the file to write
	 * @throws IOException
	 */
	public void logPhase(String sPhasePrefix) throws IOException {
		// The prefix is used as the whole file name, with no suffix added.
		writeTo(new File(sPhasePrefix));
	}
	
	/**
	 * Ctor
	 * 
	 * @param data the data structure to report
	 */
	protected Report(TournamentData data) {
		// With null data every count stays 0 and data stays null.
		if (data != null) {
			this.data = data;
			ConfigValues config = this.data.getHeader();
			this.numPlayers = config.getPlayersNumber();
			this.pointsColumn = config.getCompletedRounds();
			this.numRounds = config.getRoundsNumber();
			this.numColumns = config.getCurrentRound();
		}
	}
	/**
	 * Prepare a string to fill a fixed column
	 * 
	 * @param w width of field (if negative, left justified)
	 * @param s the string to format (null="")
	 * @return the string of given {length and leftmost value}
	 */
	protected String fitWidth(int w, String s) {
		// Width sign sets justification: -33 left-justifies in 33 columns, 11 right-justifies.
		int w1 = Math.abs(w);
		if (s == null) {
			s = "";
		} else if (s.length() > Math.abs(w)) {
			s = s.substring(0, w1);
		}
		// A trailing space always follows, so each field takes |w| + 1 characters.
		return String.format("%" + w + "s ", s);
	}
}
