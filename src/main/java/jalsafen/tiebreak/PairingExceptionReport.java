/*
 * Prints, for one player of a tournament file, each round in which the pairing checker's report
 * mentions that player. execute loads the tournament from the 'trf' parameter, finds the player
 * through 'fin', 'name' or 'pid', runs PairingChecker.checkTournament into an in-memory buffer and
 * scans its text line by line. Lines with '#' after the first character set the current round;
 * other lines are searched for the player's pairing number. Errors are printed where
 * ReportException is built, so execute only has to catch them.
 */
package jalsafen.tiebreak;

import app.report.io.TrfParser;
import app.tournament.model.Player;
import app.tournament.model.TournamentData;
import jalsafen.checker.PairingChecker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.logging.Log;

public class PairingExceptionReport extends ToolTask {
    private static Log log = null;

    /**
     * Every given parameter must lead to the same pairing ID. Matches are checked candidate by
     * candidate, so two disagreeing criteria, or one 'name' matching two players, throw when the
     * second match is reached; e.g. 'fin' matching player 4 and 'pid' 7 throw on whichever of the
     * two comes later in the list.
     */
    Player findPlayer(TournamentData tournament) throws PairingExceptionReport.ReportException {
        String fin = getParam("fin");
        String name = getParam("name");
        String pid = getParam("pid");
        if (fin == null && name == null && pid == null) {
            throw new PairingExceptionReport.ReportException("Impossible to identify a player - please, use 'fin', 'name' or 'pid' parameters");
        } else {
            int ppid = 0;
            if (pid != null) {
                try {
                    // A non-numeric pid such as "7a" makes the Integer constructor throw, and the
                    // wrapper prints "7a is not a number".
                    ppid = new Integer(pid);
                } catch (Exception e) {
                    throw new PairingExceptionReport.ReportException(pid + " is not a number");
                }
            }

            Player player = null;
            for (Player candidate : tournament.getPlayers().getPlayers()) {
                if (fin != null && candidate.getRatings() != null) {
                    // Only the first FIDE entry of the player is compared
                    Iterator<Player.PlayerEntry> it = candidate.getRatings().iterator();
                    Player.PlayerEntry entry = null;
                    while (entry == null && it.hasNext()) {
                        Player.PlayerEntry next = it.next();
                        if (next.getType().equals("FIDE")) {
                            entry = next;
                        }
                    }
                    // Both ids are trimmed first, so a stored " 12345 " matches 'fin' given as
                    // "12345".
                    if (entry != null && entry.getId().trim().equals(fin.trim())) {
                        if (player != null && player.getPairingID() != candidate.getPairingID()) {
                            throw new PairingExceptionReport.ReportException("Ambiguous identification: 'name' or 'pid' =>" + player.getPairingID() + "; 'fin' => " + candidate.getPairingID());
                        }
                        player = candidate;
                    }
                }

                // Case-insensitive substring test: 'ann' matches any simple name containing it, so
                // two such players end in an ambiguity error.
                if (name != null && candidate.getMainIdentity().getSimpleName().toLowerCase().indexOf(name.toLowerCase()) >= 0) {
                    if (player == null) {
                        player = candidate;
                    } else {
                        int candidateId = candidate.getPairingID();
                        if (player.getPairingID() != candidateId) {
                            throw new PairingExceptionReport.ReportException("Ambiguous identification: 'fin' =>" + player.getPairingID() + "; 'name' => " + candidateId);
                        }
                    }
                }

                // ppid is only compared behind the pid null check, so its default of zero never
                // takes part in a match.
                if (pid != null && candidate.getPairingID() == ppid) {
                    if (player == null) {
                        player = candidate;
                    } else if (player.getPairingID() != candidate.getPairingID()) {
                        throw new PairingExceptionReport.ReportException("Ambiguous identification: 'fin' or 'name' =>" + player + "; 'pid' => " + ppid);
                    }
                }
            }

            if (player == null) {
                throw new PairingExceptionReport.ReportException("No player can be identified by parameters 'fin', 'name' or 'pid'");
            }

            return player;
        }
    }

