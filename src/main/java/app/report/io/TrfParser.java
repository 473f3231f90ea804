/*
 * Turns a TRF tournament report, read line by line, into the tournament model: header fields come
 * from numbered records, players and their per-round pairings and byes from "001" player lines,
 * and round dates from the 132 record. Each player's stated score becomes an equation whose terms
 * are the result codes of that player's rounds. After input ends, the ScoreSolver looks for point
 * values that satisfy these equations, retrying with extra relations between codes or falling back
 * to defaults. The solved values drive ScoreCache running scores, which number each round's boards
 * and settle rounds where several players claimed the pairing-allocated bye. parseLine and its
 * helpers fill shared counters and maps that read then consumes in a fixed order.
 */
package app.report.io;

import app.report.io.ScoreSolver.Equation;
import app.report.io.ScoreSolver.SolverStep;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.TournamentQueries;
import app.tournament.model.ColorOutcome;
import app.tournament.model.ColourRecord;
import app.tournament.model.ConfigValues;
import app.tournament.model.DateValue;
import app.tournament.model.EloList;
import app.tournament.model.EventInfo;
import app.tournament.model.MeasurementSet;
import app.tournament.model.Outcome;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Player;
import app.tournament.model.PlayerEntry;
import app.tournament.model.PlayerList;
import app.tournament.model.PlayerName;
import app.tournament.model.Role;
import app.tournament.model.Round;
import app.tournament.model.Tiebreak;
import app.tournament.model.TiebreakRules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Reader for TRF files.
 * 
 */
public class TrfParser extends RecordReader {
  private static Log log = null; 

  // Trailing part of the 132 line (round dates)
  private String trailingData = null;

  /**
   * Count of players created so far, from player lines and placeholders; each new player takes the
   * next value as ranking ID, so ranking follows creation order.
   */
  private int playerSequence = 0;

  /**
   * Highest pairing number seen on a player line; read creates placeholders for numbers from 1 to
   * this value that have no line.
   */
  private int playerCount = 0;

  /**
   * Largest number of round cells found on any player line.
   */
  protected int roundCount = 0;

  /**
   * Highest round in which any player has a result other than a bye; updateCompletedRounds may
   * raise it to roundCount.
   */
  protected int lastPlayedRound = 0;

  protected Integer completedRounds = null;

  /**
   * Player number to the count of round cells on its line, used to pad shorter lines with
   * zero-point byes.
   */
  private Map<Integer, Integer> roundsPerPlayer = new HashMap<Integer, Integer>();

  /**
   * Shared with scoreCache, so running scores use whatever values the solver ends up with.
   */
  protected ScoreSolver pairingSolver = new ScoreSolver();

  /**
   * Per player number, the equation "stated score = sum of result values", kept in player-number
   * order.
   */
  private SortedMap<Integer, Equation> playersById = new TreeMap<Integer, Equation>();

  private ScoreCache scoreCache = new ScoreCache(pairingSolver);

  /**
   * Colors accepted for a game against a real opponent.
   */
  private String[] whiteColorCodes = {"W", "B"};

  /**
   * Color values that mean no color; allowed with a real opponent only for a "+" or "-" result.
   */
  private String[] NO_COLOR_CODES = {"-", ""};

  private String[] plusMinusCodes = {"+", "-"};

  /**
   * Result codes accepted in a bye slot; an empty one is later read as "Z".
   */
  private String[] byeCodes = {"U", "Z", "H", "F", ""};

  /**
   * Results that do not advance lastPlayedRound.
   */
  private GameResult[] byeTypes = {GameResult.PAB, GameResult.ZPB, GameResult.HPB, GameResult.FPB};

  /**
   * Game-result codes also accepted in a bye slot, where they are mapped onto bye codes.
   */
  private String[] resultCodes = {"+", "-", "=", ""};

  private String[] playedResultCodes = {"1", "=", "0", "W", "D", "L"};

  /**
   * Maps the first character of a played result to the outcome stored in the pairing.
   */
  private Map<Character, Outcome> resultMap = buildResultMap();

  /**
   * Hook for lines that have no numeric record type; the default ignores them.
   */
  protected void onUnknownLine(String line) {
  }


