package app.report.io;

import tournament.pairing.PlayerOrdering;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.TournamentText;
import tournament.pairing.model.ColorOutcome;
import tournament.pairing.model.ColourRecord;
import tournament.pairing.model.ConfigValues;
import tournament.pairing.model.EloList;
import tournament.pairing.model.MeasurementSet;
import tournament.pairing.model.Outcome;
import tournament.pairing.model.PairingEntry;
import tournament.pairing.model.PairingList;
import tournament.pairing.model.Player;
import tournament.pairing.model.PlayerEntry;
import tournament.pairing.model.PlayerList;
import tournament.pairing.model.PlayerName;
import tournament.pairing.model.Round;

import app.lookup.TournamentLoader;
import app.settings.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Reads the fixed-column record format: a header line, one line per player, and then a trailing
 * entry line.
 */
public class TrfReader2 extends RecordReader
{
// ------------------------------ FIELDS ------------------------------

    private static Log log6 = null;

// -------------------------- OTHER METHODS --------------------------

    @Override
    public void read(InputStream stream, String fileName) throws FileNotFoundException, IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = reader.readLine();
        StringTokenizer tokenizer = new StringTokenizer(line);
        assert tokenizer.countTokens() >= 4;

        ConfigValues configValues = new ConfigValues();
        model.setConfigValues(configValues);
        MeasurementSet ms = TournamentLoader.load(fileName);
        configValues.setMeasurementSet(ms);
        ms.setRanking(false);

        configValues.setFirstHeaderNumber(Integer.valueOf(tokenizer.nextToken()));
        configValues.setSecondHeaderNumber(Integer.valueOf(tokenizer.nextToken()));
        int gameCount = Integer.valueOf(tokenizer.nextToken());
        int roundCount = Integer.valueOf(tokenizer.nextToken());
        configValues.setRoundCount(roundCount);

        ScoreSolver solver = new ScoreSolver();

        // An optional fifth header token equal to 1 selects 3/1/0 scoring; otherwise the default
        // weights are used.
        boolean boolPoints = tokenizer.hasMoreTokens() && Integer.valueOf(tokenizer.nextToken()) == 1;
        if (boolPoints)
        {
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
            model.setColourRecord(cr);
            for (int i = 1; i <= roundCount; i++)
            {
                Round r = new Round();
                r.setNumber(i);
                cr.getRounds().add(r);
                r.setPairingList(new PairingList());
            }
        }
        configValues.setGameCount(gameCount);

        PlayerList pl = new PlayerList();
        model.setPlayerList(pl);

        int N = configValues.getPlayerCount();
        String[] playerGames = new String[N];
        //Read PLAYERS
        for (int i = 1; i <= N; i++)
        {
            line = reader.readLine();
            // The first 65 columns describe the player, and the rest holds the round results.
            Player player = parsePlayer(line.substring(0, 65));
            pl.getPlayers().add(player);
            //extract next text substring and handle it after ordering
            playerGames[player.getStartNumber() - 1] = line.substring(65);
        }

        int nrounds = model.getConfigValues().getNumberOfRounds();
        SortedSet<Player> players = new TreeSet<Player>(new PlayerOrdering.RankComparator());
        players.addAll(pl.getPlayers());
        // Results are added in rank order, so whichever player is read first creates a shared
        // pairing entry and the opponent reuses it.
        for (Player p : players)
        {
            int pid = p.getStartNumber();
            String games = playerGames[pid - 1];
            int start = 0;
            for (int r = 1; r <= nrounds; r++)
            {
                // Each round takes an 11-character field, so the line must be at least 65 + 11 ×
                // rounds characters long.
                addGameResult(games.substring(start, start + 11), pid, p.getId(), r);
                start += 11;
            }
        }

        PlayerEntry pe = new PlayerEntry();
        line = reader.readLine().substring(1);
        pe.setText(line);
        configValues.setPlayerEntry(pe);

