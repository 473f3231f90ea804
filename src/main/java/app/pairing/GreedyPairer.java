package app.pairing;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Searches the assignments of a score group for the one that breaks the
 * fewest quality constraints (C08-C19), keeping the best found so far as
 * the champion and caching branches that are known to fail.
 */
public class GreedyPairer {
    private static Log log = null;

    /**
     * Arrays indexed by Constraint.index are sized by this.
     */
    static final int constraintCount = Constraint.values().length;

    /** Holds the best pairing found so far */
    private Champion champion;

    /** Determines if the champion might have changed while scanning */
    private boolean updated;

    /** Determines if some champion has been found */
    private boolean complete;

    /** Holds the players we want to pair */
    private PairingState data;

    /** Evaluates the C10/C11 counts for pairs */
    private PairingPlanner endCounts;

    /** Group size, fixed count and number of pairs in the first half */
    private int total, fixed, margin;

    /** Set when the group is sealed and nobody is excluded */
    private boolean degenerate;

    /** Score of the players that C13/C15 apply to */
    private float threshold;

    /** Determines the approach for C17/C19 */
    private PairingState.Homogeneity mode;

    /** Set when the top score differs from the score of the last group member */
    private boolean hasBoundary;

    /** Tracks the active set of relevant constraints */
    private SortedSet<Constraint> active;

    /** Tracks the allowances for the various constraints */
    private int[] limits;

    /** Tracks restrictions on what to check (indexed by a stringified-int prefix) */
    SortedMap<String,TreeSet<String>> forwardCache = new TreeMap<>();

    /** Tracks restrictions on what not to check (indexed by a stringified-int prefix) */
    SortedMap<String,TreeSet<String>> reverseCache = new TreeMap<>();

    /**
     * Make a cache key for a potential assignment.
     *
     * The key has a prefix for the first half of the pairs and a suffix
     * for the second half, ending in "$" when complete, "@" otherwise.
     *
     * @param A the players of the first half
     * @param B the players of the second half
     * @param d the depth up to which B is included, or -1
     */
    private String buildKeyAt(int[] A, int[] B, int d) {
        // Each number is zero-padded to four digits. Players 3 and 12 in A, with B of 5, 7, 9 and
        // d 1, give "0003-0012#0005-0007@". With d equal to B.length the key lists all of B and
        // ends in "$". B needs at least one entry unless d is -1.
        String s = "";
        if (A.length > 0) {
            for (int n : A) s += String.format("-%04d", data.getRank(n));
            s = s.substring(1);
        }
        s = s + "#";
        if (d == -1) {
            s += "-L@";
        } else {
            String suffix = "";
            for (int i = 0, lim = Math.min(B.length, d+1); i < lim; ++i)
                suffix += String.format("-%04d", data.getRank(B[i]));
            s += suffix.substring(1) + (d == B.length ? "$" : "@");
        }
        return s;
    }

    /**
     * Make a key for a complete assignment.
     */
    private String buildKey(int[] A, int[] B) {
        // Ends in "$", so a stored failure entry can prefix it but never equal it.
        return buildKeyAt(A, B, B.length);
    }

    /**
     * @param data the pairing state to work on
     */
    GreedyPairer(PairingState data) {
        this.data = data;

        total = this.data.getGroupSize();
        fixed = this.data.getLimit();
        int excluded = total - fixed;
        degenerate = this.data.isSealed() && excluded == 0;

        int slack = this.data.getSlack();
        // Integer division: a size of 9 with slack 1 gives 4 first-half pairs.
        margin = (this.data.size() - slack) / 2;
        int cvary = slack - excluded;

        threshold = this.data.getPivotScore();
        mode = this.data.getHomogeneity();
        // The total > 0 guard keeps getScore from reading index -1.
        hasBoundary = total > 0 && (this.data.getTopScore() != this.data.getScore(total - 1));

        endCounts = new PairingPlanner(this.data);
        limits = new int[constraintCount];
        active = new TreeSet<Constraint>();
        // Must run last: it reads total, fixed, margin, threshold, hasBoundary and endCounts. The
        // champion only exists after reset, which needs active and limits, so reset must be called
        // before any search.
        computeLimits();
    }

    /**
     * Discard the champion and start afresh.
     */
    void reset() {
        // refresh sets every active count to data.size(), so an assignment with fewer violations
        // can replace this placeholder.
        champion = new Champion();
        champion.refresh();
        updated = true;
        complete = false;
        // Reverse entries were recorded against the old champion and no longer apply; forward
        // entries depend only on the players.
        reverseCache = new TreeMap<>();  // preserve the forward cache
    }

