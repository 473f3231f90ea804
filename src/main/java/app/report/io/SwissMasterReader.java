/*
 * Reads a fixed-width tournament text file into the model. The file has a header line of counts,
 * then one line per player with a 65-character record followed by one 11-character game field per
 * round, then a line whose text after the first character is the tournament name. read fills the
 * header, rounds and players, then replays each player's game fields in RankComparator order
 * through addGameResult. addGameResult builds pairings board by board, so the second player seen
 * on a board completes the pairing the first one opened. Score values go into a ScoreSolver: 3/1/0
 * when the fifth header token is 1, the default weights otherwise.
 */
package app.report.io;

import tournament.pairing.RankComparator;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.TournamentText;
import app.tournament.model.ColorOutcome;
import app.tournament.model.ColourRecord;
import app.tournament.model.ConfigValues;
import app.tournament.model.EloList;
import app.tournament.model.MeasurementSet;
import app.tournament.model.Outcome;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Player;
import app.tournament.model.PlayerEntry;
import app.tournament.model.PlayerList;
import app.tournament.model.PlayerName;
import app.tournament.model.Round;

import app.lookup.TournamentLoader;
import app.settings.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

public class SwissMasterReader extends RecordReader
{
// ------------------------------ FIELDS ------------------------------

    private static Log log = null;

// -------------------------- OTHER METHODS --------------------------

    @Override
    public void read(InputStream stream, String fileName) throws FileNotFoundException, IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = reader.readLine();
        // The header line is split on whitespace into players, rounds, completed games, current
        // round count and an optional fifth token.
        StringTokenizer tokenizer = new StringTokenizer(line);
        assert tokenizer.countTokens() >= 4;

        ConfigValues configValues = new ConfigValues();
        model.setHeader(configValues);
        // The configuration is loaded by file name and attached to the header before any player
        // line is parsed, because parsePlayer reads its rating order.
        MeasurementSet ms = TournamentLoader.load(fileName);
        configValues.setConfiguration(ms);
        ms.setPairingIDs(false);

        configValues.setPlayersNumber(Integer.valueOf(tokenizer.nextToken()));
        configValues.setRoundsNumber(Integer.valueOf(tokenizer.nextToken()));
        int gameCount = Integer.valueOf(tokenizer.nextToken());
        int roundCount = Integer.valueOf(tokenizer.nextToken());
        configValues.setCurrentRound(roundCount);

        ScoreSolver solver = new ScoreSolver();

        // hasMoreTokens makes the fifth token optional; a missing token or any value other than 1
        // keeps the default weights.
        boolean threePointWins = tokenizer.hasMoreTokens() && Integer.valueOf(tokenizer.nextToken()) == 1;
        if (threePointWins)
        {
            // With three-point wins, every listed win and full-point bye scores 3, draws and
            // half-point byes score 1, and losses and zero-point byes score 0.
            GameResult[] wins = {
                    GameResult.WW, GameResult.BW, GameResult.FW, GameResult.FPB, GameResult.PAB
            };
            for (GameResult win : wins)
            {
                solver.setValue(win, 3);
            }
            GameResult[] draws = {
                GameResult.WD, GameResult.BD, GameResult.HPB
            };
            for (GameResult draw : draws)
            {
                solver.setValue(draw, 1);
            }
            GameResult[] loss = {
                    GameResult.WL, GameResult.BL, GameResult.FL, GameResult.ZPB
            };
            for (GameResult l : loss)
            {
                solver.setValue(l, 0);
            }
        }
        else
        {
            solver.loadDefaults();
        }
        fillDimensions(solver);

        //Pairing list dimension
        if (roundCount > 0)
        {
            ColourRecord cr = new ColourRecord();
            model.setRounds(cr);
            // Rounds 1 to roundCount each start with an empty pairing list, so addGameResult can
            // look them up by number.
            for (int i = 1; i <= roundCount; i++)
            {
                Round r = new Round();
                r.setRoundNumber(i);
                cr.getRounds().add(r);
                r.setPairings(new PairingList());
            }
        }
        configValues.setCompletedRounds(gameCount);

        PlayerList pl = new PlayerList();
        model.setPlayers(pl);