        if (fileName != null)
        {
            pe.setFileName(fileName);
        }
        reader.close();
    }

    Player parsePlayer(String line)
    {
        Player player = new Player();
        // A leading space makes substring positions match 1-based column numbers.
        line = " " + line;

        player.setRank(parseInteger(line, 1, 4));
        player.setStartNumber(parseInteger(line, 5, 8));
        PlayerName pn = new PlayerName();
        pn.setName(line.substring(9, 35).trim());
        player.setName(pn);

        Player.PlayerEntry pe = new Player.PlayerEntry();
        pe.setRating(parseInteger(line, 36, 40));
        String defaultWs = "FIDE";
        String defaultw2 = "Unknown";
        MeasurementSet ms = model.getConfigValues().getMeasurementSet();
        if (ms != null)
        {
            EloList el = ms.getEloList();
            if (el != null)
            {
                List<String> entries = el.getEntries();
                if (entries != null && entries.size() >= 1)
                {
                    defaultWs = entries.get(0);
                    if (entries.size() > 1)
                    {
                        defaultw2 = entries.get(1);
                    }
                }
            }
        }

        // A blank flag column selects the first list entry, and a filled one selects the second.
        pe.setRatingType(line.substring(40, 41).trim().equals("") ? defaultWs : defaultw2);
        String ratingtxt = line.substring(42, 45).trim();
        if (!ratingtxt.equals(""))
        {
            try
            {
                pe.setRatingCode(valueSets.lookup(ratingtxt));
            }
            catch (Exception e)
            {
                //error parsing rating
                pe.setRatingText(ratingtxt);
            }
        }
        String birthDate = line.substring(51, 59).trim();
        if (!birthDate.equals(""))
        {
            pe.setBirthDate(birthDate);
        }
        player.getRatings().add(pe);

        // The config flags force the code to be read as a country or a region. Without them, a
        // 3-letter code is a country and any other non-empty code is a region.
        String comp = line.substring(47, 50).trim();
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
     * 10*10+5 = 105 and "15" gives 15.
     */
    private Integer parseBase36(String txt)
    {
        assert txt.length() == 2;
        Integer key = parseInteger(txt, 1, 2);
        if (key == null)
        {
            return null;
        }
        char carat = txt.toUpperCase().charAt(0);
        return key + 10 * (carat <= '9' ? carat - '0' : 10 + carat - 'A');
    }

    void addGameResult(String lin, int startNumber, int playerId, int roundNbr)
    {
        Round round = getCell(roundNbr);

        //shift by one so that the field positions start at 1
        lin = " " + lin;

        String s1 = lin.substring(1, 2);
        String sr = lin.substring(6, 7);
        String ss = lin.substring(8, 11).trim();
        Integer ID = parseBase36(lin.substring(3, 5));
        String col = lin.substring(5, 6);
        boolean draw = s1.equals("d");

        // A draw flag, a missing id, or a colour or score of "-" means the game was not played
        // over the board.
        if (draw || ID == null || col.equals("-") || ss.equals("-"))
        {
            //not a played game
            if (sr.equals("0"))
            {
                (ID != null ? round.getForfeitLosses() : round.getZeroPointByes()).add(playerId);
            }
            else if (sr.equals("1"))
            {
                if (ID != null)
                {
                    round.getForfeitWins().add(playerId);
                }
                else
                {
                    // The first full-point bye without an id becomes the pairing bye, and any
                    // further ones go into the full-point list.
                    if (round.getPairingBye() == null)
                    {
                        round.setPairingBye(Integer.valueOf(playerId));
                    }
                    else
                    {
                        round.getFullPointByes().add(playerId);
                    }
                }
            }
            else if (sr.equals("\u00AB"))
            {
                round.getHalfPointByes().add(playerId);
            }
            if (ID != null)
            {
                PairingEntry pe2 = getRecord(roundNbr, ID);
                if (pe2 == null)
                {
                    pe2 = new PairingEntry();
                    if (round.getPairingList() == null)
                    {
                        round.setPairingList(new PairingList());
                    }
                    round.getPairingList().getPairings().add(pe2);
                    pe2.setTableNumber(ID);
                }
                pe2.getForfeitedPlayers().add(playerId);
            }
            return;

        }

        Integer startColor = parseInteger(lin, 8, 11);
        int opponet = getColumn(startColor).getId();
        // The colour character joined with the result code names the GameResult, and the
        // half-point mark is mapped to "=".
        GameResult roundResult = GameResult.fromCode(col + (sr.equals("\u00AB") ? "=" : sr));
        assert roundResult != null;
        boolean white = col.equals("W");

        //If ID is non-null, this is not a bye/zpb/... game, so it's a real pairing.
        boolean playedGame = false;
        PairingEntry pairing;
        if (!draw && ID != null)
        {
            pairing = getRecord(roundNbr, ID);
            if (pairing != null)
            {
                playedGame = true;
            }
            else
            {
                pairing = new PairingEntry();
                pairing.setTableNumber(ID);
                pairing.setColorOutcome(new ColorOutcome());
                if (white)
                {
                    pairing.setWhitePlayer(playerId);
                    pairing.setBlackPlayer(opponet);
                }
                else
                {
                    pairing.setWhitePlayer(opponet);
                    pairing.setBlackPlayer(playerId);
                }

                if (round.getPairingList() == null)
                {
                    round.setPairingList(new PairingList());
                }
                round.getPairingList().getPairings().add(pairing);
            }
            ColorOutcome colorOutcome = pairing.getColorOutcome();
            TournamentText.applyResult(colorOutcome, roundResult);
            // If the opponent has already recorded this pairing and both sides now show a win, the
            // outcome is contradictory and is cleared.
            if (playedGame && colorOutcome.getWhiteOutcome().equals(Outcome.WIN) && colorOutcome.getBlackOutcome().equals(Outcome.WIN))
            {
                pairing.setColorOutcome((ColorOutcome) null);
            }
        }
    }
}
