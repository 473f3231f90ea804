/*
 * Stores one player's rank and weight in a ranking and measures how far two rankings differ.
 */
package jalsafen.tiebreak;

/** Ranking value and weight of one player within a group. */
public class Slot {
		public int group;
        public int number;
        public float value;
        public double weight;

        /**
         * Slots 1..length-1 are compared, index 0 unused; e.g. values 1,2 against 2,1 give
         * sqrt(2/2) = 1.
         */
        static double rmsDifference(Slot[] s1, Slot[] s2) {
            assert s1.length == s2.length;
            double n = 0;
            for (int i = 1; i < s1.length; i++) {
                assert s1[i].number == s2[i].number;
                assert s1[i].number == i;
                double d = s1[i].value - s2[i].value;
                n += d * d;
            }
            return Math.sqrt(n / (s1.length - 1));
        }

        /**
         * Slots whose nrms weight is below cut are skipped and the mean uses the kept count c;
         * with c zero the result is NaN.
         */
        static double filteredRmsDifference(Slot[] s1, Slot[] s2, Slot[] nrms, double cut) {
            assert s1.length == s2.length;
            double n = 0;
            int c = 0;
            for (int i = 1; i < s1.length; i++) {
                if (nrms[i].weight < cut) {
                    continue; // cut too 'small' values
                }
                assert s1[i].number == s2[i].number;
                assert s1[i].number == i;
                double d = s1[i].value - s2[i].value;
                c++;
                n += d * d;
            }
            return Math.sqrt(n / c);
        }
    }
