/*
 * Base for readers that fill one TournamentData model from an input stream: subclasses implement
 * read, and the file overloads open and close the stream and supply an event name. After reading,
 * finishModel fills in the starting colour setting from round 1 when none is recorded, then
 * returns the model. Shared helpers cut fixed-column cells into text, integers and normalised
 * dates, look up players and pairings through TournamentQueries, and copy score values into the
 * header configuration.
 */
package app.report.io;

import app.lookup.EnumIndex;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.TournamentQueries;
import app.tournament.model.ColourRecord;
import app.tournament.model.DateValue;
import app.tournament.model.Title;
import app.tournament.model.MeasurementSet;
import app.tournament.model.PairingEntry;
import app.tournament.model.Player;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;

public abstract class RecordReader {
    private static Log log = null;

    /**
     * finishModel returns this same instance rather than a copy.
     */
    protected TournamentData model = new TournamentData();
    protected EnumIndex<Title> titles = new EnumIndex<Title>(Title.values());
    
	public void readFile(File inputFile, String eventName) throws FileNotFoundException, IOException, TrfFormatException {
		// Try-with-resources closes the stream even when read throws.
		try (InputStream in = new FileInputStream(inputFile)) {
			read(in, eventName);
		}
	}

	public abstract void read(InputStream inputStream, String eventName) throws IOException, TrfFormatException;

	// event name: file name without extension, blanks and dots replaced by '_'
	public void readFile(File inputFile) throws FileNotFoundException, IOException, TrfFormatException {
		String inputPath = inputFile.getName();
		// For "my event.v2.trf" the name becomes "my_event_v2"; with no dot the file name is
		// passed unchanged, blanks included.
		int dotPos = inputPath.lastIndexOf('.');
		readFile(inputFile, (dotPos >= 0 ? inputPath.substring(0, dotPos).replaceAll("[ \\.]", "_") : inputPath));
	}
	
	public TournamentData finishModel() {
		//
		// estimate color, if no whites and blacks present
		//
		ColourRecord colours = model.getRounds();
		// Runs only when rounds data exists and no starting colour is set, so an existing value is
		// never overwritten.
		if((colours != null) && (colours.getWhiteToOddsAtStart() == null)) {
			int board = 1;
			PairingEntry pairing = null;
			// Only odd boards of round 1 are tried (1, 3, 5, ...) up to half the round count,
			// because the index is advanced twice per pass.
			while((pairing == null) && (board <= model.getHeader().getRoundsNumber()/2)) {
				pairing = findPairing(1, board++);
				board++;
			}
			if(pairing != null) {
				boolean player1White;
				if(pairing.getWhite() != null) {
					// True when the lower id holds white. Without a recorded white, the unplayed
					// game's colours are compared, and failing those the first two entries of the
					// unplayed list, which must then hold at least two entries.
					player1White = pairing.getWhite() < pairing.getBlack();
				}
				else if(pairing.getDnpHadWhite() != null) {
					player1White = pairing.getDnpHadWhite() < pairing.getDnpHadBlack();
				}
				else {
					List<Integer> opponentIds = pairing.getDnp();
					player1White = opponentIds.get(0) < opponentIds.get(1);
				}
				// board is already two past the board found, so its parity matches that board;
				// a colour found on an even board is flipped.
				colours.setWhiteToOddsAtStart(player1White ^ (board % 2 != 1));
			}
		}
		return model;
	}