    /**
     * Figure out which constraints we should really consider, and how
     * many violations of each we have to allow.
     */
    private void computeLimits() {
        // Scan the players for the counts behind each constraint
        boolean complex = this.data.getPlayerAt(0).heavyScore;
        int n1 = this.data.size();
        int n2 = n1 - 2*margin;
        int excluded = total - fixed;
        boolean excess = excluded > 0;

        int[] have = new int[constraintCount];
        for (int ix = 0; ix < n1; ++ix) {
            PairingTable.PlayerInfo node = this.data.getPlayerAt(ix);

            // Only runs when the first player has heavyScore. The C10 and C11 entries of have
            // serve as the black-side tallies for the C08 and C09 limits; their real limits come
            // from endCounts.
            if (complex) switch (node.colourPreference) {
                case DoubleWhite:
                case DoubleWhite1:
                    active.add(Constraint.C09);
                    ++have[Constraint.C09.index];
                    break;
                case DoubleBlack:
                case DoubleBlack1:
                    active.add(Constraint.C09);
                    ++have[Constraint.C11.index];
                    break;
                case AbsoluteWhite:
                case ColourWhite:
                    active.add(Constraint.C08);
                    ++have[Constraint.C08.index];
                    // ColourWhite counts toward C08 only; AbsoluteWhite counts toward C09 as well.
                    if (!node.colourPreference.equals(ColourRules.ColourPreference.ColourWhite)) {
                        active.add(Constraint.C09);
                        ++have[Constraint.C09.index];
                    }
                    break;
                case AbsoluteBlack:
                case ColourBlack:
                    active.add(Constraint.C08);
                    ++have[Constraint.C10.index];
                    // ColourBlack counts toward C08 only; AbsoluteBlack also counts on the C09
                    // black side.
                    if (!node.colourPreference.equals(ColourRules.ColourPreference.ColourBlack)) {
                        active.add(Constraint.C09);
                        ++have[Constraint.C11.index];
                    }
                    break;
            }

            if (n2 > 0) {
                boolean candidate = ix < total;
                // A FALSE preference makes the constraint active; TRUE or null is counted in have,
                // which lowers its limit. Indices from total upward lie outside the group and feed
                // C12; those inside feed C16 only when someone is excluded.
                if (Boolean.FALSE.equals(node.lastColorPref)) {
                    if (!candidate) active.add(Constraint.C12);
                    else if (excess) active.add(Constraint.C16);
                } else
                if (!candidate) ++have[Constraint.C12.index];
                else if (excess) ++have[Constraint.C16.index];
                // Same split for firstColorPref, feeding C14 outside the group and C18 inside it.
                if (!Boolean.FALSE.equals(node.firstColorPref)) {
                    if (!candidate) ++have[Constraint.C14.index];
                    else if (excess) ++have[Constraint.C18.index];
                } else
                if (!candidate) active.add(Constraint.C14);
                else if (excess) active.add(Constraint.C18);
            }
            // Scores are compared exactly with threshold, and only when some players are fixed. A
            // preference other than TRUE is counted toward the C13/C15 limit.
            if (fixed > 0 && node.score == threshold) {
                // C13/C15 are always needed, C17/C19 only with a boundary
                if (!Boolean.TRUE.equals(node.lastColorPref)) ++have[Constraint.C13.index];
                else {
                    active.add(Constraint.C13);
                    if (hasBoundary)
                        active.add(Constraint.C17);
                }
                if (!Boolean.TRUE.equals(node.firstColorPref)) ++have[Constraint.C15.index];
                else {
                    active.add(Constraint.C15);
                    if (hasBoundary)
                        active.add(Constraint.C19);
                }
            }
        }

        if (endCounts.getPrimaryCount() != null) active.add(Constraint.C10);
        if (endCounts.getAlternateCount() != null) active.add(Constraint.C11);

        // The first-half pairs plus the players outside them. With margin 2 and n2 1 this is 3, so
        // 5 white-side against 2 black-side leaves a C08 limit of 2.
        int c = margin + n2;

        if (active.contains(Constraint.C08))
            limits[Constraint.C08.index] = Math.max(0,
                Math.max(have[Constraint.C08.index], have[Constraint.C10.index]) - c);
        if (active.contains(Constraint.C09))
            limits[Constraint.C09.index] = Math.max(0,
                Math.max(have[Constraint.C09.index], have[Constraint.C11.index]) - c);
        if (active.contains(Constraint.C10))
            limits[Constraint.C10.index] = endCounts.getPrimaryCount();
        if (active.contains(Constraint.C11))
            limits[Constraint.C11.index] = endCounts.getAlternateCount();
        if (active.contains(Constraint.C12))
            limits[Constraint.C12.index] = Math.max(0, n2 - excluded - have[Constraint.C12.index]);
        if (active.contains(Constraint.C13)) {
            // With fixed 3 and 1 counted, the limit is 2. C17 itself allows no violations.
            limits[Constraint.C13.index] = Math.max(0, fixed - have[Constraint.C13.index]);
            if (hasBoundary) {
                assert active.contains(Constraint.C17);
                limits[Constraint.C17.index] = 0;
            }
        }
        if (active.contains(Constraint.C14))
            limits[Constraint.C14.index] = Math.max(0, n2 - excluded - have[Constraint.C14.index]);
        if (active.contains(Constraint.C15)) {
            limits[Constraint.C15.index] = Math.max(0, fixed - have[Constraint.C15.index]);
            if (hasBoundary) {
                assert active.contains(Constraint.C19);
                limits[Constraint.C19.index] = 0;
            }
        }
        if (active.contains(Constraint.C16))
            limits[Constraint.C16.index] = Math.max(0, total - fixed - have[Constraint.C16.index]);
        if (active.contains(Constraint.C18))
            limits[Constraint.C18.index] = Math.max(0, total - fixed - have[Constraint.C18.index]);
    }

