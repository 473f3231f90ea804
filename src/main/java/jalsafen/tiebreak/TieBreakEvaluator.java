/*
 * Compares tiebreak rules on one tournament by measuring, through Slot's RMS difference methods,
 * how far each rule's slot ordering lies from those of five reference systems. The constructor
 * builds the reference list, the pairwise table and every tested column. Columns are each
 * categorised single rule, every chain made by taking one rule per category for each listed
 * category order, and one fixed COMPLETE chain. execute loads or generates the tournament,
 * computes tiebreaks, turns each rule into slots with SlotLayout and fills the tables. printReport
 * then renders a per-player table, the reference-versus-reference table and the
 * column-versus-reference tables at two score thresholds.
 */
package jalsafen.tiebreak;

import app.tournament.model.Player;
import app.tournament.model.Tiebreak;
import app.tournament.model.TournamentData;
import app.report.Report;
import jalsafen.layout.SlotLayout;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.TiebreakSorter;
import tournament.pairing.TournamentText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

import static tournament.pairing.TournamentText.lineSeparator;
import static jalsafen.tiebreak.TieBreakEvaluator.TieBreakCategory.*;

public class TieBreakEvaluator extends ToolTask {
	private static Log log = null;

	/**
	 * Each tiebreak rule carries its report label and, when it can join a chain, a category and a
	 * two-letter alias used in chain labels. A null category marks a base system; base systems
	 * serve as references or as the points ordering and never become columns.
	 */
	private enum TieBreakSystem {
		Points(null, false, Tiebreak.POINTS, "POINTS"),
		AbsolutePerformanceByTPR(null, false, Tiebreak.ABSOLUTE_PERFORMANCE_BY_TPR, "ABSTPR"),
		AbsolutePerformanceByElo(null, false, Tiebreak.ABSOLUTE_PERFORMANCE_BY_ELO, "ABSELO"),
		Zermelo(null, false, Tiebreak.ZERMELO_SYSTEM, "ZERMELO"),
		MissingPoints(null, false, Tiebreak.MISSING_POINTS_SYSTEM, "MISPTS"),
		BrunoBuchholz(null, false, Tiebreak.BRUNO_BUCHHOLZ_ORIGINAL_SYSTEM, "BRUNO"),
		APRO(RATING, true, Tiebreak.AVERAGE_PERFORMANCE_RATING_OPPONENTS, "APRO", "OP"),
		ARO(RATING, true, Tiebreak.AVERAGE_RATING_OPPONENTS, "ARO", "OR"),
		AROC(RATING, true, Tiebreak.AVERAGE_RATING_OPPONENTS_CUT_1, "AROC", "OC"),
		PreciseTPR(RATING, true, Tiebreak.PRECISE_TPR, "PTPR", "PT"),
		MedianBuchholz(SUMOFSCORES, false, Tiebreak.BUCHHOLZ_MIDDLE_1, "MEDIAN", "MD"),
		BuchholzCut1(SUMOFSCORES, false, Tiebreak.BUCHHOLZ_CUT_1, "BHCUT1", "B1"),
		Buchholz(SUMOFSCORES, false, Tiebreak.BUCHHOLZ, "BH", "BH"),
		Progressive(RESULTS, false, Tiebreak.PROGRESSIVE_SCORE, "PROGRES", "PS"),
		Sonneborn(RESULTS, false, Tiebreak.SONNEBORN_BERGER, "SONNBER", "SB"),
		Koya(RESULTS, false, Tiebreak.KOYA_SYSTEM, "KOYA", "KY"),
		DirectEncounter(DIRECT, false, Tiebreak.DIRECT_ENCOUNTER, "DE", "DE"),
		Blacks(NUMBERS, false, Tiebreak.NUMBER_OF_BLACKS, "BLACKS", "BB"),
		Victories(NUMBERS, false, Tiebreak.VICTORIES, "WINS", "WW"),
		Random(NONE, false, Tiebreak.RANDOM, "RANDOM", "RD"),;

		private boolean isBase;
		private boolean usesRatings;
		private Tiebreak rule;
		private String shortName;
		private String alias;
		private TieBreakCategory category;

		TieBreakSystem(TieBreakCategory category, boolean usesRatings, Tiebreak rule, String shortName) {
			this(category, usesRatings, rule, shortName, null);
		}

		TieBreakSystem(TieBreakCategory category, boolean usesRatings, Tiebreak rule, String shortName, String alias) {
			this.category = category;
			isBase = (category == null);
			this.usesRatings = usesRatings;
			this.rule = rule;
			this.shortName = shortName;
			this.alias = alias;
		}
	}

