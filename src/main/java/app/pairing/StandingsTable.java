package app.pairing;

import tournament.pairing.TournamentQueries;
import tournament.pairing.TournamentText;
import app.tournament.model.ConfigValues;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;
import app.pairing.PairingTable.PlayerInfo;

import java.util.Locale;
import java.util.SortedSet;

import org.apache.commons.logging.Log;

/**
 * Class which extracts pairing data from current player members and prepares it
 * in a spreadsheet-like structure.
 */
public class StandingsTable {

    /** Number of rounds for tournament */
    private int roundCount;
    /** Number of registered players */
    private int playerTotal;
    /** Opponent labels of the next round */
    private String[] notes;
    private boolean hasNotes;
    private float scoreFactor;

    /** Column layout for table */
    private Column[] columns;

    /**
     * The players to be output, in table order.
     */
    private SortedSet<PlayerInfo> sortedPlayers;

    /**
     * Constructor for Standings calculator
     */
    public StandingsTable(TournamentData tournament, SortedSet<PlayerInfo> sortedPlayers) {
        ConfigValues config = tournament.getHeader();
        roundCount = config.getCompletedRounds();
        playerTotal = config.getPlayersNumber();
        this.scoreFactor = config.getConfiguration().getPointsForWin();
        // Labels of the following round are shown only when the notes round differs from the round
        // count.
        if (config.getCurrentRound() != roundCount) {
            notes = buildOpponentLabels(TournamentQueries.findRound(tournament, roundCount + 1));
        }
        this.hasNotes = notes != null;
        this.sortedPlayers = sortedPlayers;
        initColumns();
    }

    /** Label each player with the opponent and colour of the given round */
    private String[] buildOpponentLabels(Round round) {
        PairingList pairings = round == null ? null : round.getPairings();
        if (pairings == null) {
            return null;
        }
        String[] result = new String[playerTotal];
        // Mark the opponents and colours of matched players
        for (PairingEntry pair : pairings.getPairings()) {
            int p1 = pair.getWhite(), p2 = pair.getBlack();
            // Player numbers are 1-based and must not exceed the configured player count, or the
            // array index fails.
            result[p1 - 1] = p2 + "W";
            result[p2 - 1] = p1 + "B";
        }
        Integer bye = round.getPab();
        // Mark player selected for pairing allocated bye (PAB)
        if (bye != null) {
            result[bye - 1] = "pab";
        }
        return result;
    }

    /** Initialize the Standings columns class */
    private void initColumns() {
        columns = new Column[7 + roundCount];
        // Digits needed for the largest player number. Example: 120 players give 3.
        int countSize = 1 + (int) Math.log10(playerTotal);
        columns[0] = new Column("ID", countSize);
        // Width covers the largest possible score. Example: 9 rounds, factor 1, give 3 + 0 = 3.
        columns[1] = new Column("Pts", 3 + (int) Math.log10(roundCount * scoreFactor));
        int vacuousSize = Math.max(1, roundCount);
        String colourformat = String.format("%" + vacuousSize + "s", "");
        // The colour column title is a run of dashes as wide as the rounds, with at least one.
        columns[2] = new Column(" " + colourformat.replaceAll(" ", "-"), vacuousSize);
        columns[3] = new Column("Pref", 3);
        columns[4] = new Column("-1R", 1);
        columns[5] = new Column("-2R", 1);
        columns[6] = new Column("Cur", countSize + 3);
        for (int index = 1; index <= roundCount; index++) {
            columns[6 + index] = new Column("G-" + (roundCount - index + 1), Math.max(countSize, 3));
        }
    }

    /** Format a single row of the table for a given player */
    private String formatRow(PlayerInfo player) {
        String[] vector = new String[columns.length];
        vector[0] = "" + player.number;
        vector[1] = String.format("%.1f", player.score);
        vector[2] = player.colors;
        String playerDisplay = "" + player.colourPreference.getDisplay();
        // Displays are padded to three characters with a leading space.
        vector[3] = playerDisplay.length() == 3 ? playerDisplay : " " + playerDisplay;
        vector[4] = arrowFor(player.lastColorPref);
        vector[5] = arrowFor(player.firstColorPref);
        vector[6] = hasNotes ? "(" + notes[player.number - 1] + ")" : "";
        // Players with fewer recorded opponents than rounds get blank cells before them, with the
        // first one showing [X] when hasSpecial is set, so opponent cells stay right-aligned with
        // the latest round.
        int numDraws = roundCount - player.opponents.length;
        if (numDraws > 0) {
            vector[7] = player.hasSpecial ? "[X]" : "";
            for (int index = 1; index < numDraws; index++) {
                vector[7 + index] = "";
            }
        }
        for (int i = 0; i < player.opponents.length; i++) {
            vector[7 + numDraws + i] = "" + player.opponents[i];
        }
        String rowAsString = "";
        for (int index = 0; index < vector.length; index++) {
            rowAsString += columns[index].pad(vector[index]);
        }
        return rowAsString + TournamentText.lineSeparator;
    }

    /** Format the header row of the table */
    private String formatHeader() {
        String rowAsString = "";
        for (int index = 0; index < columns.length; index++) {
            rowAsString += columns[index].formatTitle();
        }
        return rowAsString + TournamentText.lineSeparator;
    }

    /** Format the overall table and insert group separators */
    private String formatTable() {
        String tableAsString = formatHeader();
        // Starts below any real score so the first player opens a group; a blank line separates
        // each score group.
        Float previousScore = -1.0F;
        for (PlayerInfo player : sortedPlayers) {
            if (player.score != previousScore) {
                tableAsString += TournamentText.lineSeparator;
                previousScore = player.score;
            }
            tableAsString += formatRow(player);
        }
        return tableAsString;
    }

    /** Format the standings table for the given players */
    public static String format(TournamentData tournament, SortedSet<PlayerInfo> sortedPlayers) {
        return new StandingsTable(tournament, sortedPlayers).formatTable();
    }

    /** Class representing a shaped column in the output table */
    private class Column {

        private String title;
        private int width;

        private Column(String name, int size) {
            title = name;
            width = Math.max(name.length(), size);
        }

        private String pad(String text) {
        	// Tab delimited string
            return String.format(Locale.US, "%" + width + "s%s", text, "\t");
        }

        private String formatTitle() {
            return pad(title);
        }
    }
    
    /** Colour preference indicator */
    private String arrowFor(Boolean pref) {
        // Null shows a blank; true an up triangle, false a down triangle.
        return pref == null ? " " : pref ? "\u25b2 " : "\u25bc ";
    }

    /** Local instance of Logger */
    private static Log log = null;
}