  /**
   * Called for a cell with a real opponent but no result; the default makes such games fail the
   * whole read.
   */
  protected void rejectUnplayedGame(int round, String resultCode) throws TrfFormatException {
    throw new TrfFormatException("Unplayed game in round " + round + " - raw data is: " + resultCode);
  }

  /**
   * Called after onEndOfInput; the check makes lastPlayedRound equal roundCount, so
   * completedRounds ends up as the round count from the longest player line.
   */
  protected void updateCompletedRounds() throws TrfFormatException {
    if (lastPlayedRound != roundCount) {
      lastPlayedRound = roundCount;
    }
    completedRounds = lastPlayedRound;
  }


  protected void onEndOfInput() throws TrfFormatException {
  }


  /**
   * When false, read runs the full solve; when true, it only checks each equation's consistency.
   */
  protected boolean isSimpleSolve() {
    return false;
  }


  @Override
  public void read(InputStream in, String eventName) throws TrfFormatException, IOException {

    ConfigValues cfg = new ConfigValues();
    model.setHeader(cfg);

    PlayerList plist = new PlayerList();
    model.setPlayers(plist);

    // Set up overall event configuration
    PlayerEntry pentry = new PlayerEntry();
    cfg.setTournamentData(pentry);

    EventInfo info = new EventInfo();
    pentry.setType(info);
    info.setType("Individual");
    info.setPairingSystem("Swiss Dutch");

    MeasurementSet set = new MeasurementSet();
    cfg.setConfiguration(set);

    EloList elo = new EloList();
    // FIDE is the only rating type, matching the rating each player line records.
    elo.getRatingTypeOrder().add("FIDE");
    set.setInitialRankings(elo);

    set.setPairingIDs(true);

    // Tie-break order is fixed: points, Buchholz cut 1, average performance rating of opponents,
    // then ID.
    TiebreakRules tbreaks = new TiebreakRules();
    tbreaks.getTieBreaks().add(Tiebreak.POINTS);
    tbreaks.getTieBreaks().add(Tiebreak.BUCHHOLZ_CUT_1);
    tbreaks.getTieBreaks().add(Tiebreak.AVERAGE_PERFORMANCE_RATING_OPPONENTS);
    tbreaks.getTieBreaks().add(Tiebreak.ID);
    set.setTieBreakers(tbreaks);

    BufferedReader br;
    String line;

    br = new BufferedReader(new InputStreamReader(in, "utf-8"));

    while ((line = br.readLine()) != null) {
      // Leading spaces are kept because every field is read from fixed columns.
      line = line.replaceAll("\\s*$", ""); // Trim only trailing whitespace

      try {
        parseLine(line);
      }
      catch (Exception e) {
        // Reading stops at the first failing line; format errors pass through and any other
        // exception is wrapped unchecked.
        e.printStackTrace();
        if (e instanceof TrfFormatException) {
          throw (TrfFormatException) e;
        }
        throw new RuntimeException(e);
      }
    }
    onEndOfInput();

    // Stored before updateCompletedRounds runs, so this keeps the value found in the data, while
    // the loops below use the updated one.
    cfg.setCompletedRounds(lastPlayedRound);
    cfg.setCurrentRound(roundCount);

    updateCompletedRounds();

    // Record the total number of rounds
    model.getHeader().setRoundsNumber(completedRounds);

    // Round dates from the trailing part of the 132 line
    if (trailingData != null) {
      // Each date sits in a 10-column slot starting at column 91, like the round cells; a trailing
      // part of 18 characters gives 18 / 10 + 1 = 2 dates, read at columns 0-8 and 10-18.
      int numRounds = trailingData.length() / 10 + 1;
      if (numRounds > roundCount) {
      }

      for (int r = 0; r < numRounds; r++) {
        DateValue dt = parseDate(parseText(trailingData, r * 10, r * 10 + 8));
        // Slots that parseDate returns as null leave that round's date unset.
        if (dt != null) {
          getRound(r + 1).setDate(dt);
        }
      }
    }

    for (Integer playerId = 1; playerId <= playerCount; playerId++) {

      int rplayed;
      if (roundsPerPlayer.containsKey(playerId)) {
        rplayed = roundsPerPlayer.get(playerId);
      }
      else {
        // Player number without a player line: add a placeholder
        assert (playerSequence < playerCount);
        // The placeholder gets an equation with no terms, so it joins the solve like any other
        // player.
        addPlaceholderPlayer(playerId);
        playersById.put(playerId, pairingSolver.newEquation());

        rplayed = 0;
      }

      // Rounds missing from a shorter line count as zero-point byes; a player with 3 cells and
      // lastPlayedRound 5 gets ZPB in rounds 4 and 5, both in the round and in the equation.
      if (rplayed < lastPlayedRound) {
        for (int r = rplayed + 1; r <= lastPlayedRound; r++) {
          getRound(r).getZpb().add(playerId);
          playersById.get(playerId).addVariable(GameResult.ZPB);
        }
      }
    }

    cfg.setPlayersNumber(playerCount);

    ColourRecord table = TournamentQueries.getOrCreateRounds(model);

    List<Round> bycandidates = null;
    for (Round r : table.getRounds()) {
      // parseGame marks the pairing-allocated bye with 0 once a second player claims it.
      if (!Integer.valueOf(0).equals(r.getPab())) {
        // Only rounds where several players claimed the pairing-allocated bye
        continue;
      }
      if (bycandidates == null) {
        bycandidates = new ArrayList<Round>();
      }

      bycandidates.add(r);
      assert (r.getFpb().size() >= 2);
      // All players on that round's full-point list leave the solve, because which of them
      // actually got the pairing-allocated bye is not known yet.
      for (Integer pid : r.getFpb()) {
        playersById.remove(pid);
      }
    }

    // Stays true unless a solve or check succeeds; true means default values are loaded.
    boolean solverReset = true;

    if (!isSimpleSolve()) {
      // Solve only when some score does not match the current result values
      boolean hasUnknown = false;
      for (Map.Entry<Integer, Equation> e : playersById.entrySet()) {
        Equation ee = e.getValue();
        if (pairingSolver.isSatisfied(ee)) {
          continue;
        }
        hasUnknown = true;
        break;
      }
      if (hasUnknown) {
        solverReset = false;
        List<Equation> plstReset = new ArrayList<Equation>(playersById.values());
        int gamesExcluded = 0;

        // Each pass feeds plstReset to the solver, adding equations that process does not report
        // as solved and checking the rest; an ArithmeticException ends the pass early.
        while (true) {
          for (Equation t : plstReset) {
            try {
              boolean solved = pairingSolver.process(SolverStep.SOLVED, t);
              if (!solved) {
                pairingSolver.process(SolverStep.ADD, t);
                continue;
              }

              pairingSolver.checkConsistency(t);
            }
            catch (ArithmeticException ae) {
              break; // solving or checking has failed
            }
          } // for (equations)

          boolean solved = true;
          try {
            // If the system is not solved, up to five retries follow, each feeding only the one to
            // three relations chosen below.
            solved = pairingSolver.process(SolverStep.SYSTEMCHECK, null);
            if (!solved && gamesExcluded < 5) {
              // Retry with extra relations between result values
              gamesExcluded++;
              Equation[] tecx = new Equation[3];
              // Retry 1 links WL with BL, 2 links WD with BD and HPB, 3 links WW with BW, FW and
              // FPB, 4 fixes FL at 0, and 5 links PAB with WW.
              switch (gamesExcluded) {
              case 1:
                tecx[0] = pairingSolver.pairEquation(GameResult.WL, GameResult.BL);
                break;

              case 2:
                tecx[0] = pairingSolver.pairEquation(GameResult.WD, GameResult.BD);
                tecx[1] = pairingSolver.pairEquation(GameResult.WD, GameResult.HPB);
                break;

              case 3:
                tecx[0] = pairingSolver.pairEquation(GameResult.WW, GameResult.BW);
                tecx[1] = pairingSolver.pairEquation(GameResult.WW, GameResult.FW);
                tecx[2] = pairingSolver.pairEquation(GameResult.WW, GameResult.FPB);
                break;

              case 4:
                tecx[0] = pairingSolver.singleVariableEquation(GameResult.FL, 0);
                break;
              case 5:
                tecx[0] = pairingSolver.pairEquation(GameResult.PAB, GameResult.WW);
                break;
              default:
              }
              plstReset = new ArrayList<Equation>();
              for (Equation t : tecx) {
                if (t == null) {
                  continue;
                }
                plstReset.add(t);
              }
              continue; // repeat the process with the added equations
            }
          }
          catch (ArithmeticException ae) {
            solved = false;
          }

          // Still unsolved after the retries, or failed with an exception: fall back to defaults.
          if (!solved) {
            solverReset = true;
          }
          break;
        }
      }
    }
    else {
      // Any failing check leaves solverReset true; with assertions off this means defaults are
      // loaded.
      try {
        for (Map.Entry<Integer, Equation> e : playersById.entrySet()) {
          Equation ee = e.getValue();
          pairingSolver.checkConsistency(ee);
        }
        solverReset = false;
      }
      catch (ArithmeticException ae) {
        assert (false);
      }
    }

    if (solverReset) {
      pairingSolver.loadDefaults();
    }

    fillDimensions(pairingSolver);

    // At this stage all results are already processed
    for (int r = 1; r <= lastPlayedRound; r++) {
      // Board order uses running scores, so it must come after the result values are final.
      scoreCache.sortGames(getRound(r));
    }

    if (bycandidates != null) {
      // Needs the running scores too, so it also runs after solving.
      assignRemainingPlayers(bycandidates);
    }

    // Derive a short event name from the full one when none is given
    String ename = null;
    if (eventName == null) {
      if ((ename = pentry.getName()) != null) {
        // Name without spaces.
        String ename0 = ename.replaceAll(" ", "");

        // Capital letters only, used as an abbreviation.
        String ename00 = ename.replaceAll("[^A-Z]", "");
        final int alen = 8; // Optimum abbreviation length
        int lname = ename0.length(); // Name length without spaces
        int labbr = ename00.length(); // Length of the capital-letter abbreviation

        // "Open Chess Championship" gives 21 letters without spaces against "OCC" of 3; 13 is
        // farther from 8 than 5, so "OCC" is taken.
        if (labbr >= 2) {
          // Take whichever is closer to the optimum length; a single capital is no abbreviation
          ename = (Math.abs(lname - alen) > Math.abs(labbr - alen)) ? ename00 : ename0;
        }
        else {
          // A name with at most one capital is cut to 12 characters, for example "Blitz cup"
          // becomes "Blitzcup".
          ename = ename0.substring(0, Math.min(lname, alen * 3 / 2));
        }
      }
      else {
        ename = "Unknown";
      }
    }
    else {
      ename = eventName;
    }

    pentry.setId(ename);
  }