	/**
	 * These helpers run TournamentQueries against this reader's model, so they see whatever read
	 * has added so far.
	 */
	final Round getRound(int round) { return TournamentQueries.getOrCreateRound(model, round); }
	final PairingEntry findPairing(int round, int board) { return TournamentQueries.findPairing(model, round, board); }
	final PairingEntry findPairingEither(int round, int player, int opponent) {
		return TournamentQueries.findPairingEither(model, round, player, opponent);
	}
	final Player findPlayerById(int playerId) {
		return TournamentQueries.findPlayerById(model, playerId);
	}
	final Player findPlayerByNumber(int number) {
		return TournamentQueries.findPlayerByNumber(model, number);
	}
	// null if the cell holds no integer
	final Integer parseInteger(String cell, int fromIndex, int iB){
		try {
			// The end index is clamped to the cell length; a start past the end, a blank or
			// non-numeric slice, or a null cell all end in the catch.
			return Integer.valueOf(cell.substring(fromIndex, Math.min(iB, cell.length())).trim());
		}
		catch(Exception e) {
			return null;
		}
	}
	final String parseText(String rawLine, int iA, int iB) {
		// A start past the line gives an empty string, so short lines with missing trailing
		// columns read as blank.
		return ((iA >= rawLine.length()) ? "" : rawLine.substring(iA, Math.min(iB, rawLine.length())).trim());
	}
	/**
	 * Turns a format into a regex of fixed digit counts: "dd.MM.yyyy" with '.' gives
	 * \d{2}\Q.\E\d{2}\Q.\E\d{4}; a format without the separator yields null.
	 */
	final private static String buildDigitPattern(String candidate, char dotChar) {
		int ndot, lastdot;
		String partialExpression = "";
		lastdot = 0;
		ndot = candidate.indexOf(dotChar, lastdot);
		while(ndot != -1) {
			partialExpression += ("\\d{" + (ndot - lastdot) + "}\\Q" + dotChar + "\\E");
			lastdot = ndot+1;
			ndot = candidate.indexOf(dotChar, lastdot);
		}
		if(partialExpression.equals("")) {
			return null;
		}
		else {
			partialExpression += ("\\d{" + (candidate.length() - lastdot) + "}");
		}
		return partialExpression;
	}
	final static DateValue parseDate(String candidate) {

		candidate = candidate.trim();
		if(candidate.equals("")) { return null; }
		String logHeading = "[getDate]: ";
		String format = null;
		SimpleDateFormat sdf;
		// Order decides ambiguous input: the four-digit-year form comes first, and day-first
		// before month-first, so a value whose first two fields are both 12 or less is read as day
		// then month.
		String[] master = {"yyyy_MM_dd", "dd_MM_yyyy", "MM_dd_yyyy", "yy_MM_dd", "dd_MM_yy", "MM_dd_yy"};
		char[] possibleDots = {'-','/','.'};
		int l, ml, i, dots;
		ml = master.length;
		dots = possibleDots.length;
		DateValue result = new DateValue();
		// Spaces are removed only for matching; the fallback keeps the trimmed original with its
		// spaces.
		String compactCandidate = candidate.replaceAll(" ", "");
		for(i = 0; i < ml; i++) {
			for(l = 0; l < dots; l++) {
				format = master[i].replaceAll("_", "" + possibleDots[l]);
				try {
					// The digit pattern rejects wrong field widths before parsing; a null pattern
					// would throw and be skipped by the catch.
					if(!Pattern.matches(buildDigitPattern(format, possibleDots[l]), compactCandidate)) { continue; }
					sdf = new SimpleDateFormat(format);
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(sdf.parse(compactCandidate));
					XMLGregorianCalendar x = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
					String refinedDate = String.format("%04d-%02d-%02d", x.getYear(), x.getMonth(), x.getDay());
					// Only a round trip that reproduces the input exactly is normalised to
					// yyyy-MM-dd; lenient parses that shift the date go on to the next format.
					if(sdf.format(x.toGregorianCalendar().getTime()).equals(compactCandidate)) {	
						result.setInfoDate(refinedDate); // normalising by addition of leading zeros
					}
					else {	
						continue;
					}
					return result;
				}
				catch(Exception e) {
					continue;
				}
			}
		}
		// can't parse: use the trimmed original string
		result.setInfoDate(candidate);
		return result;
	}
	final void fillDimensions(ScoreSolver collector) {
		// Needs a header with a configuration; WW, WD and WL fill the plain win, draw and loss
		// settings, and the black, forfeit and bye results fill their own settings.
		MeasurementSet target = model.getHeader().getConfiguration();
		target.setPointsForBlackDraw(collector.getValue(GameResult.BD));
		target.setPointsForBlackLoss(collector.getValue(GameResult.BL));
		target.setPointsForBlackWin(collector.getValue(GameResult.BW));
		target.setPointsForDraw(collector.getValue(GameResult.WD));
		target.setPointsForForfeitLoss(collector.getValue(GameResult.FL));
		target.setPointsForForfeitWin(collector.getValue(GameResult.FW));
		target.setPointsForFullPointBye(collector.getValue(GameResult.FPB));
		target.setPointsForHalfPointBye(collector.getValue(GameResult.HPB));
		target.setPointsForLoss(collector.getValue(GameResult.WL));
		target.setPointsForPairingAllocatedBye(collector.getValue(GameResult.PAB));
		target.setPointsForWin(collector.getValue(GameResult.WW));
		target.setPointsForZeroPointBye(collector.getValue(GameResult.ZPB));
	}
}
