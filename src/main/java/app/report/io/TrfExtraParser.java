/*
 * Extends TrfParser with extra lines whose prefix starts with XX: accelerated points, prohibited
 * pairing groups, options, score values, a number list and a round total. onUnknownLine dispatches
 * on the third prefix character; score values go to pairingSolver and switch isSimpleSolve on.
 * rejectUnplayedGame collects codes instead of failing, and updateCompletedRounds then checks
 * them, together with the XXR total, against roundCount. onEndOfInput adds the XXZ numbers to one
 * round's Zpb list.
 */
package app.report.io;

import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.TournamentQueries;
import app.tournament.model.ColourRecord;
import app.tournament.model.ConstraintGroup;
import app.tournament.model.Constraints;
import app.tournament.model.AcceleratedPoints;
import app.tournament.model.Round;
import app.tournament.model.RoundResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

public class TrfExtraParser extends TrfParser
{
// ------------------------------ FIELDS ------------------------------

    private static Log log = null;

    private Set<Integer> absentIds = new HashSet<Integer>();
    private List<Integer> unplayedRounds = null;
    private boolean scoresDefined = false;

// -------------------------- OTHER METHODS --------------------------

    @Override
    protected void onUnknownLine(String line)
    {
        // The third prefix character picks the record type; prefixes not starting with XX have no
        // effect here.
        String prefix = parseText(line, 0, 3);
        boolean knownPrefix = true;
        if (prefix.startsWith("XX"))
        {
            switch (prefix.charAt(2))
            {
                case 'A':
                    // XXA: the player id sits in columns 5-9, followed by 4-character point fields
                    // every 5 columns; the round is pos/5, so fields at 9, 14 and 19 belong to
                    // rounds 1, 2 and 3.
                    int pid = parseInteger(line, 5, 9);
                    int len = line.length();
                    for (int pos = 9; pos < len; pos += 5)
                    {
                        String points = parseText(line, pos, pos + 4);
                        Round round = TournamentQueries.getOrCreateRound(model, pos / 5);
                        RoundResult result = round.getAcceleration();
                        if (result == null)
                        {
                            result = new RoundResult();
                            round.setAcceleration(result);
                        }
                        AcceleratedPoints entry = new AcceleratedPoints();
                        entry.setPlayer(pid);
                        // The "0" prefix turns a blank field into "0" and ".5" into "0.5"; "1.5"
                        // becomes "01.5", which still parses as 1.5.
                        points = "0" + points.trim();
                        entry.setPoints(Float.valueOf(points).floatValue());
                        result.getAccelerated().add(entry);
                    }
                    break;
                case 'P':
                    String line2 = line.substring(4).trim();
                    // Splits on runs of spaces; a single id forms no group, while two or more ids
                    // form one prohibited-pairing group.
                    String[] idstr = line2.split(" [ ]*");
                    if (idstr.length > 1)
                    {
                        ConstraintGroup group = new ConstraintGroup();
                        for (String pid2 : idstr)
                        {
                            group.getIds().add(Integer.valueOf(pid2));
                        }
                        ColourRecord colourRecord = TournamentQueries.getOrCreateRounds(model);
                        Constraints constraints = colourRecord.getProhibitPairings();
                        if (constraints == null)
                        {
                            constraints = new Constraints();
                            colourRecord.setProhibitPairings(constraints);
                        }
                        constraints.getPairing().add(group);
                    }
                    break;
                case 'C':
                    String line3 = parseText(line, 4, line.length());
                    List<String> opts = Arrays.asList(line3.split(" "));
                    if (opts.contains("rank"))
                    {
                        // The "rank" option needs the header configuration to exist already.
                        model.getHeader().getConfiguration().setPairingIDs(false);
                    }
                    boolean white1 = opts.contains("white1");
                    // white1 sets the flag to true and black1 to false, with white1 winning when
                    // both appear; a flag that is already set is kept.
                    if (white1 || opts.contains("black1"))
                    {
                        ColourRecord colourRecord = TournamentQueries.getOrCreateRounds(model);
                        if (colourRecord.getWhiteToOddsAtStart() == null)
                        {
                            colourRecord.setWhiteToOddsAtStart(white1);
                        }
                    }
                    break;
                case 'S':
                    parseScores(line.substring(4).trim());
                    break;
                case 'Z':
                    line2 = line.substring(4).trim();
                    // XXZ numbers accumulate across lines and are applied in onEndOfInput.
                    idstr = line2.split(" [ ]*");
                    if (idstr.length >= 1)
                    {
                        if (unplayedRounds == null)
                        {
                            unplayedRounds = new ArrayList<Integer>();
                        }
                        for (String rnd : idstr)
                        {
                            unplayedRounds.add(Integer.valueOf(rnd));
                        }
                    }
                    break;
                case 'R':
                    // The first XXR value is kept; a later, different value is ignored.
                    int rcount = parseInteger(line, 4, line.length());
                    if (completedRounds == null)
                    {
                        completedRounds = rcount;
                    }
                    else if (completedRounds.intValue() != rcount)
                    {
                    }
                    break;
                default:
                    knownPrefix = false;
            }

        }

    }