        int N = configValues.getPlayersNumber();
        // Indexed by pairing ID minus one, so pairing IDs must run from 1 to N; the game text
        // waits until all players are loaded, because opponents are resolved against the player
        // list.
        String[] playerGames = new String[N];
        //Read PLAYERS
        for (int i = 1; i <= N; i++)
        {
            line = reader.readLine();
            // The first 65 characters hold the player record; the rest of the line is the game
            // text.
            Player player = parsePlayer(line.substring(0, 65));
            pl.getPlayers().add(player);
            //extract next text substring and handle it after ordering
            playerGames[player.getPairingID() - 1] = line.substring(65);
        }

        int nrounds = model.getHeader().getCurrentRound();
        // RankComparator order decides which player of each board is seen first and therefore
        // opens the pairing.
        SortedSet<Player> players = new TreeSet<Player>(new RankComparator());
        players.addAll(pl.getPlayers());
        for (Player p : players)
        {
            int pid = p.getPairingID();
            String games = playerGames[pid - 1];
            int start = 0;
            // The field for round r starts at 11*(r-1), so round 3 starts at 22; the game text
            // needs 11 characters for each current round.
            for (int r = 1; r <= nrounds; r++)
            {
                addGameResult(games.substring(start, start + 11), pid, p.getPairingID(), r);
                start += 11;
            }
        }

        PlayerEntry pe = new PlayerEntry();
        // The line after the players, minus its first character, is the tournament name; the file
        // name, when given, becomes its id.
        line = reader.readLine().substring(1);
        pe.setName(line);
        configValues.setTournamentData(pe);

