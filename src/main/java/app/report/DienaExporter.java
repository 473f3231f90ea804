/*
 * Exports the tournament in Diena form as four text parts: a base part with a header line, the
 * pairing of the latest paired round and one result line per player, plus EL, FI and ID parts with
 * one line per player. buildOutput first pads the player list with bye dummies through
 * addDummyPlayers, then recomputes scores and calls buildFields for every seed. buildFields and
 * buildOutput both draw dummy ids from freeIdsByRound, a per-round pool that addDummyPlayers
 * fills. The finished parts are cached in output, so toString and writeTo share one build, and the
 * hasFi and hasId flags set during buildFields decide which extra files writeTo writes.
 */
package app.report;

import app.tournament.model.ColourRecord;
import app.tournament.model.ConfigValues;
import app.tournament.model.PairingEntry;
import app.tournament.model.Player;
import app.tournament.model.PlayerEntry;
import app.tournament.model.PlayerName;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.ScoreCalculator.GameSlot;
import tournament.pairing.TournamentQueries;
import tournament.pairing.TournamentText;

import static tournament.pairing.ScoreCalculator.getGame;
import static tournament.pairing.ScoreCalculator.getResultWeight;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * This class exports the tournament as Diena files, split into a main
 * part and EL, FI and ID parts.
 */
public class DienaExporter extends Report
{
    public DienaExporter(TournamentData data)
    {
        super(data);
    }

    /**
     * Writes each non-dummy id of list followed by a dummy taken out of freePlayers, so every real
     * unpaired player is listed as paired with a bye dummy. Ids in dummyIds are skipped because
     * addDummyPlayers put the dummies into every round's getZpb set. freePlayers is consumed and
     * needs at least one entry per non-dummy id, or iterator().next() throws
     * NoSuchElementException.
     */
    private void appendPairs
    (
        List<Integer> list,
        Set<Integer> freePlayers,
        StringBuilder text
    ) {
        for (int first: list) {
            if (dummyIds.contains(first))
                continue;

            text.append(first + TournamentText.lineSeparator);

            // Always pair with a free player.
            int second = freePlayers.iterator().next();
            text.append(second + TournamentText.lineSeparator);
            freePlayers.remove(second);
        }
    }

    /**
     * The single rating entry is not of type FIDE, so buildFields picks it as the dummy's entryID
     * for the EL and ID parts.
     */
    private Player createDummyPlayer(int id)
    {
        Player dummy = new Player();
        dummy.setPairingID(id);
        PlayerName pName = new PlayerName();
        pName.setSimpleName("(BYE)");
        dummy.setMainIdentity(pName);
        Player.PlayerEntry pe = new Player.PlayerEntry();
        pe.setType("none");
        dummy.getRatings().add(pe);
        return dummy;
    }

