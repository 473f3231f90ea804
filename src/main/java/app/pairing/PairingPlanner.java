/*
 * Tracks how many players in the group lean white, black or neither, to tell how many pairs must
 * join two players with the same colour demand and whether a proposed pair fits. The constructor
 * tallies levels into a standard plan and, only under certain conditions, an alternate plan in
 * which mild levels count as neutral. refreshPlans copies each plan into a working view;
 * evaluatePrimary and evaluateAlternate score a pair against a view and then subtract that pair
 * from it, so a run of evaluations describes one pairing in order, and refreshPlans must be called
 * again before scoring another.
 */
package app.pairing;

import tournament.pairing.ScoreCalculator;
import app.pairing.ColourRules.ColourPreference;
import app.pairing.PairingTable.PlayerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Calculates the number of white and black players after each subgroup in order
 * to determine whether a given set of paired players can avoid colour clashes.
 */
public class PairingPlanner {

    /** Logger instance */
    private static Log log = null;

    /** Players of the group being paired */
    private PlayerInfo[] players;
    /** Value of available slack */
    private int slack;

    /** Types of full-score colour requirement */
    private static ColourPreference[] whitePreferences = ColourRules.allWhiteTypes;
    /** Types of full-score colour requirement */
    private static ColourPreference[] blackPreferences = ColourRules.allBlackTypes;
    /** Groups of full-score colour requirement */
    private static ColourPreference[][] colourGroups = { whitePreferences, blackPreferences, ColourRules.noneTypes };

    /** Types of double-score colour requirement */
    private static ColourPreference[] whiteDominantTypes = ColourRules.whiteStrongTypes;
    /** Types of double-score colour requirement */
    private static ColourPreference[] blackDominantTypes = ColourRules.blackStrongTypes;
    /** Groups of double-score colour requirement */
    private static ColourPreference[][] dominantGroups = { whiteDominantTypes, blackDominantTypes, ColourRules.noneOrMildTypes };

    /** Full score planner instance */
    private ColourPlan standardPlan;
    /** Double-binding planner instance */
    private ColourPlan alternatePlan;
    /** Active plan view */
    private ColourPlan primaryView;
    /** Secondary plan view */
    private ColourPlan alternateView;

    /** Planner constructor */
    PairingPlanner(PairingState state) {
        // ColourPlan reads players and slack, so both must be set before any plan is built.
        players = state.getPlayerArray();
        slack = state.getSlack();
        int mildWhiteCount = 0, mildBlackCount = 0, strongWhiteCount = 0, strongBlackCount = 0,
                whiteDoubleCount = 0, blackDoubleCount = 0, noneCount = 0;
        // Stays true only if every player's history length has the same parity as the number of
        // counted rounds.
        boolean rule4Vacuous = true;
        for (int index = 0; index < players.length; index++) {
            PlayerInfo info = players[index];
            rule4Vacuous &= (info.colors.length() % 2) == (ScoreCalculator.getCountedRounds() % 2);
            // Each of the thirteen levels reaches exactly one case, so the seven counts sum to
            // players.length, which ColourPlan asserts.
            switch (info.colourPreference) {
                case AbsoluteWhite:
                case ColourWhite:
                case DoubleWhite1:
                case DoubleWhite:
                    whiteDoubleCount++;
                    break;
                case DoubleBlack1:
                case DoubleBlack:
                case ColourBlack:
                case AbsoluteBlack:
                    blackDoubleCount++;
                    break;
                case MildWhite:
                    mildWhiteCount++;
                    break;
                case StrongWhite:
                    strongWhiteCount++;
                    break;
                case None:
                    noneCount++;
                    break;
                case MildBlack:
                    mildBlackCount++;
                    break;
                case StrongBlack:
                    strongBlackCount++;
                    break;
                default:
            }
        }
        // Standard plan: every white level counts as white, every black level as black, and only
        // None as neutral.
        standardPlan =
                new ColourPlan(whiteDoubleCount + strongWhiteCount + mildWhiteCount,
                        blackDoubleCount + strongBlackCount + mildBlackCount, noneCount, colourGroups);
        // Built only when some history differs in parity from the round count and either one side
        // has both mild and strong players or slack exceeds 1; otherwise an invalid placeholder,
        // whose counts read as null.
        alternatePlan =
                !rule4Vacuous && (mildWhiteCount != 0 && strongWhiteCount != 0
                        || mildBlackCount != 0 && strongBlackCount != 0 || slack > 1)
                        ? new ColourPlan(whiteDoubleCount + strongWhiteCount, blackDoubleCount + strongBlackCount,
                                mildWhiteCount + mildBlackCount + noneCount, dominantGroups)
                        : new ColourPlan();
        // Views start as copies so that the base plans keep their original counts.
        refreshPlans();
    }

