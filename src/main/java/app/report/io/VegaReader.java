/*
 * Loads a tournament from a line-based text file into the model in one pass. The file holds header
 * lines, a score line, tiebreak codes, a record line, a semicolon-separated player table and,
 * optionally, named round sections followed by a grid of packed pairing codes. read runs the whole
 * sequence, and parsePlayer fills instance state (rating flags, unrated indexes, rankedPlayers)
 * that read uses afterwards for rating order and ranking IDs. computeScoreCategory then chooses
 * the bye score and assigns bye players. read never resets these fields, so they build up if it
 * runs more than once on the same instance.
 */
package app.report.io;

import app.lookup.TournamentLoader;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.TournamentQueries;
import app.tournament.model.ColorOutcome;
import app.tournament.model.ColourRecord;
import app.tournament.model.ConfigValues;
import app.tournament.model.EventInfo;
import app.tournament.model.MeasurementSet;
import app.tournament.model.Outcome;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.PlayerList;
import app.tournament.model.PlayerName;
import app.tournament.model.Player;
import app.tournament.model.Round;
import app.tournament.model.Tiebreak;
import app.tournament.model.Title;
import app.tournament.model.PlayerEntry;
import tournament.ranking.WeightedScores;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Used to load a tournament from a line based text file.
 * 
 */
public class VegaReader extends RecordReader {

    private static Log log = null;

    /**
     * Set from the fourth record-line field before any player row is parsed; parsePlayer uses it
     * to choose placeholder ratings and ranking values.
     */
    private boolean rated;

    /**
     * The fourth header line; used as the type name of every national rating.
     */
    private String federation;

    /**
     * Set to true once any player has a FIDE rating; only parsePlayer sets it.
     */
    private boolean hasFideRatings = false;

    /**
     * Set to true once any player has a national rating, either from rating data or from an
     * unrecognised title.
     */
    private boolean hasNationalRatings = false;

    /**
     * 1-based pairing indexes of players with neither rating kind; each got a placeholder rating
     * in parsePlayer.
     */
    private List<Integer> unratedIndexes = new ArrayList<Integer>();

    /**
     * String forms of all Title constants, used to recognise TITLE column values.
     */
    private List<String> titleNames = loadTitles();

    /**
     * Maps each trimmed header column name to its position; filled by parseColumnHeader before any
     * row is read, and a repeated name keeps its last position.
     */
    private Map<String, Integer> columnIndex = new HashMap<String, Integer>();