    /**
     * Builds list of fields, needed for further output.
     * @param player input data for one player
     * @param numRounds number of round columns to add
     * @return map of output parts to the player's line
     */
    Map<OutputPart, String> buildFields(Player player, int numRounds)
    {
        Integer seed = player.getPairingID();
        Map<OutputPart, String> fields = new HashMap<OutputPart, String>();

        Player.PlayerEntry entryFide = null, entryID = null;
        String text;

        String nameFIDE_DB = TournamentText.describe(player.getMainIdentity());

        List<Player.PlayerEntry> entries = player.getRatings();
        // entryFide ends as the last entry typed exactly "FIDE"; entryID is the first other entry,
        // replaced by any later entry whose type starts with "ita" in any case. For types FRA,
        // ITA, FIDE, entryID ends as the ITA entry.
        for (Player.PlayerEntry entry: entries)
        {
            if (entry.getType().equals("FIDE"))
            {
                entryFide = entry;
                continue;
            }

            String fed = entry.getType().toLowerCase();
            if (fed.startsWith("ita") || entryID == null)
            {
                entryID = entry;
                continue;
            }
        }

        // The EL line is the rating value and its K factor: "0,0" without an entry, and a null K
        // is written as 0.
        text = "0,0";
        if (entryID != null)
        {
            Integer rating = entryID.getK();
            text =
                entryID.getValue() + "," + (rating != null ? rating: 0);
        }
        fields.put(OutputPart.EL, text);

        // A numeric id is zero-padded to seven digits, so " 4521" becomes "0004521"; an id such as
        // "AB12" fails Integer.valueOf and is kept trimmed. Any id, numeric or not, sets hasId.
        text = entryID == null ? null : entryID.getId();
        if (text == null)
        {
            text = "0000000";
        }
        else
        {
            hasId = true;

            try
            {
                text = String.format("%07d", Integer.valueOf(text.trim()));
            }
            catch(Exception ex)
            {
                text = text.trim();
            }
        }
        text += fitWidth(text.length() - 22, nameFIDE_DB);
        fields.put(OutputPart.ID, text);

        // The FI line is the quoted FIDE rating, "0" without a FIDE entry; only a nonzero rating
        // sets hasFi.
        Integer fideRating = 0;
        if (entryFide != null)
        {
            fideRating = entryFide.getValue();
            if (fideRating.intValue() != 0)
                hasFi = true;
        }

        fields.put(OutputPart.FI, "\"" + fideRating + "\"");


        // Fixed-width start of the base line: the name padded or cut to 25 characters, then 3
        // characters of the display name and 2 of the player name, space-padded when shorter.
        text = String.format("%-25.25s", nameFIDE_DB);
        text += String.format("%-3.3s", TournamentText.getDisplayName(player, false));
        String playerName = TournamentText.getPlayerName(player, null);
        text += String.format("%-2.2s", playerName);


        // One cell per round up to numRounds: the opponent id zero-padded to three digits, a
        // one-letter code and the doubled points. A non-pending win with weight 1 as white against
        // player 7 gives "007B2"; a draw gives 1.
        for (int round = 1; round <= numRounds; ++round)
        {
            GameSlot slot = getGame(seed, round);
            Integer opponentId = slot.getOpponent();
            GameResult result = slot.getResult();

            String pointStr = "";
            if (result != null)
            {
                // Points are doubled to keep them integral.
                pointStr += "" + Math.round(2 * getResultWeight(result));
            }

            // Unpaired players get an opponent from the free dummy ids of the round.
            String colorStr = null;
            // A game that is not pending gives B for white and N for black; getWhite must be
            // non-null here.
            if (!slot.isPending())
            {
                colorStr = slot.getWhite().booleanValue() ? "B" : "N";
            }
            else
            {
                // Pending with a known opponent: F or G by colour, or R with the point string
                // forced to "0" when no colour is set.
                if (opponentId != null)
                {
                    if (slot.getWhite() != null)
                    {
                        colorStr = slot.getWhite().booleanValue()? "F": "G";
                    }
                    else
                    {
                        colorStr = "R";
                        pointStr = "0";
                    }

                }
                else
                {
                    // Takes a dummy from this round's pool, which must not be empty; the player's
                    // own seed is removed first so a dummy never draws itself, and the chosen
                    // dummy's slot records this player as its opponent.
                    HashSet<Integer> freePlayers = freeIdsByRound.get(round);
                    if (freePlayers.contains(seed))
                        freePlayers.remove(seed);

                    opponentId = freePlayers.iterator().next();
                    freePlayers.remove(opponentId);
                    GameSlot target = getGame(opponentId, round);
                    target.setOpponent(seed);

                    // A pairing-allocated bye gives A, and any other result gives R.
                    colorStr = result == GameResult.PAB? "A": "R";
                }
            }

            text += String.format
            (
                "%03d%1s%s", 
                opponentId, colorStr, pointStr
            );
        }

        fields.put(OutputPart.base, "\"" + text + "\"");
        return fields;
    }