    /** Retrieve current full score surplus status */
    Integer getPrimaryCount() {
        // null means the plan is invalid, not that the surplus is zero.
        return standardPlan.isValid() ? standardPlan.getSurplus() : null;
    }

    /** Retrieve current double-binding surplus status */
    Integer getAlternateCount() {
        return alternatePlan.isValid() ? alternatePlan.getSurplus() : null;
    }

    private static String colourLetter(ColourPreference type) {
        return ColourRules.isWhite(type) ? "W" : ColourRules.isBlack(type) ? "B" : "A";
    }

    /**
     * Utility method to classify a potential pair based on compatibility with 
     * groups of ColourPlan.
     */
    static Integer classifyPair(int p1, int p2) {
        PairingResult result = new PairingResult();
        PlayerInfo player1 = PairingTable.getPlayer(p1);
        PlayerInfo player2 = PairingTable.getPlayer(p2);
        String c1 = colourLetter(player1.colourPreference);
        String c2 = colourLetter(player2.colourPreference);
        result.forced = false;
        ArrayList<ColourPreference> colourPair = new ArrayList<ColourPreference>(Arrays.asList(new ColourPreference[] { player1.colourPreference, player2.colourPreference }));
        // 2 when both levels are on one side and neither is mild, 1 when both are on one side but
        // at least one is mild, else 0, including any pair with None; e.g. StrongWhite with
        // DoubleWhite gives 2, MildWhite with StrongWhite 1, MildWhite with MildBlack 0.
        result.outcome = (Arrays.asList(whitePreferences).containsAll(colourPair) || Arrays.asList(blackPreferences)
                .containsAll(colourPair)) ? (Arrays.asList(whiteDominantTypes).containsAll(colourPair) || Arrays.asList(blackDominantTypes)
                .containsAll(colourPair)) ? 2 : 1 : 0;
        return result.outcome;
    }

    /**
     * y1 and y2 are positions in players, not player numbers; the result is null when the view is
     * invalid.
     */
    PairingResult evaluatePrimary(int y1, int y2) {
        return evaluate(primaryView, y1, y2);
    }

    PairingResult evaluateAlternate(int y1, int y2) {
        return evaluate(alternateView, y1, y2);
    }

    private PairingResult evaluate(ColourPlan plan, int y1, int y2) {
        PairingResult result = null;
        if (plan.isValid()) {
            int player1 = players[y1].number;
            int player2 = players[y2].number;
            ColourPreference preference1 = PairingTable.getPlayer(player1).colourPreference;
            ColourPreference preference2 = PairingTable.getPlayer(player2).colourPreference;
            result = plan.evaluatePair(preference1, preference2);
            // The pair is consumed even when its outcome is 0, so the view reflects every pair
            // passed in, in order.
            plan.consumePair(preference1, preference2);
        }
        return result;
    }

    /**
     * Must run before scoring a new candidate pairing, because evaluation changes the views'
     * counts.
     */
    void refreshPlans() {
        primaryView = standardPlan.isValid() ? new ColourPlan(standardPlan) : new ColourPlan();
        alternateView = alternatePlan.isValid() ? new ColourPlan(alternatePlan) : new ColourPlan();
    }

    /** Inner class representing the state of player colour requirements */
    private class ColourPlan {

        /** Subgroups of each colour requirement */
        private List<ColourPreference> whiteTypes;
        private List<ColourPreference> blackTypes;
        private List<ColourPreference> neutralTypes;

        /** Value of current colour surplus */
        private int surplus;
        /** Counts of current colour requirements */
        private int whiteCount, blackCount, neutralCount;
        /** Number of pairs remaining */
        private int remainingPairs;
        /** Flag indicating plan validity */
        private boolean valid;
        /**
         * Kept so the copy constructor can rebuild with the same groupings.
         */
        private ColourPreference[][] groups;

