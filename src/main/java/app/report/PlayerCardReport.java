package app.report;

import app.tournament.model.DateValue;
import app.tournament.model.EventInfo;
import app.tournament.model.Outcome;
import app.tournament.model.PairingEntry;
import app.tournament.model.Player;
import app.tournament.model.PlayerEntry;
import app.tournament.model.PlayerName;
import app.tournament.model.Role;
import app.tournament.model.Round;
import app.tournament.model.Title;
import app.tournament.model.TournamentData;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.TiebreakSorter;
import tournament.pairing.TournamentQueries;
import tournament.pairing.TournamentText;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;

/**
 * The Player Card Report
 */
public class PlayerCardReport extends Report {
	/**
	 * Not assigned anywhere in this class, so it stays null.
	 */
	private static Log log = null;

	/**
	 * Validate "constants"
	 */
	protected void validateCounts() {
		// Check assumptions
		assert this.numRounds == this.pointsColumn;
		assert this.numRounds == this.numColumns;
	}
	/**
	 * Ctor
	 * 
	 * @param data the tournament data to report
	 */
	public PlayerCardReport(TournamentData data) {
		super(data);
		// Must run before any line is built: playerLine and toString take ids 1..numPlayers as
		// ranks from this pass.
		TiebreakSorter.compute(data);	// sorts players in order
		// Checked after super() has copied the counts from the config.
		validateCounts();
	}

	/**
	 * Create the field value at the given column position (string)
	 * 
	 * @param iPos
	 * @param value
	 * @return
	 */
	private String fieldAt(int iPos, Object value) {
		// Column tags are zero-padded to three digits, e.g. 12 becomes "012".
		return this.formatColumn( String.format("%03d", iPos), value);
	}

	/**
	 * Format the field value preceded by its pos
	 * 
	 * @param pos	column header
	 * @param value the value to be formatted as string
	 * @return the "pos value" instance
	 */
	protected String formatColumn(String pos, Object value) {
		String sValue = (value != null) ? value.toString() : "";
		// A null value still yields a line holding only the tag, so the field stays present.
		return String.format("%3s %s" + TournamentText.lineSeparator, pos, sValue);
	}

	/**
	 * Compose the header lines
	 * 
	 * @return the header text
	 */
	protected String headerLine() {
		String sb = "";	// Initially empty
		
		PlayerEntry header = this.data.getHeader().getTournamentData();
		sb += this.fieldAt(12, header.getName());
		String place = header.getPlace();
		String federation = header.getFederation();
		// Without a federation, a place like "Rome, ITA" gives place "Rome" and federation "ITA";
		// the split is at the last comma.
		if (federation == null && place != null) {
			int imark = place.lastIndexOf(",");
			if (imark != -1) {	// Got federation
				federation = place.substring(imark+1).trim();
				place = place.substring(0, imark).trim();
			}
		}
		sb += this.fieldAt(22, place);
		sb += this.fieldAt(32, federation);
		sb += this.fieldAt(42, formatIsoDate(header.getStartingDate()));
		sb += this.fieldAt(52, formatIsoDate(header.getEndingDate()));
		sb += this.fieldAt(62, this.numPlayers);
		// get count of FIDE players
		int iFidePlayers = 0;
		for (Player eachPlayer : this.data.getPlayers().getPlayers()) {
			for (Player.PlayerEntry entry : eachPlayer.getRatings()) {
				// A player with several FIDE entries is still counted once because of the break
				// below.
				if (entry.getType() .equalsIgnoreCase("FIDE")) {	// count numFidePlayers
					iFidePlayers++;
					break;	// Player counts only one
				}
			}
		}
		sb += this.fieldAt(72, iFidePlayers);
		sb += this.fieldAt(82, 0);	// numExternalPlayers
		EventInfo eventInfo = header.getType();
		String eventDesc = null;
		if (eventInfo != null) {
			// A null type or pairing system is concatenated as the text "null".
			eventDesc = eventInfo.getType() + " " + eventInfo.getPairingSystem();
			String region = eventInfo.getExtraInfo();
			if (region != null) {
				eventDesc += " " + region;
			}
		}
		sb += this.fieldAt(92, eventDesc);	// descEvent
		String arbiter = header.getArbiter();
		List<PlayerEntry.EntryMember> arbiters = header.getArbiters();
		// With both set, only the arbiter list is written and the single arbiter is dropped.
		assert arbiter == null || arbiters == null || arbiters.size() == 0;	// Can't have both
		if (arbiters != null && arbiters.size() > 0) {
			for (PlayerEntry.EntryMember eachArbiter : arbiters) {
				String name = TournamentText.describe(eachArbiter.getIdentity());
				// Any role other than CHIEF goes to 112, so several deputies each write their own
				// 112 line.
				int iPos = eachArbiter.getRole().equals(Role.CHIEF) ? 102 : 112;
				sb += this.fieldAt(iPos, name);
			}
		} else {
			sb += this.fieldAt(102, arbiter);
		}
		sb += this.fieldAt(122, header.getMoveRate());

		// Eighty-seven spaces of padding come before the first round date.
		String roundDates = String.format("%87s", "");
		for (int iRound = 1; iRound <= this.numRounds; iRound++) {
			Round round = TournamentQueries.findRound(this.data, iRound);
			DateValue roundDate = (round != null) ? round.getDate() : null;
			// Each round takes ten characters: the date cut or padded to eight, then two spaces;
			// rounds with no date stay blank.
			roundDates += String.format("%8.8s  ", (roundDate != null) ? 
					formatDate(roundDate, "yy/MM/dd") : "");
		}
		sb += this.fieldAt(132, roundDates);
		return sb;
	}