    /**
     * Requires 'trf' to name an existing regular file once trimmed; any parser exception is
     * wrapped, which prints its stack trace.
     */
    private TournamentData loadTournament() throws PairingExceptionReport.ReportException {
        String trf = this.getParam("trf");
        if (trf == null) {
            throw new PairingExceptionReport.ReportException("The 'trf' input parameter is missing");
        } else {
            File in = new File(trf.trim());
            if (!in.exists()) {
                throw new PairingExceptionReport.ReportException("The 'trf' path does not exist");
            } else if (!in.isFile()) {
                throw new PairingExceptionReport.ReportException("The 'trf' path exists but does not correspond to a file");
            } else {
                TrfParser trfParser = new TrfParser();

                try {
                    trfParser.readFile(in);
                } catch (Exception e) {
                    throw new PairingExceptionReport.ReportException(e);
                }

                return trfParser.finishModel();
            }
        }
    }

    @Override
    public void execute() {
        try {
            TournamentData tournament = this.loadTournament();
            Player player = this.findPlayer(tournament);
            int pid = player.getPairingID();
            String playerName = player.getMainIdentity().getSimpleName();
            // The checker writes its report to the given PrintStream, so the report is captured in
            // memory and then read back line by line.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PairingChecker.checkTournament(new PrintStream(baos), tournament);
            BufferedReader reader = new BufferedReader(new StringReader(baos.toString()));
            // round stays 0 until the first '#' line, and matches seen before then are not
            // reported.
            int round = 0;

            String line;
            // reported allows one report per round and is cleared by each '#' line; any covers the
            // whole run and decides the closing summary.
            int reported = 0;
            int any = 0;

            while((line = reader.readLine()) != null) {
                int pos = line.indexOf("#");
                // pos <= 0 covers both a line without '#' and one starting with it; both are
                // scanned as body lines, not round headers.
                if (pos <= 0) {
                    // Once the player is reported, the rest of the round is skipped. A line
                    // holding "pairings" after its first character, or a "Failure in round N"
                    // line, is never scanned.
                    if (reported == 0 && line.indexOf("pairings") <= 0 && line.indexOf("Failure") < 0) {
                        String[] pairings = line.split("[ \t]+");

                        for(int i = 0; i < pairings.length; ++i) {
                            int ppid;
                            try {
                                // Tokens that are not whole numbers are skipped, so words and
                                // numbers with attached punctuation never match.
                                ppid = new Integer(pairings[i]);
                            } catch (Exception e) {
                                continue;
                            }

                            if (ppid == pid) {
                                if (round > 0 && reported == 0) {
                                    // A line mentioning "PAB" gives e.g. "Pairing exception (PAB)
                                    // in round 3 for ...". A line mentioning "color" gives COLS,
                                    // and any other line gives PAIR.
                                    String type = line.indexOf("PAB") >= 0 ? "PAB" : (line.indexOf("color") >= 0 ? "COLS" : "PAIR");
                                    System.out.println("Pairing exception (" + type + ") in round " + round + " for " + playerName);
                                    any = 1;
                                    reported = 1;
                                }
                                // Stops at the first token equal to the player's ID even when
                                // nothing is printed, e.g. while round is still 0.
                                break;
                            }
                        }
                    }
                } else {
                    // For a header like "Round #3" the text after '#' trims to "3", so round
                    // becomes 3.
                    String roundText = line.substring(pos + 1).trim();
                    // Round text that is not a number throws here and ends the report with the
                    // exception printed instead of the summary line.
                    round = new Integer(roundText);
                    reported = 0;
                }
            }

            reader.close();
            // Printed only when no round anywhere produced a report.
            if (any == 0) {
                System.out.println("No pairing exceptions for " + playerName);
            }
        } catch (PairingExceptionReport.ReportException e) {
            // ReportException has already printed its cause
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Both constructors print at construction rather than passing their detail to Exception, so
     * getMessage returns null and the empty catch in execute loses nothing.
     */
    private class ReportException extends Exception {
        public ReportException(String msg) {
            System.out.println(msg);
        }

        public ReportException(Exception exc) {
            exc.printStackTrace(System.out);
        }
    }
}