  /**
   * Single-line processor.
   * 
   * @param line single line from the TRF, trailing whitespace trimmed.
   * @throws TrfFormatException if a player line cannot be parsed.
   */
  private void parseLine(String line) throws TrfFormatException {
    String content;
    // Lines shorter than four characters are skipped without reaching onUnknownLine.
    if (line.length() < 4) {
      return;
    }

    PlayerEntry entry = model.getHeader().getTournamentData();

    // The record type is the number in columns 0-3, so "001" reads as 1.
    Integer rtype = parseInteger(line, 0, 3);
    if (rtype == null) {
      // No record number at the start of the line
      onUnknownLine(line);
      return;
    }

    // Value part of a header record, trimmed at both ends.
    content = line.substring(4).trim();

    // Record types not listed here are ignored.
    switch (rtype) {
    case 1:
      parsePlayerLine(line);
      break;

    case 102: // chief arbiter
    case 112: // deputy arbiter
    {
      PlayerEntry.EntryMember component = new PlayerEntry.EntryMember();
      entry.getArbiters().add(component);

      PlayerName name = new PlayerName();
      component.setIdentity(name);

      // The arbiter's name is everything from column 4 to the end of the line.
      name.setSimpleName(parseText(line, 4, line.length()));
      component.setRole(rtype == 112 ? Role.DEPUTY : Role.CHIEF);
    }
      break;

    case 12:
      entry.setName(content);
      break;

    case 22:
      entry.setPlace(content);
      break;

    case 32:
      entry.setFederation(content);
      break;

    case 42:
      entry.setStartingDate(parseDate(content));
      break;

    case 52:
      entry.setEndingDate(parseDate(content));
      break;

    case 122:
      entry.setMoveRate(content);
      break;

    case 132:
      // Anything past column 91 holds the round dates
      int addOn = 91;
      // A shorter 132 line gives no round dates; if the record repeats, the last one with dates
      // wins.
      if (line.length() > addOn) {
        trailingData = line.substring(addOn);
      }
      break;
    }
  }