	/**
	 * Returns the total, full score for the given player
	 * 
	 * @param iId 1..n ranked player from previous tiebreak pass
	 * @return the points scored by the player as acc. to rounds played
	 */
	protected float playerScore(int iId) {
		// Score is the cumulated total at pointsColumn; a pointsColumn of 0 gives 0.
		return (this.pointsColumn > 0) ? ScoreCalculator.getGame(iId, pointsColumn).getTotalWeight().floatValue() : 0;
	}
	/**
	 * Returns a dateValue as date
	 * 
	 * @param dateValue
	 * @param pattern the output date pattern
	 * @return the formatted date, or the raw text if it can't be parsed
	 */
	private String formatDate(DateValue dateValue, String pattern) {
		if (dateValue == null) {
			return "";	// null date
		}
		XMLGregorianCalendar xmlCD = dateValue.getDate();
		if (xmlCD == null) {
			String dateErroneous = dateValue.getInfoDate();
			try {
				SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
				GregorianCalendar c = new GregorianCalendar();
				// Only text shaped like "yyyy-MM-dd" is parsed; any failure returns the raw text,
				// or "" for null text.
				c.setTime(sdfSource.parse(dateErroneous));
				xmlCD = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			}catch (Exception e) {
				return dateErroneous;
			}
		}
		return new SimpleDateFormat(pattern).format(xmlCD.toGregorianCalendar().getTime());
	}
	/**
	 * Returns a dateValue as ISO date
	 * 
	 * @param dateValue
	 * @return e.g. "2017-09-15"
	 */
	private String formatIsoDate(DateValue dateValue) {
		return formatDate(dateValue, "yyyy-MM-dd");
	}