        if (fileName != null)
        {
            pe.setId(fileName);
        }
        reader.close();
    }

    Player parsePlayer(String line)
    {
        Player player = new Player();
        // The leading space makes substring indices equal 1-based column positions, so the name
        // occupies columns 9 to 34.
        line = " " + line;

        player.setRankingID(parseInteger(line, 1, 4));
        player.setPairingID(parseInteger(line, 5, 8));
        PlayerName pn = new PlayerName();
        pn.setSimpleName(line.substring(9, 35).trim());
        player.setMainIdentity(pn);

        Player.PlayerEntry pe = new Player.PlayerEntry();
        pe.setValue(parseInteger(line, 36, 40));
        // Default rating types, replaced by the first one or two entries of the configuration's
        // rating order when those exist.
        String firstRatingType = "FIDE";
        String secondRatingType = "Unknown";
        MeasurementSet ms = model.getHeader().getConfiguration();
        if (ms != null)
        {
            EloList el = ms.getInitialRankings();
            if (el != null)
            {
                List<String> entries = el.getRatingTypeOrder();
                if (entries != null && entries.size() >= 1)
                {
                    firstRatingType = entries.get(0);
                    if (entries.size() > 1)
                    {
                        secondRatingType = entries.get(1);
                    }
                }
            }
        }

        // A blank rating-type column selects the first type, and any other character selects the
        // second.
        pe.setType(line.substring(40, 41).trim().equals("") ? firstRatingType : secondRatingType);
        String titleText = line.substring(42, 45).trim();
        if (!titleText.equals(""))
        {
            try
            {
                // requireNonNull turns a failed title lookup into an exception, so unknown title
                // text is stored as the category instead.
                pe.setTitle(Objects.requireNonNull(titles.find(titleText)));
            }
            catch (Exception e)
            {
                //error parsing title
                pe.setCategory(titleText);
            }
        }
        String fideId = line.substring(51, 59).trim();
        if (!fideId.equals(""))
        {
            pe.setId(fideId);
        }
        player.getRatings().add(pe);

        String comp = line.substring(47, 50).trim();
        // The fromIsCountry or fromIsRegion setting forces the choice; otherwise a three-character
        // code is a country, a shorter nonblank one a region, and a blank one is not stored.
        if (Config.getBoolean("fromIsCountry", false))
        {
            player.setCountry(comp);
        }
        else if (Config.getBoolean("fromIsRegion", false))
        {
            player.setRegion(comp);
        }
        else if (comp.length() == 3)
        {
            player.setCountry(comp);
        }
        else if (comp.length() > 0)
        {
            player.setRegion(comp);
        }

        return player;
    }

    /**
     * The second character must be a digit. The first is a base-36 tens digit, so "A5" gives
     * 10*10+5 = 105, "15" gives 15 and " 5" gives 5.
     */
    private Integer parseBase36(String txt)
    {
        assert txt.length() == 2;
        Integer key = parseInteger(txt, 1, 2);
        if (key == null)
        {
            return null;
        }
        // A blank tens position counts as 0, so " 7" gives 7, and lower-case letters count as
        // upper-case.
        char carat = txt.toUpperCase().replace(' ', '0').charAt(0);
        return key + 10 * (carat <= '9' ? carat - '0' : 10 + carat - 'A');
    }

    void addGameResult(String lin, int startNumber, int playerId, int roundNbr)
    {
        Round round = getRound(roundNbr);

        //shift by one so that the field positions start at 1
        lin = " " + lin;

        // With the shift, column 1 holds the pending flag, columns 3-4 the board, column 5 the
        // colour, column 6 the result and columns 8-10 the opponent number.
        String s1 = lin.substring(1, 2);
        String sr = lin.substring(6, 7);
        String ss = lin.substring(8, 11).trim();
        Integer board = parseBase36(lin.substring(3, 5));
        String col = lin.substring(5, 6);
        // A 'd' in column 1 marks the game as pending.
        boolean pending = s1.equals("d");

        // A pending flag, a missing board, or a colour or score of "-" means the game was not played
        // over the board.
        if (pending || board == null || col.equals("-") || ss.equals("-"))
        {
            //not a played game
            if (sr.equals("0"))
            {
                (board != null ? round.getFl() : round.getZpb()).add(playerId);
            }
            else if (sr.equals("1"))
            {
                if (board != null)
                {
                    round.getFw().add(playerId);
                }
                else
                {
                    // The first full-point bye without a board becomes the pairing bye, and any
                    // further ones go into the full-point list.
                    if (round.getPab() == null)
                    {
                        round.setPab(Integer.valueOf(playerId));
                    }
                    else
                    {
                        round.getFpb().add(playerId);
                    }
                }
            }
            else if (sr.equals("\u00AB"))
            {
                // The marker character puts the player in the Hpb list whether or not there is a
                // board; a result other than '0', '1' or this marker adds the player to no list.
                round.getHpb().add(playerId);
            }
            // A board number, even on an unplayed game, places the player in that board's Dnp
            // list, and the pairing entry is created when this player is the first seen on the
            // board.
            if (board != null)
            {
                PairingEntry pe2 = findPairing(roundNbr, board);
                if (pe2 == null)
                {
                    pe2 = new PairingEntry();
                    if (round.getPairings() == null)
                    {
                        round.setPairings(new PairingList());
                    }
                    round.getPairings().getPairings().add(pe2);
                    pe2.setBoardNumber(board);
                }
                pe2.getDnp().add(playerId);
            }
            return;

        }

        Integer opponentNumber = parseInteger(lin, 8, 11);
        // The opponent number from columns 8-10 is resolved to that player's pairing ID.
        int opponent = findPlayerByNumber(opponentNumber).getPairingID();
        // The result code is the colour letter followed by the result character, with the marker
        // character replaced by '='; colour B and result 0 give "B0".
        GameResult roundResult = GameResult.fromCode(col + (sr.equals("\u00AB") ? "=" : sr));
        assert roundResult != null;
        boolean white = col.equals("W");

        //If board is non-null, this is not a bye/zpb/... game, so it's a real pairing.
        boolean playedGame = false;
        PairingEntry pairing;
        // The first player seen on a board creates the pairing, with colours taken from its own
        // colour letter; the second player finds it, which sets playedGame.
        if (!pending && board != null)
        {
            pairing = findPairing(roundNbr, board);
            if (pairing != null)
            {
                playedGame = true;
            }
            else
            {
                pairing = new PairingEntry();
                pairing.setBoardNumber(board);
                pairing.setResult(new ColorOutcome());
                if (white)
                {
                    pairing.setWhite(playerId);
                    pairing.setBlack(opponent);
                }
                else
                {
                    pairing.setWhite(opponent);
                    pairing.setBlack(playerId);
                }

                if (round.getPairings() == null)
                {
                    round.setPairings(new PairingList());
                }
                round.getPairings().getPairings().add(pairing);
            }
            ColorOutcome colorOutcome = pairing.getResult();
            // Each player's result is applied to the shared outcome, so a played board receives
            // both sides.
            TournamentText.applyResult(colorOutcome, roundResult);
            // When, after both sides, the outcome shows a win for white and for black, the result
            // is cleared to null.
            if (playedGame && colorOutcome.getWhiteResult().equals(Outcome.WIN) && colorOutcome.getBlackResult().equals(Outcome.WIN))
            {
                pairing.setResult(null);
            }
        }
    }
}