	/**
	 * One tested ordering: the rule sequence handed to SlotLayout, the report label, and whether
	 * any rule in it uses ratings. Columns built from a category, composite or special, are never
	 * base.
	 */
	public static final class TieBreakColumn {
		private boolean marked = false;
		private boolean isBase;
		private boolean ratingBased;
		private Tiebreak[] rules;
		private String label;

		private TieBreakColumn(TieBreakCategory category, boolean ratingBased, Tiebreak[] rules, String label) {
			isBase = (category == null);
			this.ratingBased = ratingBased;
			this.rules = rules;
			this.label = label;
		}

		private TieBreakColumn(TieBreakSystem system) {
			isBase = system.isBase;
			ratingBased = system.usesRatings;
			rules = new Tiebreak[] { system.rule };
			label = system.shortName;
		}

		public boolean isBase() {
			return isBase;
		}

		public Tiebreak[] getRules() {
			return rules;
		}

		public boolean isRatingBased() {
			return ratingBased;
		}
	}

	public enum TieBreakCategory { RATING, SUMOFSCORES, RESULTS, NUMBERS, DIRECT, COMPOSITE, SPECIAL, NONE }

	// to be inserted in the evaluation
	private TieBreakSystem[] systems = new TieBreakSystem[] { TieBreakSystem.AbsolutePerformanceByTPR,
			TieBreakSystem.AbsolutePerformanceByElo, TieBreakSystem.Zermelo, TieBreakSystem.MissingPoints,
			TieBreakSystem.BrunoBuchholz, };
	/**
	 * Symmetric reference-versus-reference table indexed in systems order; the diagonal stays
	 * null.
	 */
	private Double[][] pairwiseScores = new Double[systems.length][];
	/**
	 * Category sequences expanded into chains, each chain taking one rule from each category in
	 * the given order.
	 */
	private List<TieBreakCategory[]> categoryOrders;

	private TieBreakColumn[] columns;
	/**
	 * Indexed [system][column]. pointsLow holds differences filtered by the points ordering at
	 * threshold 0.0, and pointsHigh holds them at 2*rounds/3-0.5.
	 */
	private Double[][] pointsLow;
	private Double[][] pointsHigh;


	public TieBreakEvaluator() {
		for ( int i=0; i<systems.length; i++ )
			pairwiseScores[i] = new Double[systems.length];

		// category combinations to evaluate
		categoryOrders = new ArrayList<TieBreakCategory[]>();
		categoryOrders.add(new TieBreakCategory[] { SUMOFSCORES, NONE });
		categoryOrders.add(new TieBreakCategory[] { DIRECT, NONE });
		categoryOrders.add(new TieBreakCategory[] { SUMOFSCORES, RATING, NONE });
		categoryOrders.add(new TieBreakCategory[] { DIRECT, SUMOFSCORES, RATING, NONE });
		categoryOrders.add(new TieBreakCategory[] { SUMOFSCORES, RESULTS, NUMBERS });
		categoryOrders.add(new TieBreakCategory[] { DIRECT, SUMOFSCORES, RESULTS, NUMBERS });
		categoryOrders.add(new TieBreakCategory[] { SUMOFSCORES, DIRECT, RESULTS, NUMBERS });
		categoryOrders.add(new TieBreakCategory[] { SUMOFSCORES, RESULTS, DIRECT, NUMBERS });

		// generates list of implemented combinations (TieBreakColumn)
		if (columns == null) {
			ArrayList<TieBreakColumn> list = new ArrayList<TieBreakColumn>();
			for (TieBreakSystem system : TieBreakSystem.values()) {
				if (!system.isBase)
					list.add(new TieBreakColumn(system));
			}
			// For example, {SUMOFSCORES, NONE} expands to three chains (MD_RD, B1_RD and BH_RD),
			// and {SUMOFSCORES, RESULTS, NUMBERS} gives 3*3*2 = 18.
			for (TieBreakCategory[] order : categoryOrders) {
				addCombinations(list, null, order, 0);
			}
			// The fixed COMPLETE chain alternates direct encounter with Buchholz cut 1 and
			// progressive score. As SPECIAL it is neither base nor rating based.
			list.add(new TieBreakColumn(SPECIAL, false,
					new Tiebreak[] { Tiebreak.DIRECT_ENCOUNTER, Tiebreak.BUCHHOLZ_CUT_1, Tiebreak.DIRECT_ENCOUNTER, Tiebreak.PROGRESSIVE_SCORE, Tiebreak.DIRECT_ENCOUNTER },
					"COMPLETE"));
			columns = list.toArray(new TieBreakColumn[0]);
		}

		// stores evaluations for the low and the high points threshold
		pointsLow = new Double[systems.length][];
		pointsHigh = new Double[systems.length][];
		for (int i = 0; i < systems.length; i++) {
			pointsLow[i] = new Double[columns.length];
			pointsHigh[i] = new Double[columns.length];
		}
	}