  /**
   * Default processor for the player metadata line (starting with "001")
   */
  final void parsePlayerLine(String line) throws TrfFormatException {
    // Any failure, including a TrfFormatException from readPlayerResults, is rethrown as a format
    // error that quotes the whole line.
    try {
      // A blank or non-numeric player number fails here on unboxing.
      int playerId = parseInteger(line, 4, 8);
      Player pentry = new Player();
      model.getPlayers().getPlayers().add(pentry);

      pentry.setPairingID(playerId);
      pentry.setRankingID(++playerSequence);

      if (playerId > playerCount) {
        playerCount = playerId;
      }

      String xsex = parseText(line, 9, 10).toUpperCase();

      Player.PlayerEntry stamp = new Player.PlayerEntry();
      pentry.getRatings().add(stamp);

      stamp.setType("FIDE");
      String title = parseText(line, 10, 13);
      if (!title.equals("")) {
        // An unknown title code is ignored
        try {
          stamp.setTitle(titles.find(title.toUpperCase()));
        }
        catch (Exception e) {
        }
      }

      PlayerName name = new PlayerName();
      name.setSimpleName(parseText(line, 14, 47));

      // "W" or "F" marks a woman and "M" a man; any other value leaves the sex unset.
      boolean female = xsex.equals("W") || xsex.equals("F");
      if (female || xsex.equals("M")) {
        name.setFemaleSex(female);
      }
      if (pentry.getMainIdentity() == null) {
        pentry.setMainIdentity(name);
      }

      // Rating from columns 48-52; a missing rating is stored as 0.
      Integer rating = parseInteger(line, 48, 52);
      stamp.setValue(rating != null ? rating : 0);

      String federation = parseText(line, 53, 56);
      if (federation.length() > 0) {
        pentry.setCountry(federation);
      }

      // FIDE ID from columns 57-68.
      stamp.setId(parseText(line, 57, 68));

      String dob = parseText(line, 69, 79);
      pentry.setBirthDay(parseDate(dob));

      // Score and round results
      readPlayerResults(line, playerId);
    }
    catch (Exception e) {
      throw new TrfFormatException("Unexpected format of player line: " + line, e);
    }
  }