    /**
     * Counts, per round, the ids in getFpb, getHpb and getZpb plus the getPab bye, and creates as
     * many dummies as the largest count, one more if the player total would be odd. For 9 players
     * whose fullest round leaves one out, 9 + 1 = 10 is even, so one dummy with id 10 is added.
     * Dummies take ids from numPlayers + 1 upward, and the header count is raised after each one.
     * Returns the number added.
     */
    private int addDummyPlayers()
    {
        int maxRemaining = 0;

        ColourRecord cRec = TournamentQueries.getOrCreateRounds(data);
        List<Round> rounds = cRec.getRounds();
        for (Round round: rounds)
        {
            int count =
                round.getFpb().size() + round.getHpb().size() +
                round.getZpb().size() + (round.getPab() != null? 1:0);

            assert round.getPairings() == null || 2 * round.getPairings().getPairings().size() + count == numPlayers;
            maxRemaining = Math.max(maxRemaining, count);
        }

        if ((numPlayers + maxRemaining) % 2 == 1)
        {
            assert pointsColumn < numColumns;
            maxRemaining++;
        }

        dummyIds = new HashSet<Integer>();
        for (int extra = 1; extra <= maxRemaining; ++extra)
        {
            Player dummy = createDummyPlayer(numPlayers + extra);
            data.getPlayers().getPlayers().add(dummy);
            data.getHeader().setPlayersNumber(numPlayers + extra);
            // Every dummy is added to the zero-point byes of every round, so the dummies appear as
            // unpaired everywhere.
            for (Round subRound : cRec.getRounds())
                subRound.getZpb().add(numPlayers + extra);

            dummyIds.add(numPlayers + extra);
        }

        // Rounds 1 to numColumns, plus numColumns + 1 as a spare pool for buildOutput, each get
        // their own copy of dummyIds, so taking a dummy in one round leaves the others untouched.
        for (int roundId = 1; roundId <= numColumns + 1; ++roundId)
        {
            freeIdsByRound.put(roundId, new HashSet<Integer>(dummyIds));
        }

        // The reset runs only when dummies were added; buildOutput recomputes all scores right
        // after this call.
        if (maxRemaining > 0) 
        {
            ScoreCalculator.reset();
        }

        return maxRemaining;
    }

    public enum OutputPart {base, EL, FI, ID};

    /**
     * Changes the data: it adds dummy players and increases numPlayers and the player count.
     * The output is built once; a second call returns it without adding more dummies.
     */
    public Map<OutputPart, String> buildOutput() {
        if (output != null)
            return output;
        ConfigValues config = data.getHeader();
        PlayerEntry info = config.getTournamentData();
        int numDummies = addDummyPlayers();
        // Holds because addDummyPlayers sets the header count to numPlayers + extra for each
        // dummy, while the numPlayers field is only raised on the next line.
        assert config.getPlayersNumber() == numPlayers + numDummies;
        numPlayers += numDummies;
        config.setPlayersNumber(numPlayers);

        // Recompute all scores now that the dummy players exist.
        ScoreCalculator.computeScores(data);
        // Header line: the quoted event name, then numRounds, numColumns and the new numPlayers
        // including dummies, comma-separated.
        String preamble =
            String.format
            (
              "\"%s\",%d,%d,%d" + TournamentText.lineSeparator,
                info.getName(),
                numRounds, numColumns, numPlayers
            );
        StringBuilder text = new StringBuilder(preamble);
        StringBuilder textEL = new StringBuilder();
        StringBuilder textFI = new StringBuilder();
        StringBuilder textID = new StringBuilder();

        // Stays 0 when no round has pairings, and then the player lines get no round cells.
        int lastRound = 0;
        // Pairings of the latest paired round, followed by its unpaired players.
        for (int roundNumber = numColumns; roundNumber > 0; --roundNumber)
        {
            Round round = TournamentQueries.findRound(data, roundNumber);
            if (round.getPairings() == null)
                continue;

            lastRound = roundNumber;

            // Keyed by board number, so pairs are written in board order; two pairings with the
            // same board number leave only the later one.
            SortedMap<Integer, PairingEntry> pairings =
                new TreeMap<Integer, PairingEntry>();

            for (PairingEntry pairing: round.getPairings().getPairings())
                pairings.put(pairing.getBoardNumber(), pairing);

            for (PairingEntry pairing: pairings.values())
            {
                // Without a pairing key the white id and then the black id are written, one per
                // line; otherwise the key's ids are written in its order.
                Integer[] key = TournamentText.getPairingKey(pairing);
                if (key == null) 
                {
                    text.append
                    (
                        pairing.getWhite() + 
                        TournamentText.lineSeparator
                    );
                    text.append
                    (
                        pairing.getBlack() + 
                        TournamentText.lineSeparator
                    );
                    continue;
                }

                for (Integer subId: key) 
                {
                    text.append(subId + TournamentText.lineSeparator);
                }
            }

            // Uses the free set for numColumns + 1, which buildFields does not use when it
            // consumes dummies for rounds up to lastRound; the unpaired players take them in
            // seed order, as buildFields gives them out.
            Set<Integer> freePlayers = freeIdsByRound.get(numColumns + 1);
            // A sorted set lists each unpaired id once in ascending order; the dummies in it are
            // skipped by appendPairs.
            SortedSet<Integer> unpaired = new TreeSet<Integer>(round.getFpb());
            unpaired.addAll(round.getHpb());
            unpaired.addAll(round.getZpb());

            Integer bye = round.getPab();
            if (bye != null) 
            {
                unpaired.add(bye);
            }
            appendPairs(new ArrayList<Integer>(unpaired), freePlayers, text);


            // Dummies still in the pool are written one per line after the pairs; the assertion
            // requires an even number of them.
            assert freePlayers.size() % 2 == 0;
            for (int player: freePlayers) 
            {
                text.append(player + TournamentText.lineSeparator);
            }

            break;
        }

        // Seeds run from 1 to numPlayers, which now includes the dummies, so real players draw
        // from the pools before any dummy line is built.
        for (int seed = 1; seed <= numPlayers; ++seed)
        {
            Player player = TournamentQueries.findPlayerById(data, seed);
            Map<OutputPart, String> fields = buildFields(player, lastRound);
            text.append(fields.get(OutputPart.base) + TournamentText.lineSeparator);

            textEL.append(fields.get(OutputPart.EL) + TournamentText.lineSeparator);
            textFI.append(fields.get(OutputPart.FI) + TournamentText.lineSeparator);
            textID.append(fields.get(OutputPart.ID) + TournamentText.lineSeparator);
        }

        Map<OutputPart, String> result = new HashMap<OutputPart, String>();
        result.put(OutputPart.base, text.toString());
        result.put(OutputPart.EL, textEL.toString());
        result.put(OutputPart.FI, textFI.toString());
        result.put(OutputPart.ID, textID.toString());
        output = result;
        return result;
    }