    /**
     * Locate a failing branch in the cache, maybe.
     *
     * @param key the test case we're thinking about
     * @return how many levels into the string we can safely break
     */
    private Integer findDepth(String key) {
        String[] d = key.split("#");
        assert d.length == 2;

        String a = d[0], b = d[1], matched = null;
        TreeSet<String> no = null;

        // The forward cache wins; the reverse cache is only consulted when forward has no entry
        // for this first half.
        if (forwardCache.containsKey(a))
            no = forwardCache.get(a);
        else
        if (reverseCache.containsKey(a))
            no = reverseCache.get(a);

        // Entries are tried in sorted order, and the first one that prefixes b is used.
        if (no != null)
            for (String x : no)
                if (b.startsWith(x)) {
                    matched = x;
                    break;
                }
        if (matched == null) return null;

        String[] split = matched.split("-");

        // Fields minus one, which is the d the failure was recorded with: "0005-0007" gives 1.
        return split.length - 1;
    }

    /**
     * Remember a bad possibility.
     * @param forward if it's fatal even to consider these legs
     * @param A the given assignment
     * @param B the other half
     * @param d how deep we go
     * @throws PairingException always
     */
    private void recordFailure(boolean forward, int[] A, int[] B, int d) throws PairingException {
        String[] d2 = buildKeyAt(A, B, d).split("#");

        String a = d2[0];
        TreeSet<String> no;
        // Forward entries hold failures that depend only on the players; reverse entries are
        // judged against the current champion and are dropped by reset.
        SortedMap<String,TreeSet<String>> into = (forward ? forwardCache : reverseCache);
        if (into.containsKey(a)) {
            no = into.get(a);
        } else {
            no = new TreeSet<>();
            into.put(a, no);
        }

        assert d2[1].endsWith("@");
        // Stored without the trailing "@" so findDepth can match it as a prefix of longer keys.
        no.add(d2[1].replace("@", ""));
        // Always throws, carrying the depth, so callers never run past this call.
        throw new PairingException(d);
    }

    /**
     * Takes our imperfect inputs and turns them into something we can
     * search reliably.
     */
    private Assignment expandInput(int[] A, int[] B) {
        assert total > 0;
        int C_size = (A.length+B.length) - 2*margin;
        // B holds the opponents of A, then the first and second players of the extra pairs, then
        // the leftovers. With fixed 2, margin 3 and six entries in B, the pairs are (A0,B0),
        // (A1,B1), (B2,B3) and the leftovers B4, B5.
        Assignment o = new Assignment(new int[margin], new int[margin+C_size]);

        // First pair the pairable (both groups)
        for (int i = 0; i < fixed; ++i) {
            o.first[i] = A[i];
            o.second[i] = B[i];
        }

        for (int i = fixed; i < margin; ++i) {
            o.first[i] = B[i];
            o.second[i] = B[margin - fixed + i];
        }

        for (int i = 0; i < C_size; ++i)
            o.second[margin+i] = B[((fixed+2*(margin-fixed))) + i];

        return o;
    }