  final void readPlayerResults(String pline, int playerId) throws TrfFormatException {
    // The stated score becomes the equation's constant, and each round result is added as a term.
    Equation scoreExpr = pairingSolver.newEquation(); // Score as a sum of result values
    playersById.put(playerId, scoreExpr);

    {
      // Score from columns 80-84; a blank or non-numeric value throws and fails the line.
      float score = Float.valueOf(parseText(pline, 80, 84));
      scoreExpr.setConstant(score);
    }

    int llen = pline.trim().length();
    // Cells start at column 91 and repeat every 10 columns: a trimmed length of 99 gives 1 round,
    // 109 gives 2.
    int rcount = (llen < 91) ? 0 : ((llen - 91) / 10 + 1);
    if (rcount > 0) {
      if (model.getRounds() == null) {
        model.setRounds(new ColourRecord());
      }
    }
    roundsPerPlayer.put(playerId, rcount);

    roundCount = Math.max(rcount, roundCount);

    // Starts at 81 and advances by 10 before use, so the first cell begins at column 91.
    int on = 80 + 1;
    for (Integer i = 1; i <= rcount; i++) {
      on += 10;
      // A cell spans 8 columns, cut at the trimmed end for the last cell.
      int eon = on + 8;
      if (eon > llen) {
        eon = llen;
      }

      String cell = pline.substring(on, eon);
      GameResult res = parseGame(cell, i, playerId);
      // A scheduled game goes to rejectUnplayedGame; if that hook returns, the round adds no term
      // and no cached result.
      if (res == null) {
        rejectUnplayedGame(i, cell);
      }
      else {
        if (!Arrays.asList(byeTypes).contains(res)) {
          lastPlayedRound = Math.max(lastPlayedRound, i);
        }
        scoreExpr.addVariable(res);
        scoreCache.putGame(playerId, i, res);
      }
    }
  }


