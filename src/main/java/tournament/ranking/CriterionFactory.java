/*
 * Turns a Tiebreak value into a TiebreakCriterion instance. create derives a class-style name from
 * the value's string form and first tries to load a class of that name by reflection. Otherwise it
 * hands the name to createByName, a fixed table from names to constructors that throws on any name
 * it does not know. Each call returns a new instance.
 */
package tournament.ranking;

import app.tournament.model.Tiebreak;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CriterionFactory {
	/**
	 * Several names map to classes named differently, e.g. SonnebornBerger to
	 * WeightedScores and MissingPointsSystem to SchulzeScores. An unknown name throws.
	 */
	private static TiebreakCriterion createByName(String name) {
		// Names are compared exactly and case-sensitively, so they must match what create
		// produces, such as BuchholzCut2 rather than BUCHHOLZ_CUT_2.
		if (name.equals("Points")) {
			return new Points();
		} else if (name.equals("Buchholz")) {
			return new Buchholz();
		} else if (name.equals("BuchholzCut1")) {
			return new BuchholzCut1();
		} else if (name.equals("BuchholzCut2")) {
			return new BuchholzCut2();
		} else if (name.equals("BuchholzMiddle1")) {
			return new BuchholzMiddle1();
		} else if (name.equals("BuchholzUD0")) {
			return new ByeAdjusted();
		} else if (name.equals("SonnebornBerger")) {
			return new WeightedScores();
		} else if (name.equals("ProgressiveScore")) {
			return new ProgressiveScore();
		} else if (name.equals("KoyaSystem")) {
			return new KoyaSystem();
		} else if (name.equals("DirectEncounter")) {
			return new DirectEncounter();
		} else if (name.equals("Victories")) {
			return new Victories();
		} else if (name.equals("NumberOfBlacks")) {
			return new NumberOfBlacks();
		} else if (name.equals("VictoriesByBlack")) {
			return new VictoriesByBlack();
		} else if (name.equals("AverageRatingOpponents")) {
			return new AverageRatingOpponents();
		} else if (name.equals("AverageRatingOpponentsCut1")) {
			return new AverageRatingOpponentsCut1();			 
		} else if (name.equals("AveragePerformanceRatingOpponents")) {
			return new AveragePerformanceRatingOpponents();
		} else if (name.equals("BestResult")) {
			return new BestResult();
		} else if (name.equals("Id")) {
			return new IdScore();
		} else if (name.equals("Pagano")) {
			return new Pagano();
		} else if (name.equals("Norgaard")) {
			return new Norgaard();
		} else if (name.equals("Combo")) {
			return new Combo();
		} else if (name.equals("AbsolutePerformanceByTpr")) {
			return new AbsolutePerformanceByTpr();
		} else if (name.equals("AbsolutePerformanceByElo")) {
			return new IterativeRating();
		} else if (name.equals("ZermeloSystem")) {
			return new ZermeloSystem();
		} else if (name.equals("MissingPointsSystem")) {
			return new SchulzeScores();
		} else if (name.equals("BrunoBuchholzOriginalSystem")) {
			return new BrunoBuchholzOriginal();
		} else if (name.equals("PreciseTpr")) {
			return new PreciseTpr();
		} else if (name.equals("Random")) {
			return new RandomScore();
		} else if (name.equals("ExternSet")) {
			return new ExternSet();
		} else {
			// Reached for any name without an entry, which is also where a failed reflective load
			// ends up.
			throw new RuntimeException("Unknown tiebreaker "+name);
		}
	}
	
	public static TiebreakCriterion create(Tiebreak criterion) {
		// The leading underscore lets the first letter be capitalised by the same rule as the
		// others: BUCHHOLZ_CUT_2 becomes _buchholz_cut_2.
		String javaName = "_"+criterion.toString().toLowerCase();
		// Each match is an underscore plus the character after it; a lone underscore at the very
		// end does not match, and appendTail keeps it.
		Pattern p = Pattern.compile("_.");
		Matcher m = p.matcher(javaName);
		StringBuffer b = new StringBuffer();
		while(m.find()) {
			// Drops the underscore and upper-cases the character, so _buchholz_cut_2 becomes
			// BuchholzCut2; digits pass through unchanged.
			m.appendReplacement(b,m.group().substring(1).toUpperCase());
		}
		m.appendTail(b);
		try {
			// First tries a class of that name in org.rrweb.chess.tiebreakers. Any failure falls
			// back to the name table: not found, not a TiebreakCriterion, or no usable no-arg
			// constructor.
			return (TiebreakCriterion) Class.forName("org.rrweb.chess.tiebreakers."+b).newInstance();
		} catch (Exception e) {
			return createByName(b.toString());
		}
	}
}
