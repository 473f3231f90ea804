/*
 * Scores players within one tie group by the points they took from each other. setIndices runs
 * once per group and fills scoreMap, and computeScore reads it afterwards. When every member met
 * every other, the score is the head-to-head sum; otherwise only clearly separated players get
 * fixed values and the rest share a midpoint.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DirectEncounter extends TiebreakCriterion {
	private static float winValue = ScoreCalculator.getCount(ScoreCalculator.GameResult.WW);
	private Map<Integer, Float> scoreMap = new HashMap<Integer, Float>();
	
	private class Standing {
		int playerId;
		float score;
		int missingGames;
		protected Standing(int _playerId, float _score, int _missingGames) {
			playerId = _playerId;
			score = _score;
			missingGames = _missingGames;
		}
	}
	
	private class DirectEncounterComparator implements Comparator<Standing>  {
		protected int compareStandings(Standing s1, Standing s2, boolean tiebreak) {
			// s1 ranks higher only if its score beats s2's score plus all that s2 could win in its
			// missing games; overlapping ranges compare equal unless tiebreak is set.
			if (s1.score > s2.score + s2.missingGames*winValue) {
				return 1;
			} else if (s2.score > s1.score + s1.missingGames*winValue) {
				return -1;
			} else if (tiebreak) {
				// In the TreeSet, this id break keeps players with overlapping ranges as separate
				// entries; the lower id sorts higher.
				return (s1.playerId == s2.playerId ? 0 : (s1.playerId < s2.playerId ? 1 : -1));
			} else {
				return 0;
			}
		}

		@Override
		public int compare(Standing s1, Standing s2) {
			return compareStandings(s1, s2, true);
		}
	}
	
	@Override
	protected void setIndices(List<Integer> ids) {
		// One instance serves every tie group, so each group starts from an empty map.
		scoreMap = new HashMap<Integer, Float>();
		SortedSet<Standing> order = new TreeSet<Standing>(new DirectEncounterComparator());
		boolean allMet = true;
		for (int playerId: ids) {
			Set<Integer> opponents = new HashSet<Integer>();
			float score = 0;
			for (int roundNumber = 1; roundNumber <= getRoundCount(); roundNumber++) {
				ScoreCalculator.GameSlot g = ScoreCalculator.getGame(playerId, roundNumber);
				if (g.isPending()) continue;
				
				float res = ScoreCalculator.getCount(g.getResult());
				int opponent = g.getOpponent();
				if (ids.contains(opponent)) {
					opponents.add(opponent);
					score += res;
				}
			}
			// Counts the group members this player never met; repeated games against one member
			// count once here but add their points each time.
			int missingGames = ids.size()-opponents.size()-1;
			allMet &= (missingGames == 0);
			order.add(new Standing(playerId, score, missingGames));
		}
		if (allMet) {
			for(Standing s: order) {
				scoreMap.put(s.playerId, s.score);
			}
			return;
		}
		
		DirectEncounterComparator comp = new DirectEncounterComparator();
		Standing[] orderArray = order.toArray(new Standing[0]);
		int numPlayers = orderArray.length;
		boolean done = false;
		float minScore = numPlayers * winValue;
		float maxScore = 0;
		// Walk down from the top and up from the bottom, fixing the scores of players clearly separated from the next one
		for (int direction = -1; direction <= 1; direction += 2) {
			if (done && (direction == 1)) {
				break;
			}
			// The set is in ascending order, so direction -1 starts at the highest standing and
			// walks down, and direction 1 starts at the lowest and walks up.
			int startIndex = (direction == -1 ? numPlayers-1 : 0);
			Standing previous = orderArray[startIndex];
			for (int i = startIndex+direction; (i >= 0) && (i < numPlayers); i += direction) {
				Standing s = orderArray[i];
				if (comp.compareStandings(previous,s,false) != -direction) {
					break;
				}
				float score;
				// From the top, a clearly separated player keeps its actual score; from the
				// bottom, it gets its best reachable score.
				if (direction == -1) {
					score = previous.score;
					minScore = score;
				} else {
					score = previous.score + previous.missingGames*winValue;
					maxScore = score;
				}
				scoreMap.put(previous.playerId,score);
				previous = s;
			}
		}
		if (scoreMap.size() > 0) {
			for(Standing s: order) {
				if (!scoreMap.containsKey(s.playerId)) {
					// Unfixed players get the midpoint between minScore and maxScore; each keeps
					// its starting value if its walk fixed nothing.
					scoreMap.put(s.playerId, (minScore+maxScore)/2.0f);
				}
			}
		} else {
			// With nothing fixed, computeScore returns -1 for every player.
			scoreMap = null;
		}		
	}
	
	@Override
	protected Float computeScore(int playerId) {
		return (scoreMap == null ? -1.0f : scoreMap.get(playerId));
	}
}
