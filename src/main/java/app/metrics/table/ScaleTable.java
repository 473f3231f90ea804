/*
 * Maps a signed integer difference to a scale between 0 and 1 through a fixed ascending threshold
 * table, and maps a chance back to a difference. The static initializer expands the thresholds
 * into a per-difference scale array and a 101-entry reverse table. FullScale, RawScale and
 * RoundedScale read these through scaleFor, which mirrors a negative difference as 1 minus the
 * positive scale.
 */
package app.metrics.table;

public class ScaleTable {
	// rating-difference thresholds; each threshold passed
	// raises the scale by 0.01 above 0.5
	static final private int[] thresholds =
		{   3,  10,  17,  25,  32,  39,  46,  53,  61,  68,  76,
		   83,  91,  98, 106, 113, 121, 129, 137, 145, 153, 162,
		  170, 179, 188, 197, 206, 215, 225, 235, 245, 256, 267,
		  278, 290, 302, 315, 328, 344, 357, 374, 391, 411, 432,
		  456, 484, 517, 559, 619, 735};
	/**
	 * The last threshold not above 400; the static initializer order matters, since
	 * thresholds must be set before this line runs.
	 */
	static final private int cutoffThreshold = thresholds[findThresholdIndex(400)];
	/**
	 * findThresholdIndex(400) is 41 here, so cutoffScale is 0.91 and cutoffThreshold is 391.
	 */
	static final private float cutoffScale = 0.5f + ((float) findThresholdIndex(400)/100);
	static final private int tableLength = thresholds[thresholds.length - 1] + 1;
	static final private float[] scaleValues = new float[tableLength];
	static final private int[] lookupTable = new int[101];
	
	static {		
		int thresholdIndex = 0;
		// Each index i gets 0.5 plus 0.01 for each threshold below i: index 3 gives 0.5, index 4
		// gives 0.51, and 620 to 735 give 0.99.
		for (int i = 0; i < tableLength; i++) {
			if (i > thresholds[thresholdIndex]) { thresholdIndex++; }
			scaleValues[i] = 0.5f + ((float) thresholdIndex/100);
		}
		// next: lookup table
		int difference;
		for (int i = 0; i <= 100; i++) {
			difference = (i >= 50 ? i - 50 : 50 - i);
			if (difference == 0) { lookupTable[i] = 0; }
			else if (difference == 50) { lookupTable[i] = (i == 0 ? -800 : 800); }
			else {
				// Midpoint of the two thresholds around the step, rounded up: i = 60 gives (68 +
				// 76 + 1) / 2 = 72, and i = 40 gives -72.
				difference = (((thresholds[difference - 1] + thresholds[difference]) + 1)/2);
				lookupTable[i] = (i > 50 ? difference : -difference);
			}					
		}
	}
	
	private static int findThresholdIndex(int value) {
		for (int i = 0; i < thresholds.length; i++) {
			if (thresholds[i] > value) { return i - 1; }
		}
		return -1;
	}
	
	private static float scaleFor(boolean forPlayer1, int difference) {
		// Player 1 uses the whole table up to 1.0; the others stop at the cutoff threshold and its
		// scale.
		int limit = (forPlayer1 ? tableLength : cutoffThreshold);
		float maximum = (forPlayer1 ? 1f : cutoffScale);
		// A difference of 0 gives 1 - 0.5 = 0.5.
		return (difference > 0 ?
				(difference >= limit ? maximum : scaleValues[difference]) :
				(1 - (-difference >= limit ? maximum : scaleValues[-difference])));
	}
	public static int lookup(float chance) {
		// chance must lie in 0 to 1, or the rounded index falls outside the 101 entries and the
		// array access throws.
		return lookupTable[Math.round(100 * chance)];
	}
	/**
	 * Static methods are hidden, not overridden, so each subclass repeats difference to bind it to
	 * its own scale.
	 */
	static class ScaleBase {
		static float scale(int value) { throw (new RuntimeException("This function cannot be called")); }
		public static float difference(int valueA, int valueB) {
			return scale(valueA - valueB);
		}
	}
	public static class FullScale extends ScaleBase {
		public static float scale(int value) {
			return scaleFor(true, value);
		}
		public static float difference(int valueA, int valueB) {
			return scale(valueA - valueB);
		}
	}
	public static class RoundedScale extends ScaleBase {
		public static float scale(int value) {
			float rawValue = scaleFor(false, value);
			// Subtracting 0.01 makes halves round down: 0.55 becomes 5.49 and then 0.5, while 0.91
			// becomes 0.9.
			return Math.round(rawValue*10 - 0.01f)/10f;
		}
		public static float difference(int valueA, int valueB) {
			return scale(valueA - valueB);
		}
	}
	public static class RawScale extends ScaleBase {
		public static float scale(int value) {
			return scaleFor(false, value);
		}
		public static float difference(int valueA, int valueB) {
			return scale(valueA - valueB);
		}
	}
}