    /**
     * Import the pairs in A and B, refill with the rest, and see how
     * fast we finish.
     *
     * @param A one set of players
     * @param B the other set, starting with all unused
     * @return the number of errors we encountered
     */
    Integer lowerBound(int[] A, int[] B) {
        Branch b = new Branch();
        try {
            return b.search((total == 0 ? new Assignment(A, B) : expandInput(A, B))); 
        } catch (PairingException x) {
            // The smaller of the first depth where a limit was exceeded and the value the
            // exception carries.
            return Math.min(b.best.bestScore, x.getInfo().code);
        }
    }

    /**
     * Look for a better pairing.  This method consults the pairing
     * cache if it can.
     *
     * @param A one set of players, having previously been searched
     * @param B the other set, which we should try to complete
     * @return null if we found a better pairing, else its score
     */
    Integer searchCached(int[] A, int[] B) {
        Assignment ass;
        try {
            ass = (total == 0 ? new Assignment(A, B) : expandInput(A, B));

            String key = buildKey(ass.first, ass.second);
            Integer score = findDepth(key);
            if (score != null)
                return score;

            // The champion itself counts as found, and updated is set again.
            if (champion.bestKey != null && key.equals(champion.bestKey)) {
                updated = true;
                return null;
            }

            score = new Branch().search(ass);
            assert score != null;
            // Reaching here means the assignment became the champion; every other outcome of
            // search throws.
            return null;

        } catch (PairingException x) {
            return x.getInfo().code;
        }
    }

    /**
     * Marks the current champion as seen.
     */
    void clearUpdated() {
        updated = false;
    }

    /**
     * Builds the pairing described by the champion.
     *
     * @return the built pairing, or null if there is no champion
     */
    Pairing buildChampion() {
        if (!complete) return null;

        // Build a list of pairs, strip them, and see if anyone is left
        List<Integer> ids = new ArrayList<Integer>(this.data.getItems());
        Pairing p = new Pairing();

        String x = champion.bestKey;
        // Drops the trailing "$" before splitting into the two halves.
        String[] x2 = x.substring(0, x.length() - 1).split("#");
        assert x2.length == 2;

        String[] arr1 = x2[0].split("-");
        String[] arr2 = x2[1].split("-");
        Vector<Pairing.Pair> ps = new Vector<Pairing.Pair>();
        assert arr1.length <= arr2.length;

        for (int i = 0, me, them; i < arr1.length; ++i) {
            // The zero-padded fields parse back to plain numbers: "0012" gives 12.
            me = Integer.valueOf(arr1[i]);
            them = Integer.valueOf(arr2[i]);
            ps.add(new Pairing.Pair(me, them));
            // Boxing matters: remove(int) would remove by position, remove(Integer) removes the
            // value.
            ids.remove(new Integer(me));
            ids.remove(new Integer(them));
        }
        // Entries of the second half past the first half become single-player pairs.
        for (int i = arr1.length, me; i < arr2.length; ++i) {
            me = Integer.valueOf(arr2[i]);
            ps.add(new Pairing.Pair(me));
            ids.remove(new Integer(me));
        }
        
        // Anyone from getItems not named in the key is also added alone.
        if (ids.size() != 0)
            for (Integer id : ids)
                ps.add(new Pairing.Pair(id));
        else
            assert ids.size() == 0;

        p.addPairs(ps.toArray(new Pairing.Pair[0]));
        return p;
    }

    /**
     * Have we found a champion?
     *
     * @return true if a pairing was found
     */
    boolean isComplete() {
        return complete;
    }

    /**
     * Builds a diagnostic string for a failed constraint.
     *
     * @param code the constraint code
     * @param match the pair number it's reported on
     * @param A the left player
     * @param B the right player, if there is one
     * @param extra what to tag at the end (uninterpreted)
     * @return the diagnostic string
     */
    private String formatFailure(String code, int match, int A, Integer B, String...extra) {
        String more = "";
        if (extra != null)
            for (String s : extra)
                more += " " + s;

        // For example ("C12", 4, 17, null) gives "C12 failure @4(id=17)".
        return code + " failure @" + match + "(" +
          (B == null ? ("id=" + A) : ("pair=" + A + "-" + B)) + ")" +
          more.trim();
    }

    /** Diagnostics hook; currently does nothing. */
    private void note(String msg) {
    }

    /**
     * Holds the violation count of a constraint, its limit and, for
     * C17/C19, the counts per score step.
     */
    private static class Slot {
        Constraint constraint;
        Integer count = 0;
        Integer limit = 0;

        /**
         * Per-step counts for C17/C19; for C10/C11 an empty array marks a forced result. Null
         * otherwise.
         */
        int[] values = null;
    }

    private class Assignment {
        int[] first, second;

