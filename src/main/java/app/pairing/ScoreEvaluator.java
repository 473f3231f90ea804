/*
 * Turns score differences into sorted lists used to rank candidate pairings: getSummary builds a
 * reference list from positions in the state, scorePairs builds one from an actual pairing, and
 * compareResults orders two lists entry by entry. Entries flagged as not counting, such as byes
 * measured against the bottom score, are dropped when mergeResults joins lists. The range methods
 * map a score difference to a count that grows as a power of a bound fixed in the constructor.
 */
package app.pairing;

import app.pairing.Pairing.Pair;
import app.pairing.PairingTable.PlayerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 
 * Score evaluator used as a heuristic when comparing pairings
 */
public class ScoreEvaluator {

    /**
     * Comparator class for score entry
     */
    static class ScoreEntry implements Comparator<ScoreEntry> {

        float value;
        boolean counts;

        ScoreEntry(float score) {
            this.value = score;
            this.counts = true;
        }

        ScoreEntry(float score, boolean isPaired) {
            this.value = score;
            this.counts = isPaired;
        }

		@Override
		public int compare(ScoreEntry e1, ScoreEntry e2) {
			// Scales by 10 and truncates, so differences under 0.1 compare as equal; this affects
			// only sorting, as compareResults uses the raw values.
			return (int) (10 * (e1.value - e2. value));
		}

        ScoreEntry() {
        }
    }
    
    static class ScoreList {
        List<ScoreEntry> items;

        ScoreList(List<ScoreEntry> list) {
            this.items = new ArrayList<ScoreEntry>(list);
            // Sorted ascending then reversed, so items run from the largest difference down, the
            // order compareResults depends on.
            Collections.sort(items, new ScoreEntry());
            Collections.reverse(items);
        }

        boolean isLessThan(ScoreList l2) {
            return compareResults(this, l2) < 0;
        }
    }

    private ScoreEvaluator.ScoreList cachedResult = null;
    private LimitCalculator scoreLimit = null;
    
    private PairingState source;
    private int stateSize, groupSize, limit, slack;
    private float bottomScore;

    private static class LimitCalculator {
        private int bound;

        LimitCalculator(int drawLimit) {
            bound = Math.max(drawLimit, 2);
        }

        private long combinationsFor(float score) {
            // Bound raised to the number of half points in the difference, minus 1; e.g. bound 3
            // and score 1.5 give 3 half points, 27-1=26, and score 0 gives 0.
            return powerMinusOne(Math.abs(Math.round(2 * score)));
        }

        private long powerMinusOne(int power) {
            long result = 1;
            for (int index = 0; index < power; index++) {
                result *= bound;
            }
            result -= 1;
            return result;
        }
    }

    ScoreEvaluator(PairingState state) {
        this.source = state;
        stateSize = source.size();
        groupSize = state.getGroupSize();
        limit = state.getLimit();
        slack = state.getSlack();
        bottomScore = state.getBottomScore();
        scoreLimit =
                new LimitCalculator(
                		state.getPivotScore() == state.getBottomScore() + 1 ? groupSize + 1 : (stateSize + 1) / 2);
    }

    ScoreList getSummary() {
        // Built once and cached for all later calls.
        if (cachedResult == null) {
            int pairCount = (stateSize - slack) / 2;
            // Positions are state indices taken in order: a top block of limit positions, or one
            // per pair when groupSize is not positive, then groupSize-limit middle positions if
            // groupSize exceeds limit, then the rest as outliers.
            int[] topGroup = new int[groupSize > 0 ? limit : pairCount];
            for (int index = 0; index < topGroup.length; index++) {
                topGroup[index] = index;
            }
            int[] middleGroup = groupSize > limit ? new int[groupSize - limit] : null;
            for (int index = 0; index < groupSize - limit; index++) {
                middleGroup[index] = topGroup.length + index;
            }
            int outlierBase = topGroup.length + groupSize - limit;
            int[] outliers = new int[stateSize - outlierBase];
            for (int index = 0; index < outliers.length; index++) {
                outliers[index] = outlierBase + index;
            }
            cachedResult = buildGroups(topGroup, middleGroup, outliers, pairCount);
        }
        return cachedResult;
    }

    ScoreList buildGroups(int[] summits, int[] accessible, int[] bottoms, int midpoint) {
        List<ScoreEntry> resultItems = new ArrayList<ScoreEntry>();
        // Top entries against the matching bottom entries
        for (int index = 0; index < summits.length; index++) {
            // e.g. scores 3 and 1 give an entry of 2.0.
            resultItems.add(new ScoreEntry(source.getScore(summits[index]) - source.getScore(bottoms[index])));
        }
        if (accessible != null) {
            // Middle entries are measured against the bottom score and not counted
            for (int index = 0; index < accessible.length; index++) {
                resultItems.add(new ScoreEntry(source.getScore(accessible[index]) - bottomScore, false));
            }
        }
        // Remaining bottom entries paired among themselves
        for (int i = summits.length; i < midpoint; i++) {
            resultItems.add(new ScoreEntry(source.getScore(bottoms[i]) - source.getScore(bottoms[i + midpoint - summits.length])));
        }
        // Outliers past both halves are left over and measured against the bottom score.
        for (int i = 2 * midpoint - summits.length; i < bottoms.length; i++) {
        	// Leftover bottom entries are measured against the bottom score
            resultItems.add(new ScoreEntry(source.getScore(bottoms[i]) - bottomScore, false));
        }
       return new ScoreList(resultItems);
    }

    ScoreList scorePairs(Pairing pairing) {
        List<ScoreEntry> scoreList = new ArrayList<ScoreEntry>();
        for (Pair item : pairing.getPairs()) {
            // One counted entry per pair, player minus opponent, so the order within a Pair sets
            // the sign.
            float margin = PairingTable.getPlayer(item.getPlayer()).score - PairingTable.getPlayer(item.getOpponent()).score;
            scoreList.add(new ScoreEntry(margin));
        }
        for (Integer idle : pairing.getByes()) {
            PlayerInfo playing = PairingTable.getPlayer(idle);
            float margin = playing.score - bottomScore;
            scoreList.add(new ScoreEntry(margin, false));
        }
        return new ScoreList(scoreList);
    }

    static int compareResults(ScoreList l1, ScoreList l2) {
        int size = l1.items.size();
        assert size == l2.items.size();
        // Lexicographic over the descending lists: the first differing entry decides, so the
        // largest differences weigh most; both lists must have the same length.
        for (int index = 0; index < size; index++) {
            float diff = l1.items.get(index).value - l2.items.get(index).value;
            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    static ScoreList mergeResults(ScoreList l1, ScoreList l2) {
        // Keeps all of l2 and only the counted entries of l1; the ScoreList constructor then
        // re-sorts them.
        List<ScoreEntry> items = new ArrayList<ScoreEntry>(l2.items);
        for (ScoreEntry mItem : l1.items) {
            // Add only the counted entries
            if (mItem.counts) {
                items.add(mItem);
            }
        }
        return new ScoreList(items);
    }

    long rangeOf(float value) {
        return scoreLimit.combinationsFor(value);
    }

    long rangeBetween(PlayerInfo player1, PlayerInfo player2) {
        return scoreLimit.combinationsFor(player1.score - player2.score);
    }

    long rangeBetweenIndices(int index1, int index2) {
        return scoreLimit.combinationsFor(source.getScore(index1) - source.getScore(index2));
    }

    long rangeFromAverage(int index) {
        // Measures a state position against the bottom score, the same base used for middle
        // entries and byes.
        return scoreLimit.combinationsFor(source.getScore(index) - bottomScore);
    }

}