	/**
	 * Player info that identifies the given (past) player according to rank
	 * 
	 * @param id			the given player id
	 * 
	 * @return the player's line with the results of all rounds
	 */
	private String playerLine(int id) {
		try {
			Player player = TournamentQueries.findPlayerById(this.data, id);
			PlayerName name = player.getMainIdentity();
			// Fields below have fixed widths; fitWidth truncates overlong values rather than
			// shifting later columns.
			String s = "001 " + String.format("%4d ", player.getPairingID());
			Boolean isFemale = name.getFemaleSex();
			// Sex is blank when unknown, "w" for female, "m" otherwise.
			s += String.format("%1s", (isFemale == null) ? "" : isFemale ? "w" : "m");
			Player.PlayerEntry entry = TournamentText.findEntry(player, "FIDE");
			Title title = (entry == null) ? null : entry.getTitle();
			// Title code is upper-cased and padded to three characters.
			s += String.format("%3s ", (title == null) ? "" : title.getCode().toUpperCase());
			PlayerName nameNat = (entry == null) ? null : entry.getIdentity();
			name = (nameNat != null) ? nameNat : name;	// National name if any
			s += this.fitWidth(-33, TournamentText.describe(name));
			s += String.format("%4d ", (entry == null) ? 0 : entry.getValue());
			String sCountry = player.getCountry();
			s += this.fitWidth(-3, (sCountry == null) ? "" : sCountry);
			String sFideId = (entry == null) ? "" : entry.getId();
			s += this.fitWidth(11, (sFideId == null) ? "" : sFideId);	
			String birthday = this.formatDate(player.getBirthDay(), "yyyy/MM/dd");
			s += this.fitWidth(-10, birthday);
			float score = playerScore(id);
	
			// Locale.US keeps a dot as the decimal separator whatever the default locale.
			s += String.format(Locale.US, "%4.1f ", score);
			s += String.format("%4d  ", TiebreakSorter.rank(id));
			for (int iRound = 1; iRound <= this.numColumns; iRound++) {
				s += resultCell(id, iRound);
			}
			s += TournamentText.lineSeparator;
			return s;
	
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// The cause is printed, not chained; the thrown exception carries no message.
			throw new RuntimeException();
		}
	}

	/**
	 * Result cell of the given player in the given round
	 * 
	 * @param id		the player id
	 * @param iRound	the round column
	 * @return opponent, color and result
	 */
	protected String resultCell(int id, int iRound) {
		ScoreCalculator.GameSlot game = ScoreCalculator.getGame(id, iRound);
		Integer idOpponent = game.getOpponent();
		ScoreCalculator.GameResult gameResult = game.getResult();
		boolean isPaired = game.isPending();
		// The first character of the result code is dropped.
		String sResult = gameResult.getCode() .substring(1);	// Skip result leader
		// Paired slot with no opponent: a bye of some kind, written without color.
		if (isPaired && idOpponent == null) {	// Bye or ZponBye
			boolean isZpointBye = ScoreCalculator.GameResult.ZPB.equals(gameResult) &&
					this.numColumns == this.pointsColumn;	// Only if no unplayed rounds
			int iRound1 = iRound + 1;	// Skip this column
			// A zero-point bye is blanked only when every later column up to pointsColumn is also
			// a zero-point bye.
			while (isZpointBye && iRound1 <= this.pointsColumn) {	// Must be last Bye
				ScoreCalculator.GameSlot nextSlot = ScoreCalculator.getGame(id, iRound1);
				isZpointBye = ScoreCalculator.GameResult.ZPB.equals(nextSlot.getResult());
				iRound1++;
			}
			return String.format("%-10s", isZpointBye ? "" : "0000 - " + sResult);
		}
		Boolean isWhite = game.getWhite();
		String sColor;
		if (isWhite == null) {	// Paired but unplayed
			PairingEntry pairing = TournamentQueries.findPairing(this.data, iRound, game.getBoardNumber());
			assert pairing.getDnp().size() == 2;
			// Unplayed pairings take color from order: the first listed id is white.
			sColor = pairing.getDnp().get(0) == id ? "w" : "b";
		} else {
			sColor = isWhite ? "w" : "b";	// Played
		}
		Outcome outcome = game.getOutcome();
		String sOutcome = (outcome == null) ? sResult : ScoreCalculator.getResultCode(outcome);
		// A null outcome falls back to the result code minus its leading character.
		return String.format("%4d %1s %1s  ", idOpponent, sColor, sOutcome);
	}

	/**
	 * Text view
	 * 
	 * @return The header + player lines
	 */
	@Override
	public String toString() {
		String sb = headerLine();
		// Ids double as ranks after the sort in the constructor.
		for (int id = 1; id <= this.numPlayers; id++) {	// id = rank
			sb += playerLine(id);
		}
		return sb;
	}
}