        Assignment(int[] A, int[] B) {
            this.first = A;
            this.second = B;
        }
    }

    /**
     * Describes the counts of an assignment, and its key.
     */
    private class Champion {
        Slot[] slots;
        int bestScore;
        String bestKey;

        /** Fill in the limits where they apply */
        Champion() {
            // Slots of inactive constraints stay null, so loops over slots must skip them.
            slots = new Slot[constraintCount];
            bestScore = Integer.MAX_VALUE;  // no failure yet

            for (Constraint i : Constraint.values())
                if (active.contains(i)) {
                    Slot o = new Slot();
                    slots[i.index] = o;
                    o.constraint = i;
                    o.limit = limits[i.index];
                }
        }

        /** Start with the worst counts, so any assignment can beat them */
        void refresh() {
            for (Constraint i : Constraint.values()) {
                if (active.contains(i))
                    slots[i.index].count = data.size();
            }
        }
    }

    /**
     * The quality constraints we track, in order of precedence.
     */
    enum Constraint {
        /**
         * index must match declaration order: arrays are sized by constraintCount, and a TreeSet
         * of constraints iterates in declaration order, which is the precedence used by extend and
         * finish.
         */
        C08(0),
        C09(1),
        C10(2),
        C11(3),
        C12(4),
        C13(5),
        C14(6),
        C15(7),
        C16(8),
        C17(9),
        C18(10),
        C19(11);

        int index;

        Constraint(int i) {
            index = i;
        }

        /** Return the member with the given index */
        static Constraint fromIndex(int i) {
            for (Constraint v : Constraint.values())
                if (v.index == i)
                    return v;
            // Null for an index outside 0 to 11.
            return null;
        }
    }

    /**
     * Scores a single assignment against the champion.
     */
    private class Branch {
        /** The assignment currently being scored */
        private int[] firstIds, secondIds;

        /** Group members that are not in firstIds, in index order */
        List<Integer> remaining;

        /** Counts for the assignment being scored */
        private Champion best = new Champion();

        /** 
         * Throws if the two counts differ; the message is set when the
         * actual count is lower than the reference.
         *
         * @param A the reference count
         * @param B the count we already have
         */
        private void requireEqual(int A, int B) throws PairingException {
            if (A != B)
                throw new PairingException((B < A) ? "CHANGE CHAMP!" : null);
        }

        /**
         * Compare the count of a slot with the reference slot.
         *
         * @param next the constraint we're comparing
         * @param info the given slot
         * @param ref the reference slot
         * @return 1 if the given slot is worse, -1 if better, 0 if same
         */
        private int compareCounts(Constraint next, Slot info, Slot ref) {
            if (info.count < ref.count ) return -1;
            if (info.count > ref.count) return +1;

            // C17/C19 are also compared by their per-step values
            if (next.equals(Constraint.C17) || next.equals(Constraint.C19)) {
                int[] X = ref.values, Y = info.values;
                // Null arrays are only expected when both counts are zero.
                if (X == null || Y == null)
                    assert info.count + ref.count == 0;
                else
                    for (int i = Y.length - 1; i >= 0; --i) {
                        int n = Y[i] - X[i];
                        if (n < 0)
                            return -1;
                        else
                        if (n > 0)
                            return +1;
                    }
            }

            return 0;
        }

        /**
         * Counts one more violation of constraint <c>type</c>, and
         * records a failure if the assignment can no longer beat the
         * champion.
         *
         * @param type the constraint we're looking at
         * @param error the match index where the violation happens
         * @param here the diagnostic for the violation
         * @return true if the count went past the limit
         */
        private boolean extend(Constraint type, int error, String here) throws PairingException {
            int ix = type.index;
            Slot cand = best.slots[ix];
            Slot ref = champion.slots[ix];
            // The count is bumped before comparing, so the comparison sees this violation.
            ++cand.count;

            int vote = compareCounts(type, cand, ref);
            // Only a count no better than the champion's can end the branch.
            if (vote >= 0) {
                Constraint offender = type;
                boolean abort = true;

                // Any better count in a higher-precedence constraint keeps us going
                for (int i = 0; i < type.index; ++i) {
                    Slot slot = best.slots[i];
                    if (slot != null) {
                        int result = compareCounts(Constraint.fromIndex(i), slot, champion.slots[i]);
                        assert result <= 0;
                        if (result < 0) {
                            abort = false;
                            break;
                        }
                    }
                }

                // On a tie, the first lower-precedence difference decides
                if (abort && vote == 0) {
                    abort = false;
                    for (int i = type.index + 1; i < constraintCount; ++i) {
                        Slot slot = best.slots[i];
                        if (slot != null) {
                            int result = compareCounts(Constraint.fromIndex(i), slot, champion.slots[i]);
                            if (result != 0) {
                                abort = (result > 0);
                                offender = slot.constraint;
                                break;
                            }
                        }
                    }
                }

                if (abort) {
                    note(offender.toString());
                    // Goes into the reverse cache at the current pair's depth, since the failure
                    // depends on the champion.
                    recordFailure(false, firstIds, secondIds, error);
                    // never returns
                }
            }

            // Exceeding the limit does not stop the scan; bestScore keeps the first depth where it
            // happened.
            if (cand.count > cand.limit) {
                best.bestScore = Math.min(best.bestScore, error);
                return true;
            } else {
                return false;
            }
        }