  /**
   * The letter codes W, D and L map to the quick variants of win, draw and loss.
   */
  private Map<Character, Outcome> buildResultMap() {
    Map<Character, Outcome> map = new HashMap<Character, Outcome>();
    map.put('1', Outcome.WIN);
    map.put('=', Outcome.DRAW);
    map.put('0', Outcome.LOSS);
    map.put('W', Outcome.QUICKWIN);
    map.put('D', Outcome.QUICKDRAW);
    map.put('L', Outcome.QUICKLOSS);
    return map;
  }


  /**
   * Parses one round cell (game data for one player in one round) of a player line.
   * 
   * @param line - the round cell
   * @param on - round number
   * @param playerId - player number
   * @return the result code, or null for a scheduled game
   * @throws TrfFormatException
   */
  GameResult parseGame(String line, final int on, final int playerId) throws TrfFormatException {
    // Columns 0-3 of the cell hold the opponent; the "0" prefix makes an empty field read as
    // opponent 0, the bye slot.
    int oppo = Integer.valueOf("0" + parseText(line, 0, 4)); // "<oppo>"
    String result = parseText(line, 7, 8).toUpperCase(); // "<result>"
    String color = parseText(line, 5, 6).toUpperCase(); // "<color>"

    String id = String.format("[R%02d-P%04d]:%5s%1s%1s", on, playerId, oppo, color, result);

    // With a real opponent, only played or "+"/"-" results are accepted; an empty result marks a
    // scheduled game as "S".
    if (oppo != 0) {
      // the game has the real opponent
      if (!Arrays.asList(playedResultCodes).contains(result) && !Arrays.asList(plusMinusCodes).contains(result)) {
        if (!result.equals("")) {
          throw new TrfFormatException("Unknown result '" + result + "' for a scheduled game (" + playerId + " - " + oppo + ") in round " + on);
        }
        // + scheduled game (not yet played).
        result = "S";
      }
    }
    else {
      // Special "BYE" slot
      if (!Arrays.asList(byeCodes).contains(result)) {
        if (!Arrays.asList(resultCodes).contains(result)) {
          throw new TrfFormatException("Unknown bye result '" + result + "' in round " + on + " for player " + playerId);
        }
        // Map a result code onto a bye code
        result = result.replace("=", "H").replace("-", "Z").replace("+", "U");
      }

      if (result.equals("")) {
        // No bye result counts as "Z"
        result = "Z";
      }
    }

    if (oppo == 0) {
      // Special "BYE" slot	
      if (!Arrays.asList(NO_COLOR_CODES).contains(color)) {
        // Any color of a bye is ignored
      }
      // A bye slot always records no color.
      color = "-";
    }
    else if (!Arrays.asList(whiteColorCodes).contains(color)) {
      // A missing or "-" color is accepted only for a "+" or "-" result; anything else is a format
      // error.
      if (!Arrays.asList(this.NO_COLOR_CODES).contains(color) || !Arrays.asList(plusMinusCodes).contains(result)) {
        throw new TrfFormatException("Unknown color '" + result + "' for a scheduled game (" + playerId + " - " + oppo + ") in round " + on);
      }
      color = "-";
    }

    Round r = getRound(on);

    // Record the result in the round
    if (oppo == 0) {
      assert (Arrays.asList(byeCodes).contains(result));

      switch (result.charAt(0)) {
      case 'F':
        r.getFpb().add(playerId);
        break;

      case 'H':
        r.getHpb().add(playerId);
        break;

      case 'U':
        // A second claimant moves every claimant to the full-point list and marks the bye with 0
        Integer x = r.getPab();
        // If players 5, 9 and 12 claim it in that order, the bye first goes to 5, then the
        // full-point list becomes 9, 5 with the bye set to 0, and then 12 is appended.
        if (x == null) {
          r.setPab(playerId);
        }
        else {
          r.getFpb().add(playerId);
          if (x != 0) {
            r.getFpb().add(x);
            r.setPab(0);
          }
        }
        break;

      case 'Z':
        r.getZpb().add(playerId);
        break;

      default:
        break;
      }
    }
    else {
      // Two players are registered as opponents in the same round
      PairingEntry ccheck = findPairingEither(on, playerId, oppo);
      if (ccheck == null) {
        ccheck = new PairingEntry();
        if (r.getPairings() == null) {
          r.setPairings(new PairingList());
        }
        r.getPairings().getPairings().add(ccheck);
      }
      // A forfeit stores the player with its color, or in the no-color list, and puts it in the
      // round's forfeit-win or forfeit-loss list.
      if (Arrays.asList(plusMinusCodes).contains(result)) {
        // A "+" or "-" result
        if (color.equals("W")) {
          ccheck.setDnpHadWhite(playerId);
        }
        else if (color.equals("B")) {
          ccheck.setDnpHadBlack(playerId);
        }
        else {
          ccheck.getDnp().add(playerId);
        }
        (result.equals("+") ? r.getFw() : r.getFl()).add(playerId);
      }
      else {
        if (color.equals("W")) {
          ccheck.setWhite(playerId);
        }
        else {
          ccheck.setBlack(playerId);
        }
        // A scheduled game places the player in the pairing but records no result.
        if (!result.equals("S")) {
          // Record the played game's result for this color
          ColorOutcome otc = ccheck.getResult();
          if (otc == null) {
            otc = new ColorOutcome();
            ccheck.setResult(otc);
          }
          Outcome res = resultMap.get(result.charAt(0));
          if (color.equals("W")) {
            otc.setWhiteResult(res);
          }
          else {
            otc.setBlackResult(res);
          }
        }
      }
    }

    // The code is looked up from color followed by result, such as "W1" or "-Z"; null marks a
    // scheduled game.
    return result.equals("S") ? null : GameResult.fromCode(color + result);
  }


