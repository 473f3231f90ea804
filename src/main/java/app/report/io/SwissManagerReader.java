/*
 * Imports a crosstable exported as comma- or semicolon-separated text, in English or German, into
 * the tournament model. read skips lines until a marker line fixes the language labels, and takes
 * the first later line that matches no header keyword as the tournament name. It then parses the
 * table header to find the columns and the round count, reads one row per player, and builds each
 * round by passing every player's cell to applyResult. applyResult records byes and forfeits on
 * the round, creates each pairing from the lower-numbered player's cell, and stores every result
 * in the score cache, which read sorts per round at the end.
 */
package app.report.io;

import app.lookup.TournamentLoader;
import app.settings.Config;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class SwissManagerReader extends RecordReader {

	@SuppressWarnings("unused")
	private static Log log = null;

	/**
	 * This method throws Exception if data has unexpected format
	 */
	@Override
	public void read(InputStream input, String id) throws FileNotFoundException, IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(input));
		String line;
		String tournamentName = null;
		String[] headerKeywords = null;
		String pointsKey = null;
		String firstRoundKey = null;
		String fullnameKey = null;
		String ratingKey = null;
		String regionKey = null;
		while (true) {
			line = r.readLine();
			if (line == null) throw new RuntimeException("Can't get data from the input file");
			// The marker's wording picks the header keywords and the labels for points, the first
			// round, name, rating and federation.
			if (headerKeywords == null) {
				// we seek keywords of file header in one of the languages
				if (containsLiteral(line, "http://chess-results.com")) {
					if (containsLiteral(line, "Tournament-Database")) {
						headerKeywords = new String[]{"Last update", "Starting rank crosstable"};
						pointsKey = "Pts. ";
						firstRoundKey = "1.Rd";
						fullnameKey = "Name";
						ratingKey = "Rtg";
						regionKey = "FED";
					} else if (containsLiteral(line, "Turnierdatenbank")) {
						headerKeywords = new String[]{"Die Seite wurde zuletzt aktualisert", "Tabelle nach Startrang"};
						pointsKey = "Pkt. ";
						firstRoundKey = "1.Rd";
						fullnameKey = "Name";
						ratingKey = "Elo";
						regionKey = "FED";
					} else throw new RuntimeException("Can't get the language from " + line);
					continue;
				} else continue;
			}
			// Lines with no letter at all are ignored.
			if (!line.toLowerCase().matches(".*[a-z].*")) continue;
			// The row containing the points label is the table header. Lines before it are keyword
			// lines or the tournament name.
			if (containsLiteral(line, pointsKey)) {
				// reading the header of the table
				assert containsLiteral(line, pointsKey);
				String header = line;
				// The separator is whichever of ';' and ',' splits the header into more fields.
				String separator = header.split(";").length > header.split(",").length ? ";" : ",";
				int fst = header.indexOf(firstRoundKey);
				if (fst < 0)
					throw new RuntimeException("Unexpected format of the header key: " + firstRoundKey + " not found in " + header);
				// This counts the fields before the first round column, which is also that
				// column's index. The separator before firstRoundKey is cut off so it adds no empty
				// field. For "No;;Name;Rtg;FED;1.Rd" this gives 5.
				int fse = header.substring(0, fst - 1).split(separator).length;
				// Round headers run from firstRoundKey to the field before pointsKey. Their count is the
				// number of rounds, e.g. "1.Rd;2.Rd;3.Rd" gives 3.
				String hrd = header.substring(fst, header.indexOf(pointsKey) - 1);
				int numberOfRounds = hrd.split(separator).length;
				ConfigValues config = new ConfigValues();
				model.setHeader(config);
				MeasurementSet m = TournamentLoader.load(id);
				config.setConfiguration(m);
				m.setPairingIDs(Boolean.valueOf(true));
				config.setRoundsNumber(numberOfRounds);
				config.setCurrentRound(numberOfRounds);
				int playedRounds = numberOfRounds;
				// Missing rating or federation columns give -1. The rating is then 0 and the
				// federation empty.
				int fc = columnIndex(header, fullnameKey, separator);
				assert fc >= 0;
				int rc = columnIndex(header, ratingKey, separator);
				int wc = columnIndex(header, regionKey, separator);
				PlayerList pl = new PlayerList();
				model.setPlayers(pl);
				Map<Integer, String[]> ir = new HashMap<Integer, String[]>();
				Map<Integer, Float> pr = new HashMap<Integer, Float>();
				List<String[]> tab = new ArrayList<String[]>();
				int numberOfPlayers = 0;
				// Rows run until end of input or the first row with no letter. The first field is
				// the start number, used as both ranking and pairing ID.
				while (true) {
					String parts = r.readLine();
					if (parts == null || !parts.toLowerCase().matches(".*[a-z].*")) {
						// no more names in their lines
						break;
					}
					numberOfPlayers++;
					String[] pln = parts.split(separator);
					Player p = new Player();
					pl.getPlayers().add(p);
					int id1 = parseInt(pln[0]);
					p.setRankingID(id1);
					p.setPairingID(id1);
					assert numberOfPlayers == id1;
					PlayerName name = new PlayerName();
					name.setSimpleName(pln[fc].trim());
					p.setMainIdentity(name);
					Player.PlayerEntry rating = new Player.PlayerEntry();
					rating.setType("FIDE");
					rating.setValue(rc == -1 ? 0 : parseInt(pln[rc]));
					p.getRatings().add(rating);
					// The title is the column just before the name, and text Title.valueOf rejects
					// is kept as the category.
					String title = pln[fc - 1];
					if (!title.equals("")) {
						// title
						try {
							rating.setTitle(Title.valueOf(title));
						} catch (Exception e) {
							rating.setCategory(title);
						}
					}

					// The federation goes to country or region depending on the fromIsCountry
					// setting, which defaults to region.
					String region = wc == -1 ? "" : pln[wc];
					if (Config.getBoolean("fromIsCountry", false)) {
						p.setCountry(region);
					} else {
						p.setRegion(region);
					}
					String[] lRounds = new String[numberOfRounds];
					ir.put(id1, lRounds);
					tab.add(lRounds);
					for (int j = 0; j < numberOfRounds; j++) {
						// Round cells start at the header-derived index, e.g. fse 5 with 3 rounds
						// reads fields 5, 6 and 7, and the points come from field 8.
						String gd = pln[fse + j];
						lRounds[j] = gd.trim();
					}
					// the points column follows the rounds
					String point = pln[fse + numberOfRounds].trim();
					// A decimal comma becomes a dot so Float.valueOf accepts it, e.g. "2,5" gives
					// 2.5.
					point = point.replace(",", ".");
					pr.put(id1, Float.valueOf(point));
				}
				r.close();
				// line is processed
				Object[] trs = tab.toArray(new Object[0]);
				assert numberOfPlayers == trs.length;
				config.setPlayersNumber(numberOfPlayers);
				ColourRecord cr = new ColourRecord();
				model.setRounds(cr);
				ScoreSolver ps = new ScoreSolver();
				ps.loadDefaults();
				this.scoreCache = new TrfParser.ScoreCache(ps);
				// Rounds are built only after all rows are read. A pairing is created from the
				// lower-numbered player's cell and completed from the higher one's.
				for (int i = 0; i < numberOfRounds; i++) {
					// here we read pairings and colours
					Round rp = new Round();
					rp.setRoundNumber(i + 1);
					cr.getRounds().add(rp);
					rp.setPairings(new PairingList());
					boolean played = false;
					for (int player = 0; player < numberOfPlayers; player++) {
						assert trs[player] instanceof String[];
						String sc = ((String[]) trs[player])[i];
						boolean p = applyResult(rp, player + 1, sc);
						played = played || p;
					}
					if (!played) {
						// no game was played in this round:
						// the pairings are kept without results
						for (PairingEntry pe : rp.getPairings().getPairings()) {
							// Cells that only name an opponent and colour were taken as forfeit
							// losses. So here the pairing key supplies white and black, the
							// forfeit-loss marks and did-not-play data are cleared, and the round
							// is not counted as completed.
							Integer[] key = TournamentText.getPairingKey(pe);
							rp.getFl().removeAll(Arrays.asList(key));
							pe.getDnp().removeAll(pe.getDnp());
							pe.setDnpHadWhite(null);
							pe.setDnpHadBlack(null);
							pe.setWhite(key[0]);
							pe.setBlack(key[1]);
							pe.setResult(null);
						}
						playedRounds--;
					}
				}
				config.setCompletedRounds(playedRounds);
				PlayerEntry td = new PlayerEntry();
				td.setName(tournamentName);
				config.setTournamentData(td);
				if (id != null) td.setId(id);
				for (int i = 1; i <= numberOfRounds; i++) {
					this.scoreCache.sortGames(getRound(i));
				}
				break;
			}
			// Lines matching a header keyword are skipped. The first other line becomes the
			// tournament name with separators turned into spaces, and later ones are ignored.
			boolean passed = false;
			for (String key : headerKeywords) {
				if (line.matches(".*" + key + ".*")) {
					passed = true;
					break;
				}
			}
			if (!passed) {
				if (tournamentName == null) {
					tournamentName = line.replaceAll("[;,]", " ").trim();
					continue;
				}
			} else continue;
		}
	}

	/**
	 * Created in read before rounds are built. applyResult stores every cell's result in it, and
	 * read sorts each round's games at the end.
	 */
	private TrfParser.ScoreCache scoreCache;

	private int parseInt(String text) {
		return Integer.valueOf(text.trim());
	}

	/**
	 * \Q and \E make the text match literally, so the dot in "Pts. " is not a regex wildcard.
	 */
	private boolean containsLiteral(String line, String substring) {
		return line.matches(".*\\Q" + substring + "\\E.*");
	}

	/**
	 * Returns the zero-based field index of a key found between two delimiters, or -1. For
	 * "No;Name;Rtg;FED" and "Rtg" the match starts at 7, and the prefix "No;Name;R" splits into 3
	 * fields, giving 2. A key in the first field is never found.
	 */
	private int columnIndex(String header, String key, String delimiter) {
		int index;
		index = header.indexOf(delimiter + key + delimiter);
		return index != -1 ? (header.substring(0, index + 2).split(delimiter).length - 1) : -1;
	}

	/**
	 * Returns true only for a game with a 0, ½ or 1 result. read uses this to tell whether the
	 * round was played.
	 */
	private boolean applyResult(Round round, int player, String game) {
		String result = game.trim();
		Object r = null;
		Boolean wf = null;
		Integer opponent = null;
		char losePosition = result.charAt(result.length() - 1);
		ScoreCalculator.GameResult sc;
		// A game cell is digits, a colour letter w, b or s, and an optional result character.
		// Anything else is read as a bye.
		boolean fp = !result.matches("[0-9]+[wbs][0½1+\\-]?");
		if (!fp) {
			// The added space lets a cell ending in its colour letter, such as "12w", still split
			// into two parts. Only w means white, while s and b both put the player on black.
			String[] pl = (result + " ").split("w");
			wf = pl.length == 2;
			if (!wf) {
				pl = (result + " ").split("s");
				if (pl.length == 1) pl = (result + " ").split("b");
			}
			opponent = Integer.valueOf(pl[0]);
			// '+', '-' or a missing result marks the game unplayed. A missing result or '-' falls
			// to the default case and is taken as a forfeit loss.
			fp = losePosition != '0' && losePosition != '½' && losePosition != '1';
			switch (losePosition) {
				case '1':
					sc = wf ? GameResult.WW : GameResult.BW;
					break;
				case '0':
					sc = wf ? GameResult.WL : GameResult.BL;
					break;
				case '+':
					sc = GameResult.FW;
					round.getFw().add(player);
					break;
				case '½':
					sc = wf ? GameResult.WD : GameResult.BD;
					break;
				default:
					sc = GameResult.FL;
					round.getFl().add(player);
					break;
			}
		} else {
			// '0' or '-' gives a zero-point bye and '½' a half-point bye. Any other mark gives the
			// pairing-allocated bye to the first such player in the round and full-point byes to
			// later ones.
			assert result.matches("[\\-]?[0½1+\\-]");
			if (losePosition == '0' || losePosition == '-') {
				sc = GameResult.ZPB;
				round.getZpb().add(player);
			} else if (losePosition == '½') {
				sc = GameResult.HPB;
				round.getHpb().add(player);
			} else if (round.getPab() == null) {
				sc = GameResult.PAB;
				round.setPab(player);
			} else {
				sc = GameResult.FPB;
				round.getFpb().add(player);
			}
		}
		if (opponent != null) {
			ColorOutcome s = null;
			List<PairingEntry> pairs = round.getPairings().getPairings();
			// Only the lower-numbered player creates the pairing, ordered by colour. The
			// higher-numbered player later finds it and applies its own result to the same
			// outcome.
			if (player < opponent) {
				PairingEntry pair = new PairingEntry();
				pairs.add(pair);
				Integer[] ms = wf ? new Integer[]{player, opponent} : new Integer[]{opponent, player};
				if (fp) {
					pair.setDnpHadWhite(ms[0]);
					pair.setDnpHadBlack(ms[1]);
				} else {
					pair.setWhite(ms[0]);
					pair.setBlack(ms[1]);
					s = new ColorOutcome();
					pair.setResult(s);
				}
			} else {
				// Only pairings for which getPairingKey returns null and that have this player on
				// white or black are considered. If none matches, no result is applied.
				for (PairingEntry pair : pairs) {
					if (TournamentText.getPairingKey(pair) == null) {
						if (pair.getWhite() == player || pair.getBlack() == player) {
							s = pair.getResult();
							break;
						}
					}
				}
			}
			// s may be null
			if (s != null) TournamentText.applyResult(s, sc);
		}
		// Every cell, bye or game, is stored under the player and round number.
		this.scoreCache.putGame(player, round.getRoundNumber(), sc);
		return !fp;
	}

}