        /** Pull out the unused players */
        void buildRemaining() {
            // remaining stays null when nobody is excluded, and search checks for that.
            if (total == fixed) return; // no need
            remaining = new ArrayList<>();
            for (int i = 0; i < total; ++i)
                remaining.add(i);
            for (int i = 0; i < firstIds.length; ++i)
                remaining.remove(new Integer(firstIds[i]));
        }

        /**
         * Scores the proposed assignment against the champion.
         *
         * @param p the proposed pairs
         * @return null if a champion was found, otherwise a number
         * @throws PairingException if the search should be aborted
         */
        private Integer search(Assignment p) throws PairingException {
            this.firstIds = p.first;
            this.secondIds = p.second;
            buildRemaining();

            best.bestKey = buildKey(this.firstIds, this.secondIds);

            // Every pair is checked for compatibility before any counting; an incompatible pair
            // fails at its own depth in the forward cache.
            for (int match = 0; match < this.firstIds.length; ++match) {
                PairContext x = new PairContext(match);

                // C01: reject incompatible pairs
                x.checkPair();
            }

            if (degenerate) {
                assert secondIds.length == firstIds.length + 1;
                // In the degenerate case the last entry of secondIds is the one player left
                // unpaired.
                PairingTable.PlayerInfo dummy = data.getPlayerAt(secondIds[firstIds.length]);
                if (dummy.hasSpecial) {
                    note("C2: " + dummy.number + " had already got the PAB");
                    recordFailure(true, firstIds, secondIds, firstIds.length-1);
                }
            }

            // active iterates in precedence order, so each pair is checked in that order.
            List<Constraint> todo = new ArrayList<Constraint>(active);
            // C12/C14/C16/C18 are checked separately below

            boolean checkC12 = todo.remove(Constraint.C12);
            boolean checkC14 = todo.remove(Constraint.C14);
            boolean checkC16 = todo.remove(Constraint.C16);
            boolean checkC18 = todo.remove(Constraint.C18);

            // The plans must be refreshed before lookupCount runs for any pair.
            if (active.contains(Constraint.C10) || active.contains(Constraint.C11))
                endCounts.refreshPlans();

            for (int match = 0; match < this.firstIds.length; ++match) {
                PairContext x = new PairContext(match);

                for (Constraint c : todo) {
                    // C08 becomes C8 in messages; C10 and above are unchanged.
                    String name = c.toString().replace("C0", "C");

                    // applies may change slot values as well as answer, so it must be called once
                    // per pair and constraint.
                    if (x.applies(c)) {
                        if (c.equals(Constraint.C17) && x.maybeBound.lastOffset > 0)
                            name += "/" + x.maybeBound.lastOffset;
                        else
                        if (c.equals(Constraint.C19) && x.maybeBound.firstOffset > 0)
                            name += "/" + x.maybeBound.firstOffset;

                        extend(c, match, x.key(false, name));
                    }

                    // C10/C11 also report the reverse case
                    if (!(c.equals(Constraint.C10) || c.equals(Constraint.C11)))
                        continue;
                    Slot info = best.slots[c.index];
                    // applies set values to an empty array for a forced result. That caps
                    // bestScore at this pair without adding to the count.
                    if (info.values != null) {
                        x.key(true, name + " reverse");
                        best.bestScore = Math.min(best.bestScore, match);
                    }
                }
            }

            // Check for the C12/C14/C16/C18 "pair+1" case

            if (checkC12 || checkC14 || checkC16 || checkC18) {
                // Violations by unpaired players are charged to the depth of the last pair.
                int match = this.firstIds.length - 1;  // drop
                for (int i = this.firstIds.length; i < this.secondIds.length; ++i) {
                    Integer pid = this.secondIds[i];
                    PairingTable.PlayerInfo node = data.getPlayerAt(pid);

                    if (checkC12 && Boolean.FALSE.equals(node.lastColorPref)) {
                        String key = formatFailure("C12", i + 1, node.number, null);
                        extend(Constraint.C12, match, key);
                    }
                    if (checkC14 && Boolean.FALSE.equals(node.firstColorPref)) {
                        String key = formatFailure("C14", i + 1, node.number, null);
                        extend(Constraint.C14, match, key);
                    }                
                }

                // Check the remaining players too

                if (this.remaining != null) {
                    int i = this.firstIds.length;
                    for (Integer pid : this.remaining) {
                        ++i;
                        PairingTable.PlayerInfo node = data.getPlayerAt(pid);

                        if (checkC16 && Boolean.FALSE.equals(node.lastColorPref)) {
                            String key = formatFailure("C16", i, node.number, null);
                            extend(Constraint.C16, match, key);
                        }
                        if (checkC18 && Boolean.FALSE.equals(node.firstColorPref)) {
                            String key = formatFailure("C18", i, node.number, null);
                            extend(Constraint.C18, match, key);
                        }                
                    }
                }
            }

            // No limit was exceeded, so this is the new champion

            if (best.bestScore == Integer.MAX_VALUE) {
                // No failure was thrown and no limit exceeded, so this replaces the champion
                // without calling finish.
                champion = best;
                complete = true;
                return null;
            }

            // finish either replaces the champion or throws.
            finish();

            assert best.bestScore == champion.bestScore;
            return champion.bestScore;
        }