  /**
   * Adds a player with an empty name and a FIDE rating of 0, taking the next ranking ID like a
   * parsed player.
   */
  private void addPlaceholderPlayer(int playerId) {
    Player pentry = new Player();
    model.getPlayers().getPlayers().add(pentry);

    pentry.setPairingID(playerId);
    pentry.setRankingID(++playerSequence);

    PlayerName pname = new PlayerName();
    pentry.setMainIdentity(pname);
    pname.setSimpleName("");

    Player.PlayerEntry stamp = new Player.PlayerEntry();
    pentry.getRatings().add(stamp);
    stamp.setType("FIDE");
    stamp.setValue(0);
  }


  void assignRemainingPlayers(List<Round> candidates) {
    // Each conflicting bye goes to a claimant without an earlier bye or forfeit win:
    // the lowest score first, then the highest player number
    for (Round round : candidates) {
      int rid = round.getRoundNumber();
      Integer chosen = null;
      float lowestScore = Float.MAX_VALUE;
      for (Integer claimant : round.getFpb()) {
        boolean settled = false;
        // A claimant who received the pairing-allocated bye or a forfeit win in an earlier round
        // is not eligible.
        for (Round prevRound : model.getRounds().getRounds()) {
          int prid = prevRound.getRoundNumber();
          if (prid < rid) {
            if (claimant.equals(prevRound.getPab()) || prevRound.getFw().contains(claimant)) {
              settled = true;
              break;
            }
          }
        }
        if (settled) {
          continue;
        }

        // Score of the candidate before this round
        float score = scoreCache.computeScore(claimant, rid);

        // Rules: 
        // - first - the lowest score
        // - second - the highest id
        if (!(score < lowestScore || score == lowestScore && claimant > chosen)) {
          continue;
        }

        chosen = claimant;
        lowestScore = score;
      }
      // If no claimant is eligible, the bye is set to null and every claimant stays on the
      // full-point list.
      round.setPab(chosen);
      if (chosen != null) {
        round.getFpb().remove(chosen);
      }
    }
  }


  /**
   * Caches each player's result per round under "player#round" keys and turns them into running
   * scores with the solver's values.
   */
  static class ScoreCache {

    private ScoreSolver solver;