    @Override
    protected void rejectUnplayedGame(int code, String line) throws TrfFormatException
    {
        // Stores the code instead of failing, so updateCompletedRounds decides once all rounds are
        // known.
        absentIds.add(code);
    }

    @Override
    protected void updateCompletedRounds() throws TrfFormatException
    {
        if (completedRounds == null)
        {
            // Without XXR, the total is inferred only when the last played round equals roundCount
            // and no unplayed game was recorded.
            if (lastPlayedRound == roundCount && absentIds.size() == 0)
            {
                completedRounds = roundCount;
            }
            else
            {
                throw new TrfFormatException("Total number of rounds must be defined");
            }
        }
        else
        {
            // A roundCount above the XXR total fails.
            if (completedRounds < roundCount)
            {
                throw new TrfFormatException("There are more rounds " +
                                             "(" + roundCount + ")" +
                                             " than the defined maximum " +
                                             "(" + completedRounds + ")");
            }
        }

        Integer[] roundById = absentIds.toArray(new Integer[0]);
        // Unplayed games pass only when the one recorded code equals roundCount: {5} with
        // roundCount 5 passes, while {4} or {4, 5} fail.
        if (roundById.length > 1 || roundById.length == 1 && !roundById[0].equals(roundCount))
        {
            throw new TrfFormatException("Unplayed game(s) in round(s) " + absentIds);
        }
        // Raises lastPlayedRound to at least roundCount - 1; with 5 rounds and the last played
        // round 3, it becomes 4.
        if (lastPlayedRound < roundCount - 1)
        {
            lastPlayedRound = roundCount - 1;
        }

    }

    @Override
    protected void onEndOfInput() throws TrfFormatException
    {
        if (unplayedRounds != null)
        {
            // If the last round was fully played, the numbers go to the next round: roundCount 5
            // with lastPlayedRound 5 targets round 6.
            if (lastPlayedRound == roundCount)
            {
                roundCount = lastPlayedRound + 1;
            }
            List<Integer> crout = getRound(roundCount).getZpb();
            for (Integer rnd : unplayedRounds)
            {
                // The contains check adds each number at most once.
                if (!crout.contains(rnd))
                {
                    crout.add(rnd);
                }
            }
        }
    }

    @Override
    protected boolean isSimpleSolve()
    {
        // True after at least one XXS line.
        return scoresDefined;
    }

    private void parseScores(String allScores)
    {
        // Defaults are loaded only at the first XXS line, so later XXS lines override only the
        // keys they name.
        if (!scoresDefined)
        {
            scoresDefined = true;
            pairingSolver.loadDefaults();
        }
        // Tokens such as "W=3" are split on runs of spaces and then on '='; a token that does not
        // give exactly two parts is skipped.
        String[] scores = allScores.split(" [ ]*");
        for (String ss : scores)
        {
            String[] scoreText = ss.split("=");
            if (scoreText.length == 2)
            {
                try
                {
                    Float score = new Float(scoreText[1]);
                    // W sets WW, BW, FW and FPB; D sets WD, BD and HPB; L sets WL and FL; any
                    // other key must be a GameResult name, matched case-insensitively.
                    if (scoreText[0].toUpperCase().equals("W"))
                    {
                        pairingSolver.setValue(GameResult.WW, score);
                        pairingSolver.setValue(GameResult.BW, score);
                        pairingSolver.setValue(GameResult.FW, score);
                        pairingSolver.setValue(GameResult.FPB, score);
                    }
                    else if (scoreText[0].toUpperCase().equals("D"))
                    {
                        pairingSolver.setValue(GameResult.WD, score);
                        pairingSolver.setValue(GameResult.BD, score);
                        pairingSolver.setValue(GameResult.HPB, score);
                    }
                    else if (scoreText[0].toUpperCase().equals("L"))
                    {
                        pairingSolver.setValue(GameResult.WL, score);
                        pairingSolver.setValue(GameResult.FL, score);
                    }
                    else
                    {
                        // A token whose number does not parse or whose name is no GameResult is
                        // skipped, because the catch drops the exception.
                        pairingSolver.setValue(GameResult.valueOf(scoreText[0].toUpperCase()), score);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
