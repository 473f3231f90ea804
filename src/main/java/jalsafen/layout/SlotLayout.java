package jalsafen.layout;

import app.tournament.model.ConfigValues;
import app.tournament.model.Tiebreak;
import app.tournament.model.TournamentData;
import app.tournament.model.Player;
import tournament.ranking.CriterionFactory;
import tournament.ranking.TiebreakCriterion;
import tournament.pairing.TiebreakSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import jalsafen.tiebreak.Slot;
import jalsafen.tiebreak.TieBreakEvaluator;

import org.apache.commons.logging.Log;

/**
 * Assigns slots to the players of a tournament by grouping them on successive tie-break rules.
 * Players that remain tied after the last rule share the centre slot of their group.
 * */

public class SlotLayout {

	private static Log log = null;

	/** Tournament whose players are laid out */
	private TournamentData tournament      = null;
	/** Number of slots to lay out */
	private int slotCount;
	/** Merely cached instances of rules logic */
	private Map<Tiebreak,TiebreakCriterion> cache = new HashMap<Tiebreak,TiebreakCriterion>();


	/**
	 * @param tournament the tournament whose configuration values are used
	 */
	public SlotLayout(final TournamentData tournament) {
		this.tournament = tournament;
		ConfigValues cv = this.tournament.getHeader();
		this.slotCount = cv.getPlayersNumber();

	}

	/**
	 * @param column the column to process against
	 * @param inverse whether POINTS is to be prepended even for a base column
	 * @return array of slot constructs, indexed by player id
	 */
	public Slot[] assign(TieBreakEvaluator.TieBreakColumn column, boolean inverse) {
		Tiebreak[] kinds;
		// POINTS is prepended unless the column is a base column and not inverted
		if(column.isBase() && !inverse) {
			kinds = column.getRules();
		} else {
			kinds = new Tiebreak[column.getRules().length+1];
			kinds[0] = Tiebreak.POINTS;
			for(int i = 1; i <= column.getRules().length; i++)  {
				kinds[i] = column.getRules()[i-1];
			}
		}

		return new Pass(kinds, column.isRatingBased()).slots;
	}
	
	public Slot[] assign(TieBreakEvaluator.TieBreakColumn column) {
		return this.assign(column, false);
	}
	
	private final class Pass {

		/**
		 * This is indexed by player id, so every id must lie in 0..slotCount. Index 0 stays empty
		 * unless a player has id 0.
		 */
		private Slot[] slots = new Slot[slotCount+1];
		private Tiebreak[] kinds;
		private float direction = -1f;
		private boolean ratingBased = false;

		private Pass(final Tiebreak[] kinds, final boolean ratingBased) {
			this.kinds = kinds;
			this.ratingBased = ratingBased;
			List<Player> all = tournament.getPlayers().getPlayers();
			List<Integer> ids = new ArrayList<Integer>();
			for(Player p : all) {
				ids.add(p.getPairingID());
			}
			// direction is always -1, so placing starts one past the last slot and counts down to
			// slot 1.
			int top = direction == 1f ? 0 : slotCount+1;
			int bottom = place(top, ids, 0);	
			/**
			 * The postcondition must always be met.
			 */
			assert (bottom == (top+ (direction * slotCount)));
		}

		/**
		 * @param slot the slot to start placing from
		 * @param members the entities to sort
		 * @param key the index of the tie-break kind to apply
		 * @return last slot filled
		 */
		private int place(final int slot, final List<Integer> members, final int key) {
			// kinds must be non-empty. A base column with no rules and inverse false fails on
			// kinds[0].
			assert(key < kinds.length);

			Tiebreak kind = kinds[key];
			TiebreakCriterion tb = null;

			// be smart about caching
			if(cache.containsKey(kind)) {
				tb =  cache.get(kind);
			} else {
				tb = CriterionFactory.create(kind);
				// DIRECT_ENCOUNTER is never cached, so each call gets a new instance from the
				// factory.
				if(!kind.equals(Tiebreak.DIRECT_ENCOUNTER)) {
					cache.put(kind, tb);
				}
			}

			int nextSlot = slot;
			SortedMap<Float,List<Integer>> groups 
				= TiebreakSorter.groupByValue(members, tb);
            
			for(Float targetTieValue : groups.keySet()) {
				List<Integer> ids = groups.get(targetTieValue);
                int length = ids.size();
                // Recursion happens only for real ties while rules remain. A single player, or a
                // tie left after the last rule, is placed here.
                if((length > 1) && ((key+1) < kinds.length)) {
					nextSlot = place(nextSlot, ids, key+1);
				} else {
					// The centre is taken from the slots this group covers, moving by direction.
					// With slotCount 10 the first group starts at 11. A tie of 3 then spans slots
					// 10, 9 and 8, and 11 + (-1 * 4 / 2f) = 9, so all three get position 9.
					float centerSlot = nextSlot + (direction * (1 + length)/2f);
					for(Integer id : ids) {
						Slot placed = new Slot();
						placed.number = id;
						placed.value = centerSlot;
						placed.weight = targetTieValue;
						slots[id] = placed;
					}
					// This advances past the slots the group takes, so the next group starts right
					// after it.
					nextSlot += (direction * length);
				}
            }
			return nextSlot;
		}

	}

	
}
