/*
 * Imports a tournament from a main text file and sibling files whose names add two letters to its
 * path. The main file holds a header line and one fixed-width line per player, with a
 * five-character cell per completed round. The required sibling gives the national rating and K on
 * the same line number, and two optional ones give the FIDE rating and an ID. readFile sets up the
 * header and empty rounds, then calls parsePlayer for each player. parsePlayer calls parseResult
 * for each round cell, which records byes, forfeits and pairings in the model's rounds and puts
 * scores in the shared score cache. readFile sorts that cache per round at the end.
 */
package app.report.io;

import app.lookup.TournamentLoader;
import tournament.pairing.TournamentText;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.ScoreCalculator.GameResult;
import app.tournament.model.ColorOutcome;
import app.tournament.model.ColourRecord;
import app.tournament.model.ConfigValues;
import app.tournament.model.MeasurementSet;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Player;
import app.tournament.model.PlayerEntry;
import app.tournament.model.PlayerList;
import app.tournament.model.PlayerName;
import app.tournament.model.Round;
import app.tournament.model.Title;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class DienaReader extends RecordReader {

	@SuppressWarnings("unused")
	private static Log log = null;
	
	/**
	 * Cleared by parsePlayer when a round cell has no result, so readFile reports one fewer
	 * completed round.
	 */
	boolean roundsComplete = true;
	
	/**
	 * Created in readFile before any player is parsed. parsePlayer stores each player's result per
	 * round in it, and readFile sorts each round's games after all players are read.
	 */
	private TrfParser.ScoreCache scoreCache;
	
	/**
	 * Keys are a colour letter plus a result digit, e.g. "B1" gives WD and "N0" gives BL. F and G
	 * share the forfeit codes, R0, R1 and R2 give ZPB, HPB and FPB, and A2 gives PAB.
	 */
	private Map<String, ScoreCalculator.GameResult> resultCodes = createResultMap();

	/**
	 * Always fails, because the sibling files are found from the main file's path, which a stream
	 * does not supply.
	 */
	@Override
	public void read(InputStream stream, String id) throws IOException, TrfFormatException {
		throw new TrfFormatException("Cannot use Diena-importer by stream");
	}

	/**
	 * Reads one line from every file per player, fills header, rounds and player list, and counts
	 * the last round as completed only if every cell in it has a result.
	 */
	@Override
	public void readFile(File file, String id) throws FileNotFoundException, IOException {
		BufferedReader cr = new BufferedReader(new FileReader(file));
		String fn = file.getAbsolutePath();
		int lf = fn.length();
		// The case of the path's last character sets the suffix case, e.g. "/t/a.trn" gives
		// "/t/a.trnel" while "/t/A.TRN" gives "/t/A.TRNEL". A digit counts as lower case since
		// toLowerCase leaves it unchanged.
		String x = fn.substring(lf - 1, lf);
		boolean small = x.toLowerCase().equals(x);
		String efile = fn + (small ? "el" : "EL");
		BufferedReader ds;
		// The rating file is required, so if it is absent the main reader is closed and the
		// exception rethrown. Any failure opening the FIDE or ID file below just leaves its reader
		// null.
		try {
			ds = new BufferedReader(new FileReader(efile));
		} catch (FileNotFoundException e) {
			cr.close();
			throw e;
		}
		String rfile = fn + (small ? "fi" : "FI");
		BufferedReader rs = null;
		try {
			rs = new BufferedReader(new FileReader(rfile));
		} catch (Exception e) {
			rs = null;
		}
		String sfile = fn + (small ? "id" : "ID");
		BufferedReader ss = null;
		try {
			ss = new BufferedReader(new FileReader(sfile));
		} catch (Exception e) {
			ss = null;
		}
		String line = cr.readLine();
		// Four comma-separated fields: quoted tournament name, number of rounds, completed rounds
		// and number of players. The name is stored without its first and last character.
		String[] p = line.split(",");
		assert p.length == 4;
		ConfigValues cv = new ConfigValues();
		model.setHeader(cv);
		PlayerEntry td = new PlayerEntry();
		model.getHeader().setTournamentData(td);
		td.setName(p[0].substring(1, p[0].length() - 1));
		if (id != null) td.setId(id);
		MeasurementSet m = TournamentLoader.load(id);// load measurements
		cv.setConfiguration(m);
		int completedRounds = Integer.valueOf(p[2]);
		int total = Integer.valueOf(p[3]);// total number of players
		// An odd player count is rejected only once rounds have been played.
		if (total % 2 == 1 && completedRounds != 0) {
			closeAll(cr, ds, rs, ss);
			throw new RuntimeException("Unforseen odd number of players");
		}
		cv.setPlayersNumber(total);
		cv.setRoundsNumber(Integer.valueOf(p[1]));
		cv.setCurrentRound(completedRounds);
		// Rounds must exist before players are parsed, since parseResult fetches them with getRound
		// and adds byes and pairings.
		if (completedRounds > 0) {
			ColourRecord cr0 = new ColourRecord();
			model.setRounds(cr0);
			for (int round = 1; round <= completedRounds; round++) {
				Round rp = new Round();
				rp.setRoundNumber(round);
				cr0.getRounds().add(rp);
				rp.setPairings(new PairingList());
			}
		}
		if (completedRounds != 0) {
			// skip one line per player
			for (int player = 0; player < total; player++) {
				cr.readLine();
			}
		}
		PlayerList pl = new PlayerList();
		model.setPlayers(pl);
		ScoreSolver ps = new ScoreSolver();
		ps.loadDefaults();
		this.scoreCache = new TrfParser.ScoreCache(ps);
		Set<Integer> dis = new HashSet<Integer>();
		// Players are numbered from 1 in file order, and line i of every sibling file belongs to
		// player i. A null from parsePlayer drops that entry without renumbering the rest, so IDs
		// can have gaps.
		for (int i = 1; i <= total; i++) {
			Player pla = parsePlayer(i, cr.readLine(), ds.readLine(), rs == null ? null : rs.readLine(), ss == null ? null : ss.readLine());
			if (pla != null) pl.getPlayers().add(pla);
			else dis.add(i);
		}
		// The count is lowered to the players kept, e.g. 20 lines with one bye entry give 19.
		if (dis.size() > 0) cv.setPlayersNumber(pl.getPlayers().size());
		for (int round = 1; round <= completedRounds; round++) {
			this.scoreCache.sortGames(getRound(round));
		}
		if (roundsComplete) model.getHeader().setCompletedRounds(completedRounds);
		else model.getHeader().setCompletedRounds(completedRounds - 1);
		closeAll(cr, ds, rs, ss);
	}

	private void closeAll(BufferedReader... readers) throws IOException {
		for (BufferedReader reader : readers) {
			if (reader != null) {
				reader.close();				
			}
		}
	}

	/**
	 * CM gives no title, MI and MF give IM and FM, and the codes listed below get an M appended,
	 * so WG becomes WGM. Any code Title.valueOf rejects yields null, which the caller stores as a
	 * category instead.
	 */
	Title parseTitle(String title) {
		if (title.equals("CM")) return null;
		else if (title.equals("MI")) return Title.IM;
		else if (title.equals("MF")) return Title.FM;
		else {
			String[] femaleWomanTitles = new String[]{"WG", "WI", "WF", "WC", "HG"};
			if (new HashSet<String>(Arrays.asList(femaleWomanTitles)).contains(title)) {
				title += "M";
			}
			try {
				return Title.valueOf(title);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	/**
	 * Returns null when the name block marks a bye or absence. Columns 1 to 25 hold the name, 26
	 * to 28 the country or region, and 29 to 30 the title code.
	 */
	Player parsePlayer(int index, String player, String lineE, String lineF, String lineS) {
		String dataBlock = player.substring(1, 26);
		if (dataBlock.toLowerCase().contains("(bye") || dataBlock.contains(".ASSENTE ")) return null;
		Player p = new Player();
		p.setPairingID(index);
		p.setRankingID(index);
		PlayerName name = new PlayerName();
		name.setSimpleName(player.substring(1, 26).trim());
		p.setMainIdentity(name);
		// A three-letter code is the country. A shorter non-empty code is stored as the region,
		// with the country set to ITA.
		String country = player.substring(26, 29).trim();
		if (country.length() == 3) p.setCountry(country);
		else if (country.length() > 0) {
			p.setCountry("ITA");
			p.setRegion(country);
		}
		
		String t = player.substring(29, 31);
		Title title = parseTitle(t);
		Player.PlayerEntry pe = new Player.PlayerEntry();
		p.getRatings().add(pe);
		int fidesRating = 0;
		// The FIDE rating sits between one character on each side. A zero or unparsable value
		// leaves the first rating entry empty, so the national rating below can use it.
		if (lineF != null) { // FIDE ratings
			String fr = lineF.substring(1, lineF.length() - 1).trim();
			try {
				fidesRating = Integer.valueOf(fr);
				if (fidesRating != 0) {
					pe.setType("FIDE");
					pe.setValue(fidesRating);
					if (title != null) pe.setTitle(title);
					else pe.setCategory(t);
				}
			} catch (Exception e) {
				fidesRating = 0;
			}
		}
		String[] ar = lineE.split(",");
		Integer ir = Integer.valueOf(ar[0]);
		Integer ik = Integer.valueOf(ar[1]);
		// A second entry is added only when the FIDE entry is filled and there is a national
		// rating or an ID line. If FIDE is set and both are absent, the national data is not
		// stored.
		if (pe.getValue() != 0 && (ir != 0 || lineS != null)) {
			pe = new Player.PlayerEntry();
			p.getRatings().add(pe);
		}
		if (pe.getValue() == 0) {
			pe.setType(lastRatingType());
			pe.setValue(ir);
			pe.setK(ik);
			if (title != null) pe.setTitle(title);
			else pe.setCategory(t);
			if (lineS != null) {
				// The ID is the first seven characters, stored untrimmed and only when they parse
				// to a non-zero number.
				String s = lineS.substring(0, 7);
				Integer ss = Integer.valueOf(s.trim());
				if (ss != 0) pe.setId(s);
			}
		}
		int completedRounds = model.getHeader().getCurrentRound();
		assert (player.length() - 30) / 5 == completedRounds;
		// Each cell is five characters. Round 1 starts at column 31, so round 3 reads columns 41
		// to 45.
		for (int round = 1; round <= completedRounds; round++) {
			int index2 = 26 + round * 5;
			String game = player.substring(index2, index2 + 5);
			GameResult sc = parseResult(game.toUpperCase(), index, round);
			// Only the last round may lack a result. The null is still stored in the score cache.
			if (sc == null) {
				assert round == completedRounds;
				this.roundsComplete = false;
			}
			this.scoreCache.putGame(index, round, sc);
		}
		return p;
	}

	private Map<String, ScoreCalculator.GameResult> createResultMap() {
		Map<String, ScoreCalculator.GameResult> sss = new HashMap<String, ScoreCalculator.GameResult>();
		sss.put("B2", GameResult.WW);
		sss.put("B1", GameResult.WD);
		sss.put("B0", GameResult.WL);
		sss.put("N2", GameResult.BW);
		sss.put("N1", GameResult.BD);
		sss.put("N0", GameResult.BL);
		sss.put("F2", GameResult.FW);
		sss.put("G2", GameResult.FW);
		sss.put("F0", GameResult.FL);
		sss.put("G0", GameResult.FL);
		sss.put("R0", GameResult.ZPB);
		sss.put("R1", GameResult.HPB);
		sss.put("R2", GameResult.FPB);
		sss.put("A2", GameResult.PAB);
		return sss;
	}

	/**
	 * Decodes a cell such as "012B1": three digits for the opponent number, a colour letter and a
	 * result digit. A blank or quote as the result means paired but undecided. Byes go to the
	 * round's bye lists, and everything else goes to one pairing shared by both players.
	 */
	ScoreCalculator.GameResult parseResult(String text, int player, int round) {
		ScoreCalculator.GameResult sc;
		Round rp = getRound(round);
		Integer opponent = Integer.valueOf(text.substring(0, 3));
		String col = text.substring(3, 4);
		String gr = text.substring(4, 5).trim();
		boolean fp = false;
		if (gr.equals("") || gr.equals("\"")) {
			sc = null;
		} else {
			sc = resultCodes.get(col + gr);
			if (sc == null) throw new RuntimeException("Unknown result #" + col + gr + "#");
		}
		// Starts true for any decided result, and the switch clears it for every non-bye code, so
		// only ZPB, HPB, FPB and PAB skip the pairing step.
		boolean isBYE = sc != null;
		if (isBYE) {
			switch (sc) {
				case ZPB:
					rp.getZpb().add(player);
					break;
				case HPB:
					rp.getHpb().add(player);
					break;
				case FPB:
					rp.getFpb().add(player);
					break;
				case PAB:
					assert rp.getPab() == null;
					rp.setPab(player);
					break;
				case FW:
					rp.getFw().add(player);
					fp = true;
					// falls through: a forfeit is stored as an unplayed pairing
				case FL:
					if (!fp) rp.getFl().add(player);
					fp = true;
					isBYE = false;
					break;
				default:
					isBYE = false;
			}
		}
		if (!isBYE) {
			assert opponent != 0;
			// If the opponent's cell already created the pairing, only this result is applied to
			// its existing outcome. A forfeit found this way adds nothing further.
			PairingEntry pe = findPairingEither(round, player, opponent);
			ColorOutcome cs = null;
			if (pe != null) {
				cs = pe.getResult();
				if (cs != null && sc != null) TournamentText.applyResult(cs, sc);
			} else {
				PairingEntry pe2 = new PairingEntry();
				if (rp.getPairings() == null) rp.setPairings(new PairingList());
				rp.getPairings().getPairings().add(pe2);
				// Forfeit pairings use the did-not-play colour fields and get no outcome. F puts
				// this player on white, G on black.
				if (fp) {
					if (col.equals("F")) {
						pe2.setDnpHadWhite(player);
						pe2.setDnpHadBlack(opponent);
					} else {
						assert col.equals("G");
						pe2.setDnpHadBlack(player);
						pe2.setDnpHadWhite(opponent);
					}
				} else {
					if (col.equals("B")) {
						pe2.setWhite(player);
						pe2.setBlack(opponent);
					} else {
						assert col.equals("N");
						pe2.setBlack(player);
						pe2.setWhite(opponent);
					}
					// An undecided game keeps its pairing but gets no outcome.
					if (sc != null) {
						cs = new ColorOutcome();
						pe2.setResult(cs);
						TournamentText.applyResult(cs, sc);
					}
				}
			}
		}
		return sc;
	}

	private String lastRatingType() {
		// This is the last initial ranking of the loaded configuration, used as the national
		// rating type. With none configured the type is "Unknown", as in SwissMasterReader.
		List<String> initialRankings = model.getHeader().getConfiguration().getInitialRankings().getRatingTypeOrder();
		if (initialRankings.isEmpty()) return "Unknown";
		return initialRankings.get(initialRankings.size() - 1);
	}

}