    private Map<String, GameResult> gameResults = new HashMap<String, GameResult>();

    /**
     * Memoized score after the round in the key, for rounds 2 and later.
     */
    private Map<String, Float> cumulativeScores = new HashMap<String, Float>();


    ScoreCache(ScoreSolver solver) {
      this.solver = solver;
    }


    void putGame(int playerId, int round, GameResult code) {
      String gcode = playerId + "#" + round;

      gameResults.put(gcode, code);
    }


    /**
     * Returns the score before the given round: 0 for round 1, round 1's value for round 2,
     * otherwise the score before the previous round plus that round's value. If round 1 is worth 1
     * and round 2 is worth 0.5, the score before round 3 is 1.5, stored under "p#2".
     */
    float computeScore(int playerId, int round) {
      if (round <= 1) {
        return 0;
      }
      String ckey = playerId + "#" + (round - 1);

      if (cumulativeScores.containsKey(ckey)) {
        return cumulativeScores.get(ckey);
      }

      GameResult res = gameResults.get(ckey);
      float val = solver.getValue(res);
      if (round == 2) {
        return val;
      }

      float v = computeScore(playerId, round - 1);
      cumulativeScores.put(ckey, v + val);
      return v + val;
    }


    void sortGames(Round round) {
      int rid = round.getRoundNumber();
      if (round.getPairings() == null) {
        // No pairings in this round
        return;
      }

      // A sorted set keeps only one of entries comparing equal, so ScoreOrder ends with a
      // player-number tie-break.
      SortedSet<GameEntry> ordered = new TreeSet<GameEntry>(new ScoreOrder());
      for (PairingEntry ee : round.getPairings().getPairings()) {
        // For a forfeit pairing without a black player, the players come from the no-color list or
        // from the forfeit color fields.
        int white = ee.getBlack() != null ? ee.getWhite() : (ee.getDnp().size() > 0 ? ee.getDnp().get(0) : ee.getDnpHadWhite());
        int black = ee.getBlack() != null ? ee.getBlack() : (ee.getDnp().size() > 0 ? ee.getDnp().get(1) : ee.getDnpHadBlack());

        float whiteScore = computeScore(white, rid);
        float blackScore = computeScore(black, rid);
        GameEntry e = new GameEntry(white, black, whiteScore, blackScore, ee);
        ordered.add(e);
      }

      // The pairing list is rebuilt in sorted order with boards numbered from 1.
      round.getPairings().getPairings().clear();
      int on = 0;
      for (GameEntry ek : ordered) {
        ek.game.setBoardNumber(++on);
        round.getPairings().getPairings().add(ek.game);
      }
    }

    private class ScoreOrder implements Comparator<GameEntry> {

      /**
       * A game of 2.0 against 2.0 goes before one of 2.0 against 1.5, since the top scores tie and
       * the lower score 2.0 is higher.
       */
      @Override
      public int compare(GameEntry o1, GameEntry o2) {
        if (o1.highScore > o2.highScore) {
          return -1;
        }
        if (o1.highScore < o2.highScore) {
          return 1;
        }
        // Then the higher of the lower scores, then the lower player number
        if (o1.lowScore > o2.lowScore) {
          return -1;
        }
        if (o1.lowScore < o2.lowScore) {
          return 1;
        }
        if (o1.opponent < o2.opponent) {
          return -1;
        }
        if (o1.opponent > o2.opponent) {
          return 1;
        }
        return 0;
      }

    }

    /**
     * Sort key for one game: the higher and lower running score of its two players, and the player
     * with the higher score, or the lower number on equal scores.
     */
    private class GameEntry {
      private int opponent;

      private float highScore;

      private float lowScore;

      private PairingEntry game;


      GameEntry(int wid, int bid, float wvle, float bvle, PairingEntry ee) {
        game = ee;

        if (wvle >= bvle) {
          highScore = wvle;
          lowScore = bvle;

          // On equal scores the lower number is used: white 12 against black 5, both on 1.0, gives
          // 5.
          opponent = (wvle == bvle && bid < wid) ? bid : wid;
        }
        else if (bvle > wvle) {
          opponent = bid;
          highScore = bvle;
          lowScore = wvle;
        }
      }

    }

  }

}
