package app.lookup;

import app.settings.Config;
import app.tournament.model.EloList;
import app.tournament.model.MeasurementSet;
import app.tournament.model.Tiebreak;
import app.tournament.model.TiebreakRules;

import org.apache.commons.logging.Log;

/**
 * Loads the measurement settings of a tournament from the configuration properties
 */
public class TournamentLoader {
	/**
	 * Not assigned anywhere in this class, so it stays null.
	 */
	private static Log log = null;

	/**
	 * Builds a MeasurementSet from the properties
	 * <br> "{prefix}.elo{N}.type" and "{prefix}.tiebreak.{N}", N = 1, 2, …
	 * 
	 * @param prefix property prepending all measurement configuration
	 * 
	 * @return a MeasurementSet instance as loaded from properties
	 */
	public static MeasurementSet load(String prefix) {
		MeasurementSet measurementSet=new MeasurementSet();
		EloList eloList=new EloList();
		measurementSet.setInitialRankings(eloList);
		// Numbering must be contiguous: the first missing N ends the list.
		int i = 1;	// Start with 1
		while (true) {
			String type = Config.getValueOr(prefix + ".elo" + i + ".type", null);
			if (type == null) {	// No more elo types
				break;
			}
			eloList.getRatingTypeOrder().add(type);
			i++;
		}
		TiebreakRules tiebreakRules=new TiebreakRules();
		measurementSet.setTieBreakers(tiebreakRules);
		EnumIndex<Tiebreak> idx = new EnumIndex<Tiebreak>( Tiebreak.values() );
		i = 1;	// Start with 1
		while (true) {
			// Keys fall back to the part after the first dot when the full key is absent.
			String name = Config.getValueOr(prefix + ".tiebreak." + i, null);
			if (name == null) {
			  	break;
			}
			// An unknown name yields null, which is not added to the list.
			Tiebreak tie = idx.find(name);
			// Order of the keys gives the order of the tiebreaks.
			if (tie != null)
				tiebreakRules.getTieBreaks().add(tie);
			i++;
		}

		return measurementSet;
    }
}