        /** Planner constructor */
        ColourPlan(int whiteScore, int blackScore, int noScore, ColourPreference[][] argcolourGroups) {
            // Valid unless two or more of the three counts are zero; e.g. a group in which every
            // player leans white is invalid.
            valid = blackScore + noScore != 0 && whiteScore + noScore != 0 && whiteScore + blackScore != 0;
            if (!valid) {
                return;
            }
            whiteCount = whiteScore;
            blackCount = blackScore;
            neutralCount = noScore;
            int countedPlayers = whiteCount + blackCount + neutralCount;
            assert countedPlayers == players.length;
            int comparePlayers = (countedPlayers - slack);
            // Players minus slack must be even; half of it is the number of pairs to form.
            assert comparePlayers % 2 == 0;
            remainingPairs = comparePlayers / 2;
            // Pairs that cannot join opposite sides or use a neutral player: e.g. 10 players,
            // slack 0, 7 white, 2 black, 1 neutral gives 5 pairs and 5-2-1=2.
            surplus = Math.max(0, remainingPairs - Math.min(whiteCount, blackCount) - neutralCount);
            whiteTypes = new ArrayList<ColourPreference>(Arrays.asList(argcolourGroups[0]));
            blackTypes = new ArrayList<ColourPreference>(Arrays.asList(argcolourGroups[1]));
            neutralTypes = new ArrayList<ColourPreference>(Arrays.asList(argcolourGroups[2]));
            groups = argcolourGroups;
        }

        ColourPlan(ColourPlan other) {
            // Rebuilds from the other plan's counts and groups, recomputing remainingPairs and
            // surplus rather than copying them.
            this(other.whiteCount, other.blackCount, other.neutralCount, other.groups);
        }

        ColourPlan() {
            // Only valid is set; the lists stay null and the counts zero.
            valid = false;
        }

        boolean isValid() {
            return valid;
        }

        int getSurplus() {
            return surplus;
        }

        boolean canSwap() {
            if (whiteCount == blackCount) {
                return false;
            }
            // True when the neutral players fit among the pairs the larger side can fill beyond
            // the smaller side, e.g. 7 white, 2 black, 1 neutral, 5 pairs: min(5,7)-2=3 and 1<=3;
            // always false on a tie.
            return neutralCount <= (whiteCount > blackCount ? Math.min(remainingPairs, whiteCount) - blackCount : Math.min(
                    remainingPairs, blackCount) - whiteCount);
        }

        Colour dominantColour() {
            // Returns the side with the smaller count, White when whites are fewer, and null on a
            // tie.
            return whiteCount == blackCount ? null : whiteCount < blackCount ? Colour.White : Colour.Black;
        }

        PairingResult evaluatePair(ColourPreference preference1, ColourPreference preference2) {
            PairingResult result = new PairingResult();
            ArrayList<ColourPreference> types = new ArrayList<ColourPreference>(Arrays.asList(new ColourPreference[] { preference1, preference2 }));
            List<ColourPreference> subGroup;
            Colour dominant = dominantColour();
            Colour colour;
            // Both levels in one side's list give outcome 1, forced when that side is the one
            // dominantColour returns.
            if (whiteTypes.containsAll(types)) {
                colour = Colour.White;
            } else if (blackTypes.containsAll(types)) {
                colour = Colour.Black;
            } else {
                // Mixed or neutral pair: outcome 0, forced only when canSwap holds and a neutral
                // level meets either a level from dominantColour's side or another neutral level.
                result.outcome = 0;
                result.forced = false;
                if (!canSwap()) {
                    return result;
                }
                // canSwap is false on a tie, so dominant is non-null here.
                assert dominant != null;
                if (neutralTypes.contains(preference1) || neutralTypes.contains(preference2)) {
                    subGroup = dominant.equals(Colour.White) ? whiteTypes : blackTypes;
                    result.forced = subGroup.contains(preference1) || subGroup.contains(preference2)
                            || neutralTypes.containsAll(types);
                }
                return result;
            }
            result.outcome = 1;
            result.forced = colour.equals(dominant);
            return result;
        }

        /**
         * A level in neither side list counts as neutral, so in the alternate plan mild levels
         * reduce neutralCount.
         */
        void consumePair(ColourPreference preference1, ColourPreference preference2) {
            remainingPairs--;
            for (ColourPreference type : new ColourPreference[] { preference1, preference2 }) {
                if (whiteTypes.contains(type)) {
                    whiteCount--;
                } else if (blackTypes.contains(type)) {
                    blackCount--;
                } else {
                    neutralCount--;
                }
            }
        }
    }

    private enum Colour {
        Black, White
    }

    /**
     * outcome is 0, 1 or 2 as set by classifyPair and evaluatePair, with forced set alongside it.
     */
    static class PairingResult {
        boolean forced;
        int outcome;
    }
}