    @Override
    public String toString() {
        // Joins base, EL, FI and ID in that order with the section break between them; the first
        // call runs buildOutput and so changes the data.
        Map<OutputPart, String> data = buildOutput();
        String sep = TournamentText.sectionBreak;
        return data.get(DienaExporter.OutputPart.base) + sep +
            data.get(DienaExporter.OutputPart.EL) + sep +
            data.get(DienaExporter.OutputPart.FI) + sep +
            data.get(DienaExporter.OutputPart.ID);
    }

    @Override
    public void writeTo(File file) 
    {
        try 
        {
            Map<OutputPart, String> data = buildOutput();

            writeFile(file, data.get(DienaExporter.OutputPart.base));

            // The other parts go to files named by adding el, fi or id after the base path, or EL,
            // FI or ID when the path ends in an upper-case character, as DienaReader looks for
            // them. FI and ID are written only when some player had data for them.
            String last = file.getPath().substring(file.getPath().length() - 1);
            // A path ending in a non-letter counts as lower case, since toLowerCase leaves it
            // unchanged; "game.trn" yields "game.trnel" and "game.TRN" yields "game.TRNEL".
            boolean small = last.toLowerCase().equals(last);
            writeFile(new File(file + (small ? "el" : "EL")), data.get(DienaExporter.OutputPart.EL));

            if (hasFi && data.get(DienaExporter.OutputPart.FI) != null) 
            {
                writeFile(new File(file + (small ? "fi" : "FI")), data.get(DienaExporter.OutputPart.FI));
            }

            if (hasId && data.get(DienaExporter.OutputPart.ID) != null) 
            {
                writeFile(new File(file + (small ? "id" : "ID")), data.get(DienaExporter.OutputPart.ID));
            }
        } 
        catch (Exception ex) 
        {
            // An I/O failure is rethrown unchecked; writeFile has closed the writer.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Set by buildFields when a player has an ID or a nonzero FIDE rating; writeTo reads them, so
     * they only mean something after buildOutput.
     */
    private boolean hasFi = false, hasId = false;

    /**
     * Cached result of buildOutput; non-null means the dummies are already in the data.
     */
    private Map<OutputPart, String> output = null;

    /**
     * Pairing ids of the dummies added by addDummyPlayers, used to skip them when listing unpaired
     * players.
     */
    Set<Integer> dummyIds = new HashSet<Integer>();

    /**
     * Dummy ids still free per round number, keyed 1 to numColumns + 1; buildFields and
     * buildOutput remove ids as they hand them out.
     */
    Map<Integer, HashSet<Integer>> freeIdsByRound = new HashMap<Integer, HashSet<Integer>>();

    private static Log log = null;
}