        /**
         * Compares the full counts with the champion, taking over as
         * champion if they are better.
         *
         * @throws PairingException if the assignment doesn't become the champion
         */
        private void finish() throws PairingException {
            try {
                for (Constraint c : active) {
                    int ix = c.index;
                    Slot cand = best.slots[ix];
                    Slot ref = champion.slots[ix];

                    // Constraints come in precedence order, so the first unequal count decides: a
                    // lower candidate count throws with a message and takes over, a higher one
                    // throws with none and fails.
                    requireEqual(ref.count, cand.count);
                    if (ref.count > 0 && (c.equals(Constraint.C17) || c.equals(Constraint.C19))) {
                        int[] X = cand.values;
                        int[] Y = ref.values;
                        assert X.length == Y.length;
                        // Per-step counts are compared from the highest step down. Both arrays
                        // exist here because the counts are equal and above zero, and a count only
                        // grows after applies has allocated them.
                        for (int i = X.length - 1; i >= 0; --i)
                            requireEqual(Y[i], X[i]);
                    }
                }
                // When the champion has been marked seen with clearUpdated, a full tie throws with
                // a message here and so replaces it; while updated is still set, a tie falls
                // through to recordFailure.
                if (!updated) requireEqual(1, 0);  // force a champion change
            } catch (PairingException elsewhere) {
                if (elsewhere.getMessage() != null) {
                    champion = best;
                    complete = true;
                    updated = true;
                    return;  // better
                }
            }
            // else not as good, or no champ yet, but either way it's a fail

            recordFailure(false, firstIds, secondIds, firstIds.length - 1);
        }

        /**
         * Assembles everything we might want to know about one pair
         * in an assignment.
         */
        private class PairContext {
            int leftIndex, rightIndex;
            PairingTable.PlayerInfo leftNode, rightNode;

            int depth;
            PairBounds maybeBound = null;
            boolean first = false;
            List<Constraint> special = null;

            /**
             * @param i the depth index for the match
             */
            PairContext(int i) {
                leftIndex = firstIds[i];
                rightIndex = secondIds[i];

                leftNode = data.getPlayerAt(leftIndex);
                rightNode = data.getPlayerAt(rightIndex);
                depth = i;
            }

            /** Returns a diagnostic for this pair */
            String key(boolean reverse, String code, String... extra) {
                return formatFailure(code, depth+1, leftNode.number, rightNode.number, extra);
            }