	/**
	 * @param list    static list of columns to insert in the report
	 * @param partial tiebreak systems, filled recursively as collected by each row
	 * @param categories list of tiebreak system categories synchronized with partial
	 * @param pos     position
	 */
	private void addCombinations(List<TieBreakColumn> list, List<TieBreakSystem> partial, TieBreakCategory[] categories, int pos) {
		// Depth-first expansion: at position pos, every system whose category matches is appended
		// to a copy of partial, so sibling branches never share a list. At the last position the
		// chain becomes a COMPOSITE column. Its label joins the aliases with '_', with
		// substring(1) dropping the leading one, and it is rating based if any member is. Systems
		// are tried in enum declaration order, which fixes the column order.
		TieBreakCategory category = categories[pos];
		for (TieBreakSystem system : TieBreakSystem.values()) {
			if (category.equals(system.category)) {
				List<TieBreakSystem> combination = (partial == null) ? new ArrayList<TieBreakSystem>()
						: new ArrayList<TieBreakSystem>(partial);
				combination.add(system);
				if (pos + 1 < categories.length)
					addCombinations(list, combination, categories, pos + 1);
				else {
					String abbr = "";
					boolean ratings = false;
					int size = combination.size();
					Tiebreak[] comp = new Tiebreak[size];
					for (int i = 0; i < size; i++) {
						TieBreakSystem s = combination.get(i);
						ratings |= s.usesRatings;
						abbr += "_" + s.alias;
						comp[i] = s.rule;
					}
					list.add(new TieBreakColumn(COMPOSITE, ratings, comp, abbr.substring(1)));
				}
			}
		}

	}

	/**
	 * With no filter the two slot arrays are compared directly. Otherwise args[0] must be a Double
	 * threshold for the filtered comparison, or the cast fails.
	 */
	private double rankingDifference(Slot[] base, Slot[] main, Slot[] filter, Object... args) {
		if (filter == null)
			return Slot.rmsDifference(base, main);
		return Slot.filteredRmsDifference(base, main, filter, ((Double) args[0]).doubleValue());
	}

	@Override
	public void execute() {
		TournamentLoader loader = new TournamentLoader(this);
		TournamentData data = loader.getTournament();
		// The criteria read the static score and layout tables, so they are computed first.
		ScoreCalculator.reset();
		TiebreakSorter.compute(data);
		Slot[][] systemSlots = new Slot[systems.length][];
		SlotLayout layout = new SlotLayout(data);

		for (int i = 0; i < systems.length; i++) {
			systemSlots[i] = layout.assign(new TieBreakColumn(systems[i]));
			systemSlots[i][1].group = i;
		}
		// The points ordering acts as the filter for the column comparisons below.
		Slot[] points = layout.assign(new TieBreakColumn(TieBreakSystem.Points));

		// computes the pairwise scores table between the different methods
		for (int i = 0; i < systems.length; i++) {
			for (int j = 0; j < systems.length; j++) {
				// Only j > i is computed. The lower half copies from rows finished in earlier
				// passes, since row j < i is already complete, and the diagonal is null.
				if ( j<i ) pairwiseScores[i][j] = pairwiseScores[j][i];
				else if ( j==i ) pairwiseScores[i][j] = null;
				else pairwiseScores[i][j] = rankingDifference(systemSlots[i], systemSlots[j], null);
			}
		}

		// assigns each system again, with the flag set
		Slot[][] ratedSlots = new Slot[systemSlots.length][];
		// These assignments pass true to SlotLayout.assign. The column comparisons use them, while
		// the pairwise table used the plain ones.
		for (int i = 0; i < systems.length; i++)
			ratedSlots[i] = layout.assign(new TieBreakColumn(systems[i]), true);

		// evaluates each column against each system at both points thresholds
		Slot[][] columnSlots = new Slot[columns.length][];
		// Held as a double so that 2 * rounds / 3 is not truncated: 9 rounds give a high threshold
		// of 5.5, and 7 rounds give about 4.17.
		double rounds = data.getHeader().getRoundsNumber();
		for (int i = 0; i < columns.length; i++) {
			columnSlots[i] = layout.assign(columns[i]);
			for (int j = 0; j < systems.length; j++) {
				pointsLow[j][i] = rankingDifference(ratedSlots[j], columnSlots[i], points, 0.0);
				pointsHigh[j][i] = rankingDifference(ratedSlots[j], columnSlots[i], points, 2 * rounds / 3 - 0.5);
			}
		}

		printReport(loader, points, systemSlots);
	}