    /**
     * Returns null at end of stream instead of throwing.
     */
    private String readTrimmedLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        return line != null ? line.trim() : null;
    }

    /**
     * Builds a new array rather than trimming in place; split never yields null elements, so each
     * trim has a string to work on.
     */
    private String[] trimAll(String[] strings) {
        String[] result = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            result[i] = strings[i].trim();
        }
        return result;
    }

    private List<String> loadTitles() {
        List<String> titles = new ArrayList<String>();
        for (Title t : Title.values()) {
            titles.add(t.toString());
        }
        return titles;
    }

    /**
     * For example, "ID; NAME ;G" maps ID to 0, NAME to 1 and G to 2.
     */
    private void parseColumnHeader(String line) {
        String cols[] = line.split(";");
        for (int i = 0; i < cols.length; ++i) {
            columnIndex.put(cols[i].trim(), i);
        }
    }

    /**
     * Returns null when the header had no such column, so callers decide what a missing column
     * means.
     */
    private String getColumn(String line[], String colname) {
        Integer colnum = columnIndex.containsKey(colname) ? columnIndex
                .get(colname) : null;
        return colnum == null ? null : line[colnum];
    }

    /**
     * Parses the fixed header lines in order (name, place, organizer, federation, dates, move
     * rate, points, tiebreaks, record line), skips two lines and reads the player table. If round
     * data is flagged and at least one round has been played, it then reads the sections and the
     * pairing grid, settles the bye score and fills in absent players per round.
     */
    @Override
    public void read(InputStream inputStream, String source)
            throws IOException, TrfFormatException {

        ConfigValues config = new ConfigValues();
        model.setHeader(config);
        PlayerList playerList = new PlayerList();
        model.setPlayers(playerList);
        PlayerEntry entry = new PlayerEntry();
        config.setTournamentData(entry);
        MeasurementSet ms = TournamentLoader.load(source);
        config.setConfiguration(ms);
        // Pairing IDs come from row positions in the player table, set explicitly in parsePlayer.
        ms.setPairingIDs(false);

        BufferedReader buf;
        try {
            // Falls back to the platform default charset if UTF-8 is reported unsupported.
            buf = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
        }
        catch (UnsupportedEncodingException e) {
            buf = new BufferedReader(new InputStreamReader(inputStream));
        }

        entry.setName(readTrimmedLine(buf));
        // The source string serves both as configuration key and as tournament ID.
        entry.setId(source);
        entry.setPlace(readTrimmedLine(buf));
        entry.setOrganizer(readTrimmedLine(buf));

        federation = readTrimmedLine(buf);
        entry.setFederation(federation);

        // Expected as "start,end"; a line without a comma sets only the starting date.
        String dates[] = readTrimmedLine(buf).split(",");
        if (dates.length > 0) {
            entry.setStartingDate(parseDate(dates[0]));
            if (dates.length > 1) {
                entry.setEndingDate(parseDate(dates[1]));
            }
        }

        entry.setMoveRate(readTrimmedLine(buf));

        // Points per game result
        String points[] = readTrimmedLine(buf).split(" +");
        // Draw points come first, then win points; for example "1 3" gives 3 per win, 1 per draw
        // and 0 per loss.
        float pdraw = Float.valueOf(points[0]);
        float pwin = Float.valueOf(points[1]);
        float ploss = 0;
        ScoreSolver scoreSolver = new ScoreSolver();
        // Draw and win points other than 0.5 and 1 map every result to a custom value; the
        // defaults are used only for exactly 0.5 and 1. Loss results always score 0.
        if (pdraw != 0.5 || pwin != 1) {
            for (GameResult r : new GameResult[] { GameResult.WW, GameResult.BW,
                    GameResult.FW, GameResult.FPB, GameResult.PAB }) {
                scoreSolver.setValue(r, pwin);
            }
            for (GameResult r : new GameResult[] { GameResult.WD, GameResult.BD,
                    GameResult.HPB }) {
                scoreSolver.setValue(r, pdraw);
            }
            for (GameResult r : new GameResult[] { GameResult.WL, GameResult.BL,
                    GameResult.FL, GameResult.ZPB }) {
                scoreSolver.setValue(r, ploss);
            }
        }
        else {
            scoreSolver.loadDefaults();
        }

        // Tiebreaks

        List<Tiebreak> tiebreaks = ms.getTieBreakers().getTieBreaks();
        // The list is rebuilt with POINTS first and ID last, and the codes in between are read
        // until a 0. For example "2 1 0 5" gives POINTS, BUCHHOLZ, BUCHHOLZ_CUT_1, ID, and the 5
        // is ignored.
        tiebreaks.clear();
        tiebreaks.add(Tiebreak.POINTS);
        String tiebreaks_codes[] = readTrimmedLine(buf).split(" +");
        for (String tiebreaks_code : tiebreaks_codes) {
            int num = Integer.valueOf(tiebreaks_code);
            if (num == 0) {
                break;
            }
            Tiebreak tiebreak;
            switch (num) {
            case 11:
            case 13:
                String tiebreakSource = num == 11 ? "Most Paired"
                        : "Arranz System";
                // Codes 11 and 13 add no tiebreak; continue skips the add below.
                continue;

            case 12:
                tiebreak = Tiebreak.DIRECT_ENCOUNTER;
                break;
            case 1:
                tiebreak = Tiebreak.BUCHHOLZ_CUT_1;
                break;
            case 2:
                tiebreak = Tiebreak.BUCHHOLZ;
                break;
            case 3:
                tiebreak = Tiebreak.BUCHHOLZ_MIDDLE_1;
                break;
            case 4:
                tiebreak = Tiebreak.SONNEBORN_BERGER;
                // Besides the tiebreak, this code switches WeightedScores to PEDANTIC mode through
                // a static setter.
                WeightedScores.setMode(WeightedScores.Mode.PEDANTIC);
                break;
            case 5:
                tiebreak = Tiebreak.PROGRESSIVE_SCORE;
                break;
            case 6:
                tiebreak = Tiebreak.AVERAGE_RATING_OPPONENTS;
                break;
            case 7:
                tiebreak = Tiebreak.KOYA_SYSTEM;
                break;
            case 8:
                tiebreak = Tiebreak.VICTORIES;
                break;
            case 9:
                tiebreak = Tiebreak.AVERAGE_PERFORMANCE_RATING_OPPONENTS;
                break;
            case 10:
                tiebreak = Tiebreak.AVERAGE_RATING_OPPONENTS_CUT_1;
                break;
            default:
                // Unknown codes end the load with an unchecked exception rather than
                // TrfFormatException.
                throw new RuntimeException("Unknown tiebreak: " + num);
            }
            tiebreaks.add(tiebreak);
        }
        tiebreaks.add(Tiebreak.ID);

        String record_data[] = readTrimmedLine(buf).split(" +");
        // Fields in order: total rounds, rounds played, pairing system code, rated flag,
        // round-data flag, last-round-incomplete flag; the assert is checked only with assertions
        // enabled.
        assert record_data.length >= 6;

        config.setRoundsNumber(Integer.valueOf(record_data[0]));

        int rounds = Integer.valueOf(record_data[1]);
        config.setCurrentRound(rounds);

        EventInfo eventInfo = new EventInfo();
        entry.setType(eventInfo);
        int epairsys_num = Integer.valueOf(record_data[2]);
        // Codes 1 to 10 have names; any other code leaves the pairing system null.
        String system = epairsys_num == 1 ? "Swiss Dubov"
                : (epairsys_num == 2 ? "Simple Round Robin"
                        : (epairsys_num == 3 ? "Swiss Vega"
                                : (epairsys_num == 4 ? "Swiss USCF"
                                        : (epairsys_num == 5 ? "Double Round Robin"
                                                : (epairsys_num == 6 ? "Amalfi Rating"
                                                        : (epairsys_num == 7 ? "Swiss Lim"
                                                                : (epairsys_num == 8 ? "Amalfi Color"
                                                                        : (epairsys_num == 9 ? "User Defined"
                                                                                : (epairsys_num == 10 ? "Dutch FIDE (JalsaFen)"
                                                                                        : null)))))))));
        eventInfo.setPairingSystem(system);
        eventInfo.setType("Individual");

        // Any value other than the literal "0" counts as true, so "00" marks the event as rated.
        rated = !record_data[3].equals("0");

        boolean hasAcceleration = !record_data[4].equals("0");
        int completed;
        // With rounds 7 and a flag of "1", completed becomes 6; values other than "0" and "1" are
        // treated like "1" unless assertions are on.
        if (record_data[5].equals("0")) {
            completed = rounds;
        }
        else {
            assert record_data[5].equals("1");
            completed = rounds - 1; // the last round is not completed
        }
        config.setCompletedRounds(completed);

        readTrimmedLine(buf);
        readTrimmedLine(buf);

        // Each of the next player_count rows becomes a player whose pairing ID is its 1-based row
        // position n.
        int player_count = Integer.valueOf(readTrimmedLine(buf));
        config.setPlayersNumber(player_count);
        parseColumnHeader(readTrimmedLine(buf));
        for (int n = 1; n <= player_count; ++n) {
            String[] line = trimAll(readTrimmedLine(buf).split(";"));
            Player p = parsePlayer(line, n);
            model.getPlayers().getPlayers().add(p);
        }

        // ratings
        List<String> values = ms.getInitialRankings().getRatingTypeOrder();
        // A rated event lists FIDE first, while an unrated one puts the national type before FIDE;
        // for example, unrated with both kinds present gives [federation, FIDE].
        values.clear();
        if (rated && hasFideRatings) {
            values.add("FIDE");
        }
        if (hasNationalRatings) {
            values.add(federation);
        }
        if (!rated && hasFideRatings) {
            values.add("FIDE");
        }

        // Covers a rated event whose only ratings are national, or an unrated one whose only
        // ratings are FIDE. The placeholder given to unrated players has the other type, so it is
        // retyped to the one kind present.
        if (unratedIndexes.size() > 0 && (hasFideRatings ^ hasNationalRatings)
                && (rated ^ hasFideRatings)) {
            for (Integer idx : unratedIndexes) {
                Player p = findPlayerById(idx);
                p.getRatings().get(0).setType(
                        hasFideRatings ? "FIDE" : federation);
            }
        }

        // Ranking IDs run from 1 in rankedPlayers order, highest rating first.
        int rank = 0;
        for (RankingEntry r : rankedPlayers) {
            r.player.setRankingID(++rank);
        }

        // Rounds

        if (!hasAcceleration || rounds == 0) {
            return;
        }

        ColourRecord colourRecord = new ColourRecord();
        model.setRounds(colourRecord);

        // Sections are indexed color 0, opponent 1, floater 2, results 3, and only results is read
        // later. Each has a header whose third token names it, followed by one line per player.
        String sections[][] = new String[4][];

        String sectionNames[] = { "color", "opponent", "floater", "results" };
        for (int n = 0; n <= 3; ++n) {
            String line[] = readTrimmedLine(buf).replace(":", "").split(" +");
            // Headers must appear in this order; a header matching no remaining name ends the
            // scan, and that line is already consumed.
            while (n <= 3 && !line[2].equals(sectionNames[n])) {
                n++;
            }
            if (n > 3) {
                break;
            }

            sections[n] = new String[player_count];
            for (int i = 0; i < player_count; ++i) {
                sections[n][i] = readTrimmedLine(buf);
            }
        }

        readTrimmedLine(buf);
        // One count per round giving how many grid lines that round uses; the largest count sets
        // how many grid lines are read.
        String pl[] = readTrimmedLine(buf).split(" +");
        assert pl.length == rounds;
        int round_max = 0;
        int[] pl_int = new int[pl.length];
        for (int n = 0; n < pl.length; ++n) {
            pl_int[n] = Integer.valueOf(pl[n]);
            if (pl_int[n] > round_max) {
                round_max = pl_int[n];
            }
        }

        // Every player starts as unpaired in every round and is removed when seen in the grid.
        // Whoever remains is handled as absent at the end. skipped counts grid cells per round
        // that yield no board.
        List<List<Integer>> nonpaired = new ArrayList<List<Integer>>();
        int skipped[] = new int[rounds];
        for (int i = 0; i < rounds; i++) {
            List<Integer> list = new ArrayList<Integer>();
            for (int n = 1; n <= player_count; ++n) {
                list.add(n);
            }
            nonpaired.add(list);
            skipped[i] = 0;
        }

        List<Round> rounds2 = model.getRounds().getRounds();
        Round rows[] = new Round[pl.length];
        SortedSet<Long> res = new TreeSet<Long>();

        for (int n = 1; n <= round_max; ++n) {
            String line = readTrimmedLine(buf);
            // A file that ends early stops the grid read; the assert fails only with assertions
            // enabled.
            if (line == null) {
                assert false;
                break;
            }

            String[] l = line.split(" +");
            assert l.length == rounds;

            for (int i = 0; i < l.length; i++) {
                int val = Integer.valueOf(l[i]);
                // A zero cell means this grid line has no pairing for that round.
                if (val == 0) {
                    skipped[i]++;
                    continue;
                }

                List<Integer> npaired;
                Round round;
                npaired = nonpaired.get(i);

                // Each Round is created on the first non-zero cell of its column and appended to
                // the model then.
                if (rows[i] == null) {
                    round = new Round();
                    rows[i] = round;
                    round.setRoundNumber(i + 1);
                    rounds2.add(round);
                }
                else {
                    round = rows[i];
                }

                PairingList list = round.getPairings();
                if (list == null) {
                    list = new PairingList();
                    round.setPairings(list);
                }

                // A cell packs first*10000 + second*10 + type; for example 120073 gives player 12,
                // player 7 and type 3.
                Integer firstPlayer = val / 10000;
                int subval = val % 10000;
                Integer secondPlayer = subval / 10;

                // firstPlayer is an Integer, so this calls remove(Object) and drops the player
                // number rather than a list position.
                npaired.remove(firstPlayer);

                if (secondPlayer == 0) {

                    // Bye
                    skipped[i]++;

                    // read score type
                    String sl[] = sections[3][firstPlayer - 1].split(" +");
                    // Column 0 of a results row is the player number, so round i's code is at i +
                    // 1.
                    assert Integer.valueOf(sl[0]).intValue() == firstPlayer;
                    int js = Integer.valueOf(sl[i + 1]);

                    // A score code of 0 makes a zero-point bye at once; other codes wait for
                    // computeScoreCategory to classify them.
                    if (js == 0) {
                        round.getZpb().add(firstPlayer);
                    }
                    else {
                        // player index, round, player and score type packed into one key
                        res.add(i * 10000000L + n * 10000 + firstPlayer * 10 + js);

                    }
                    continue;
                }

                npaired.remove(secondPlayer);

                PairingEntry entry2 = new PairingEntry();

                entry2.setBoardNumber(n - skipped[i]);

                // Result types: 1 white wins, 0 black wins, 5 or 7 draw, 2 double forfeit, 3 or 4
                // forfeit win for white or black, 8 result codes from the results section, 9 no
                // result, 6 rejected.
                int type = val % 10;
                ColorOutcome colouroutcome = new ColorOutcome();
                boolean no_score_info = false;
                switch (type) {
                case 1:
                    colouroutcome.setWhiteResult(Outcome.WIN);
                    colouroutcome.setBlackResult(Outcome.LOSS);
                    break;

                case 0:
                    colouroutcome.setWhiteResult(Outcome.LOSS);
                    colouroutcome.setBlackResult(Outcome.WIN);
                    break;

                case 5:
                case 7:
                    colouroutcome.setWhiteResult(Outcome.DRAW);
                    colouroutcome.setBlackResult(Outcome.DRAW);
                    break;

                case 2:
                    // Forfeits carry no colour outcome; the players are recorded as dnp fields and
                    // in the round's forfeit-win and forfeit-loss lists.
                    colouroutcome = null;
                    entry2.setDnpHadWhite(firstPlayer);
                    entry2.setDnpHadBlack(secondPlayer);
                    round.getFl().add(firstPlayer);
                    round.getFl().add(secondPlayer);
                    break;

                case 3:
                    colouroutcome = null;
                    entry2.setDnpHadWhite(firstPlayer);
                    entry2.setDnpHadBlack(secondPlayer);
                    round.getFw().add(firstPlayer);
                    round.getFl().add(secondPlayer);
                    break;

                case 4:
                    colouroutcome = null;
                    entry2.setDnpHadWhite(firstPlayer);
                    entry2.setDnpHadBlack(secondPlayer);
                    round.getFl().add(firstPlayer);
                    round.getFw().add(secondPlayer);
                    break;

                case 6:
                    throw new TrfFormatException("Unknown result in " + val);

                case 9:
                    no_score_info = true;
                    colouroutcome = null;
                    break;

                case 8:

                    int players[] = { firstPlayer, secondPlayer };

                    Outcome nsi[] = new Outcome[2];
                    for (int ai = 0; ai <= 1; ++ai) {
                        int played = players[ai];
                        String nsil[] = sections[3][played - 1].split(" +");
                        assert Integer.valueOf(nsil[0]) == played;
                        int js = Integer.valueOf(nsil[i + 1]);

                        Outcome outcome;
                        // Results-section codes map as 0 loss, 2 draw, 7 quick win, 8 quick loss,
                        // 9 quick draw; any other code throws.
                        outcome = js == 0 ? Outcome.LOSS : (js == 2 ? Outcome.DRAW
                                : (js == 7 ? Outcome.QUICKWIN
                                        : (js == 8 ? Outcome.QUICKLOSS
                                                : (js == 9 ? Outcome.QUICKDRAW
                                                        : null))));
                        if (outcome == null) {
                            throw new TrfFormatException(
                                "Unknown not-standard result: " + js);
                        }
                        nsi[ai] = outcome;
                    }
                    colouroutcome.setWhiteResult(nsi[0]);
                    colouroutcome.setBlackResult(nsi[1]);
                    break;

                default:
                    break;
                }

                // Only decided results and type 9 get colours set, type 9 with a null result, but
                // every non-bye cell adds an entry to the pairing list.
                if (colouroutcome != null || no_score_info) {
                    entry2.setWhite(firstPlayer);
                    entry2.setBlack(secondPlayer);
                    entry2.setResult(colouroutcome);
                }

                if (entry2 != null) {
                    list.getPairings().add(entry2);
                }

            }
        }

        // Byes count as a win (WW) or a draw (WD) score, and PAB takes that value; for example,
        // with win 3, draw 1 and a half category, PAB becomes 1.
        float byeScore = scoreSolver.getValue(computeScoreCategory(res));
        if (scoreSolver.getValue(GameResult.PAB) != byeScore) {
            scoreSolver.setValue(GameResult.PAB, byeScore);
        }

        fillDimensions(scoreSolver);

        // getOrCreateRound also covers rounds that had no grid cells. Absent players get a zero,
        // full or half bye from result codes 0, 3 or 6, and any other code throws.
        for (int i = 0; i < rounds; i++) {
            Round round = TournamentQueries.getOrCreateRound(model, i + 1);
            for (Integer num : nonpaired.get(i)) {
                String sl[] = sections[3][num - 1].split(" +");
                assert Integer.valueOf(sl[0]).intValue() == num;
                int js = Integer.valueOf(sl[i + 1]);
                switch (js) {
                case 0:
                    round.getZpb().add(num);
                    break;
                case 3:
                    round.getFpb().add(num);
                    break;
                case 6:
                    round.getHpb().add(num);
                    break;
                default:
                    throw new TrfFormatException("Missing sound data for player "
                            + num + " in round " + (i + 1));
                }
            }
        }
    }

    private int parseIntOrZero(String data) {
        // The "0" prefix makes an empty string parse as 0 and leaves "1234" as 1234; signs or
        // letters throw NumberFormatException.
        return data == null ? 0 : Integer.valueOf("0" + data);
    }

    /**
     * Maps null, empty or zero to null and normalises digits ("00123" becomes "123"); text that is
     * not numeric, such as "AB12", is returned unchanged.
     */
    private String numberOrNull(String data) {
        String result = null;
        try {
            Integer id = parseIntOrZero(data);
            result = id == 0 ? null : id.toString();
        }
        catch (NumberFormatException x) {
            result = data;
        }
        return result;
    }

    /**
     * Builds one player from a row, looking up every field by header column name. It adds FIDE and
     * national rating entries when their data is present and records the player in rankedPlayers.
     * The pairing ID is the row index.
     */
    Player parsePlayer(String pl[], int index) {

        final Player result = new Player();

        PlayerName name = new PlayerName();
        name.setSimpleName(getColumn(pl, "NAME"));

        String sex = getColumn(pl, "G").toLowerCase();
        boolean femaleFlag = sex.equals("f");
        // Only "f" or "m" set the sex; any other value leaves it unset.
        if (femaleFlag || sex.equals("m")) {
            name.setFemaleSex(femaleFlag);
        }
        result.setMainIdentity(name);

        String country = getColumn(pl, "COUNTRY");
        String clubName = getColumn(pl, "CLUB");

        // With a club, COUNTRY is the country and CLUB the region. Without one, a two-letter
        // COUNTRY such as "IT" becomes the region and a longer one such as "ITA" the country.
        if (clubName != null) {
            result.setCountry(country);
            result.setRegion(clubName);
        }
        else if (country != null) {
            if (country.length() == 2) {
                result.setRegion(country);
            }
            else {
                result.setCountry(country);
            }
        }

        result.setBirthDay(parseDate(getColumn(pl, "BIRTHDAY")));

        boolean hasFideRating = false, hasNationalRating = false;

        final Player.PlayerEntry fideRating = new Player.PlayerEntry();
        fideRating.setType("FIDE");
        final Player.PlayerEntry nationalRating = new Player.PlayerEntry();
        nationalRating.setType(federation);

        // title

        {
            String title = getColumn(pl, "TITLE");
            // A value made only of dashes, or an empty one, means no title.
            if (!title.replace("-", "").equals("")) {
                String titleUpp = title.toUpperCase();
                boolean know = titleNames.contains(titleUpp);
                // A title not found as given and not ending in M is retried with M appended, so a
                // value X is looked up as XM.
                if (!know && !titleUpp.endsWith("M")) {
                    titleUpp = titleUpp + "M";
                    know = titleNames.contains(titleUpp);
                }

                if (know) {
                    Title realTitle = Title.valueOf(titleUpp);
                    fideRating.setTitle(realTitle);
                    nationalRating.setTitle(realTitle);
                }
                else {
                    // An unrecognised title is kept as the national category, and that alone makes
                    // the national rating count as present.
                    nationalRating.setCategory(title);
                    hasNationalRating = true;
                }
            }
        }

        String fideId = numberOrNull(getColumn(pl, "IDFIDE"));
        fideRating.setId(fideId);

        int fideValue = parseIntOrZero(getColumn(pl, "ELOFIDE"));
        fideRating.setValue(fideValue);

        int k = parseIntOrZero(getColumn(pl, "KFIDE"));
        fideRating.setK(k == 0 ? null : k);

        // Any non-zero FIDE id, rating or K factor marks the FIDE rating as present; a zero K is
        // stored as null.
        if (fideId != null || fideValue != 0 || k != 0) {
            hasFideRating = true;
        }

        String nationalId = numberOrNull(getColumn(pl, "IDNAT"));
        nationalRating.setId(nationalId);

        int nationalValue = parseIntOrZero(getColumn(pl, "ELONAT"));
        nationalRating.setValue(nationalValue);

        k = parseIntOrZero(getColumn(pl, "KNAT"));
        nationalRating.setK(k == 0 ? null : k);

        // A national rating equal to the FIDE one does not count by itself; for example, 2100 in
        // both columns with no national id or K leaves the player without a national rating.
        if (nationalId != null || (nationalValue != 0 && nationalValue != fideValue) || k != 0) {
            hasNationalRating = true;
        }

        if (hasFideRating) {
            result.getRatings().add(fideRating);
            this.hasFideRatings = true;
        }
        if (hasNationalRating) {
            result.getRatings().add(nationalRating);
            this.hasNationalRatings = true;
        }
        if (!hasFideRating && !hasNationalRating) {
            // Players with no rating data get one placeholder rating, FIDE if the event is rated
            // and national otherwise, and are listed for retyping in read.
            result.getRatings().add(rated ? fideRating : nationalRating);
            unratedIndexes.add(index);
        }

        result.setPairingID(index);

        // If either rating is 0 the other one is used (FIDE 0 and national 1800 gives 1800); with
        // both present, rated picks FIDE and unrated picks national.
        final int rank = fideValue == 0 || nationalValue == 0 ? fideValue
                + nationalValue : rated ? fideValue : nationalValue;

        rankedPlayers.add(new RankingEntry(rank, fideRating.getTitle(), result));

        return result;
    }

    /**
     * Its comparator never returns 0, so players with equal rank, title and name are all kept.
     */
    SortedSet<RankingEntry> rankedPlayers = new TreeSet<RankingEntry>(
            new RankingEntry());

    /**
     * Holds one player's ranking data and also serves as the comparator for rankedPlayers.
     */
    private class RankingEntry implements Comparator<RankingEntry> {
        private int rank;
        private Title title;
        private String name;
        private Player player;

        /**
         * Only builds the comparator instance passed to the TreeSet; its fields stay unset.
         */
        private RankingEntry() {
        }

        RankingEntry(int rank, Title title, Player player) {
            super();
            this.rank = rank;
            this.title = title;
            this.name = player.getMainIdentity().getSimpleName();
            this.player = player;
        }

        /**
         * Orders by higher rank first. On equal rank, a titled player comes before an untitled one
         * and titles sort by lower ordinal; equal titles, including both null, fall back to name
         * order. Ties map to -1 so no two entries compare equal.
         */
        @Override
        public int compare(RankingEntry o1, RankingEntry o2) {
            int result = o2.rank - o1.rank;
            if (result == 0) {
                if (o1.title != o2.title) {
                    if (o2.title == null) {
                        return -1;
                    }
                    if (o1.title == null) {
                        return 1;
                    }
                    result = o1.title.ordinal() - o2.title.ordinal();
                }
                else {
                    result = o1.name.compareTo(o2.name);
                }
            }
            if (result <= 0) {
                return -1;
            }
            else {
                return 1;
            }
        }

    }

    /**
     * Decides whether byes score as a full point (type 3) or a half point (type 2) and assigns bye
     * players to each round. It returns WW for full and WD for half so read can look up the bye
     * value. Any other type throws.
     */
    private GameResult computeScoreCategory(
            SortedSet<Long> resultList) throws TrfFormatException {

        final int FULL = 3;
        final int HALF = 2;

        int prev_round_index = -1;
        int prev_score_type = -1;
        boolean single_flag = false;

        int[] types2 = new int[4];
        int score_type0 = 0;

        // Keys arrive sorted by round. In each round the first bye is counted in types2, and so is
        // the first later bye of the other type; remaining byes feed score_type0, which becomes 1
        // once both types have appeared there.
        for (Long val : resultList) {

            int round_index = (int) (val / 10000000);
            int score_type = (int) (val % 10);
            if (score_type != FULL && score_type != HALF) {
                throw new TrfFormatException("Not allowed bye score (" + score_type
                        + ") in round " + round_index);
            }

            if (round_index != prev_round_index) {
                prev_round_index = round_index;
                prev_score_type = score_type;
                types2[score_type]++;
                single_flag = true;
                continue;
            }

            if (prev_score_type != score_type && single_flag) {
                single_flag = false;
                types2[score_type]++;
                continue;
            }

            score_type0 = score_type0 == 0 ? score_type
                    : score_type0 == FULL + HALF - score_type ? 1
                            : score_type0;

        }

        // A negative difference selects HALF, and a tie selects HALF only if the extra byes were
        // all full. For example, one round with a single full bye and another with a single half
        // bye give 0 and 0, so FULL is selected.
        int common_score_type = types2[FULL] - types2[HALF];
        int selected_type = common_score_type <= 0
                && (common_score_type != 0 || score_type0 == FULL) ? HALF
                : FULL;

        for (Long val : resultList) {

            int round_index = (int) (val / 10000000);
            int score_type = (int) (val % 10);
            int player = (int) ((val % 10000) / 10);

            Round round = getRound(round_index + 1);

            Integer p = null;
            // A bye of the selected type becomes the round's PAB; a player it displaces, like any
            // bye of the other type, goes to the half or full bye list matching the current type.
            if ((score_type == selected_type)) {
                p = round.getPab();
                round.setPab(player);
            }
            else {
                p = player;
            }

            if (p != null) {
                ((score_type == HALF) ? round.getHpb() : round.getFpb())
                        .add(p);
            }
        }

        final GameResult category = selected_type == FULL ? GameResult.WW
                : GameResult.WD;
        return category;
    }

}