            /**
             * Checks this pair against the given constraint.  The C08/C09
             * candidates and the score bounds are computed once, lazily.
             *
             * @param cstr the constraint we want to try
             * @return true if <c>cstr</c> applies
             */
            boolean applies(Constraint cstr) {
                assert active.contains(cstr);
                Slot cand = best.slots[cstr.index];

                switch (cstr) {
                    case C08:
                    case C09:
                        if (special == null)
                            special = candidateConstraints();
                        return special.contains(cstr);
                    case C10:
                    case C11:
                        PairingPlanner.PairingResult end = lookupCount(cstr);
                        // An empty array flags a forced result for search; null clears the flag
                        // left by the previous pair.
                        cand.values = (end.forced ? new int[0] : null);
                        return end.outcome == 1;

                    default:
                        // C13, C15, C17 and C19 share one computeBounds call per pair.
                        if (!first) {
                            first = true;
                            maybeBound = computeBounds();
                        }
                        if (maybeBound == null)
                            return false;

                        switch (cstr) {
                            case C13: return maybeBound.lastBound;
                            case C15: return maybeBound.firstBound;

                            default: // C17/C19
                                assert hasBoundary;

                                Slot anchor = best.slots[cstr.equals(Constraint.C17) ? Constraint.C17.index : Constraint.C19.index];
                                if (anchor.values == null) {
                                    SortedSet<PairingTable.PlayerInfo> rnks = data.getSortedPlayers();
                                    // One entry per half point between the highest and lowest
                                    // scores: 3.0 down to 1.0 gives 4.
                                    anchor.values = new int[(int)((rnks.first().score - rnks.last().score)/0.5f)];
                                }

                                int off = cstr.equals(Constraint.C17) ? maybeBound.lastOffset : maybeBound.firstOffset;
                                if (off == 0) return false;
                                // off counts half points from 1, so it is stored at off-1.
                                anchor.values[off-1] += 1;
                                return true;
                        }
                }
            }

            /** Rejects the pair if the two players are not compatible */
            private void checkPair() throws PairingException {
                if (!PairingTable.isCompatible(leftNode.number, rightNode.number))
                    recordFailure(true, firstIds, secondIds, depth);
            }

            /**
             * Figures out which of C08/C09 apply to this pair.
             *
             * @return the constraints that apply
             */
            List<Constraint> candidateConstraints() {
                List<Constraint> bound = new ArrayList<>();
                if (!leftNode.heavyScore && !rightNode.heavyScore) return bound;
                if (!ColourRules.sameColourGroup(leftNode.colourPreference, rightNode.colourPreference)) return bound;

                // Any Double colour preference on either side yields C09 alone.
                if (leftNode.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite) ||
                    rightNode.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite) ||
                    leftNode.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite1) ||
                    rightNode.colourPreference.equals(ColourRules.ColourPreference.DoubleWhite1) ||
                    leftNode.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack) ||
                    rightNode.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack) ||
                    leftNode.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack1) ||
                    rightNode.colourPreference.equals(ColourRules.ColourPreference.DoubleBlack1))
                    bound.add(Constraint.C09);
                else
                if (!leftNode.colourPreference.equals(rightNode.colourPreference) ||
                    (!leftNode.colourPreference.equals(ColourRules.ColourPreference.AbsoluteWhite) &&
                     !rightNode.colourPreference.equals(ColourRules.ColourPreference.AbsoluteBlack)))
                    bound.add(Constraint.C08);
                else {
                    // Reached only when both colour preferences are AbsoluteWhite or both are AbsoluteBlack.
                    bound.add(Constraint.C08);
                    bound.add(Constraint.C09);
                }

                return bound;
            }

            /**
             * Evaluate the C10 or C11 result for this pair.
             */
            PairingPlanner.PairingResult lookupCount(Constraint c10) {
                return c10.equals(Constraint.C10) ?
                  endCounts.evaluatePrimary(leftIndex, rightIndex) :
                  endCounts.evaluateAlternate(leftIndex, rightIndex)
                ;
            }

            private class PairBounds {
                boolean lastBound, firstBound;
                int lastOffset, firstOffset;
            }

            /**
             * Helps handle all the "score-differential" constraints,
             * which get grouped to avoid duplicating the checks.
             *
             * @return the bounds that apply, or null if none
             */
            PairBounds computeBounds() {
                float diff = leftNode.score - rightNode.score;
                // Equal scores make C13, C15, C17 and C19 all inapplicable.
                if (diff == 0f) return null;

                PairBounds idx = new PairBounds();
                boolean tested = false;
                assert diff > 0f;

                // Heterogeneous groups count every difference as one step; otherwise a difference
                // of 1.5 gives 3.
                int v = (mode.equals(PairingState.Homogeneity.Heterogeneous) ?
                    1 :
                    (int)(diff/0.5)
                );
                
                if (Boolean.TRUE.equals(rightNode.lastColorPref)) {
                    idx.lastBound = true;
                    idx.lastOffset = v;
                    tested = true;
                }
                if (Boolean.TRUE.equals(rightNode.firstColorPref)) {
                    idx.firstBound = true;
                    idx.firstOffset = v;
                    tested = true;
                }

                // Null when rightNode has neither preference TRUE.
                return tested ? idx : null;
            }
        }

    }

}