	/**
	 * Whole numbers print without decimals (3.0 gives "3"). Other values below 0.00001, including
	 * every negative fraction, use three significant digits, and the rest use six decimals (0.5
	 * gives "0.500000").
	 */
	private String formatValue(double value) {
		return ((Math.round(value) == value) ? 
				("" + (long) value) : 
				(String.format((value < 0.00001) ? "%8.3g" : "%8.6f", value)));
	}

	/**
	 * prints gathered data by TRF file
	 **/
	void printReport(TournamentLoader loader, Slot[] points, Slot[][] systemSlots) {
		TournamentData data = loader.getTournament();
		int size = data.getHeader().getPlayersNumber();
		// Indexed by pairing ID, so index 0 is unused and IDs must lie between 1 and the player
		// count.
		int[] ratings = new int[size + 1];
		for (Player p : data.getPlayers().getPlayers()) {
			ratings[p.getPairingID()] = TournamentText.findEntry(p, "FIDE").getValue();
		}

		int colw0 = 10, colw1 = 6;
		String fmt0 = "%" + colw0 + "s", fmt1 = "%" + colw1 + "s";
		String msg = lineSeparator + "Filename: " + loader.getFileName() + "  (players=" + size + "; rounds=" + data.getHeader().getRoundsNumber()
				+ ")";
		msg += lineSeparator + String.format(fmt1 + fmt0, "", "GC values");
		for (int i = 0; i < systems.length; i++) {
			msg += String.format(fmt1 + fmt0, "", systems[i].shortName + "   ");
		}
		msg += lineSeparator;
		// One row per player: position, FIDE rating and score from the points slots, then each
		// reference system's weight with its value, truncated to int, in brackets.
		for (int i = 1; i <= size; i++) {
			msg += String.format("%3d [%4d] %6s", i, ratings[i], String.format("sc=%.1f", points[i].weight));
			for (int j = 0; j < systems.length; j++) {
				Slot slot = systemSlots[j][i];
				msg += String.format(fmt0 + fmt1, formatValue(slot.weight), "[" + (int) slot.value + "]");
			}
			msg += lineSeparator;
		}

		// writes table of comparison between systems
		msg += lineSeparator;
		msg += lineSeparator + String.format(fmt0, "Global");
		for (int i = 0; i < systems.length; i++) {
			msg += String.format(fmt0, systems[i].shortName);
		}
		msg += lineSeparator;
		String[] lines = new String[systems.length];
		// Diagonal entries are null, which %6.4f prints as "null".
		for (int i = 0; i < systems.length; i++) {
			lines[i] = String.format(fmt0, systems[i].shortName);
			for (int j = 0; j < systems.length; j++)
				lines[i] += String.format(fmt0, String.format("%6.4f", pairwiseScores[i][j]));
			msg += lines[i] + lineSeparator;
		}

		// prints tiebreak evaluation, first having filtered according to points
		msg += lineSeparator;
		msg += String.format("%" + (colw0 + 15) + "s", "TieBreak");
		for (int i = 0; i < systems.length; i++) {
			msg += String.format(fmt0, systems[i].shortName);
		}
		msg += lineSeparator;
		// Both matrices print one line per column with one entry per system, transposing their
		// [system][column] storage. High-threshold rows carry the suffix 33 after the label.
		msg += formatMatrix(pointsLow, colw0, "");
		msg += formatMatrix(pointsHigh, colw0, "33");

		String filename = getParam("report");
		// The report goes to a file only when its parent directory exists; otherwise it goes to
		// standard output. A write failure is printed, followed by the report.
		if ((filename != null) && new File(filename).getAbsoluteFile().getParentFile().exists()) {
			try {Report.writeFile(new File(filename), msg);
			} catch (IOException e) {System.out.println(e + lineSeparator + msg);}
		} else
			System.out.println(msg);
	}

	private String formatMatrix(Double[][] data, int colw, String suffix) {
		String result = "";
		String fmt0 = "%" + (colw + 15) + "s", fmt1 = "%" + colw + "s";
		for (int i = 0; i < columns.length; i++) {
			String line = String.format(fmt0, columns[i].label + suffix);
			for (int j = 0; j < systems.length; j++) {
				line += String.format(fmt1, String.format("%6.4f", data[j][i]));
			}
			result += line + lineSeparator;
		}
		return result;
	}

}
