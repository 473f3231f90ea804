package jalsafen.tiebreak;

import app.tournament.model.Tiebreak;
import app.tournament.model.TiebreakRules;
import app.tournament.model.TournamentData;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.ScoreCalculator.GameSlot;
import tournament.ranking.ExternSet;
import tournament.pairing.TiebreakSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

public class TiebreakReport extends ToolTask {
	private static Log log = null;

	/** Per-player round values for one fairness mode. */
	private class PlayerResults {
		Map<Integer, List<RoundResult>> results;

		PlayerResults(Map<Integer, List<RoundResult>> results) {
			this.results = results;
		}
	}

	/** Data associated with a round for fairness mode analysis: value and kind of result. */
	private class RoundResult {
		float value;
		GameResult kind;

		RoundResult(float value, GameResult kind) {
			this.value = value;
			this.kind = kind;
		}
	}

	/** Data for a ranking computed on an external set of tiebreak scores. */
	private class TiebreakRequest {
		FairnessMode mode;
		Tiebreak kind;
		float[] scores;

		TiebreakRequest(FairnessMode mode, Tiebreak kind, float[] scores) {
			this.mode = mode;
			this.kind = kind;
			this.scores = scores;
		}
	}

	/**
	 * Track the (main) performance systems: enum constants have a tiebreak
	 * kind and an optional label (or else that of the tiebreak kind is used).
	 */
	static enum PerformanceSystem {
		Abselo(Tiebreak.ABSOLUTE_PERFORMANCE_BY_ELO, "ABSELO"),
		Mispts(Tiebreak.MISSING_POINTS_SYSTEM, "MISPTS"),
		Random(Tiebreak.RANDOM);

		private Tiebreak system;
		private String label;

		PerformanceSystem(Tiebreak system, String label) {
			this.system = system;
			this.label = label;
		}

		PerformanceSystem(Tiebreak system) {
			this(system, system.name());
		}
	}

	// The tracked fairness forms: standard or adjusted virtual opponent, taking all unplayed
	// games as draws against self, ignoring unplayed games and projecting scores according to several methods.
	static enum FairnessMode {
		StdVirtualOpponent("StdVOpp"), AdjVirtualOpponent("AdjVOpp"), DrawAgainstSelf("DrawSelf"), Ignore("IgnoreUG"),
		// Modes with a projection method
		FairAvgOTB("FairBAvg", ProjectionMethod.ProRatedOTB), FairAvgTied("FairTied", ProjectionMethod.TiedPlayers),
		FairAverage("FairAvg", ProjectionMethod.ProRated), FairDraw("FairDraw", ProjectionMethod.NextDraw),
		FairZero("FairZero", ProjectionMethod.NextZero), FaceValue("FaceVal");

		private String label;
		private ProjectionMethod projection;

		FairnessMode(String label) {
			this(label, null);
		}

		FairnessMode(String label, ProjectionMethod projection) {
			this.projection = projection;
			this.label = label;
		}
	}

	// Projection methods: take 0, take a draw, same PPG rate as played games, same PPG rate as played games OTB
	// or use the rate of tied players in current round.
	static enum ProjectionMethod {
		NextZero, NextDraw, ProRated, ProRatedOTB, TiedPlayers
	}

	// The information taken for the tiebreaks to be analyzed
	private Tiebreak tiebreakKinds[] = {
			Tiebreak.BUCHHOLZ, Tiebreak.BUCHHOLZ_CUT_1,
			Tiebreak.BUCHHOLZ_MIDDLE_1, Tiebreak.SONNEBORN_BERGER
	};
	private String tiebreakNames[] = {"BH", "BHC1", "BHM1", "SB"};

	private TournamentData tournament;
	private int playerCount, roundCount;
	private Map<PerformanceSystem, Slot[]> systemScores; // Performance systems results
	// Tiebreaks results
	private Map<Tiebreak, Map<FairnessMode, Slot[]>> tiebreakScores;
	private Slot[] basePlayers; // Base ranking (points and id only)
	private Map<FairnessMode, PlayerResults> resultsByMode;

	/**
	 * Order matters here. ScoreCalculator must be reset and computed before any count is read.
	 * indexResults must fill resultsByMode before tiebreakColumns and pointsByMode read it.
	 */
	@Override
	public void execute() {
		TournamentLoader loader = new TournamentLoader(this);
		float cut = 0f;
		String scut = getParam("cut");
		if (scut != null) {
			cut = new Float(scut);
		}
		tournament = loader.getTournament();
		ScoreCalculator.reset();
		ScoreCalculator.computeScores(tournament);
		playerCount = ScoreCalculator.getPlayerCount();
		roundCount = ScoreCalculator.getCountedRounds();
		System.out.println("players = " + playerCount + "; rounds = " + roundCount);
		basePlayers = baseScores();
		systemScores = new HashMap<PerformanceSystem, Slot[]>();

		for (PerformanceSystem ps : PerformanceSystem.values()) {
			systemScores.put(ps, scoresForSystem(ps));
		}

		tiebreakScores = new HashMap<Tiebreak, Map<FairnessMode, Slot[]>>();
		indexResults();

		for (FairnessMode fm : FairnessMode.values()) {
			float[][] tiebreaks = tiebreakColumns(fm);
			// Buckholz has 3 forms depending on cuts or not
			storeTiebreak(fm, Tiebreak.BUCHHOLZ, tiebreaks[0]);
			storeTiebreak(fm, Tiebreak.BUCHHOLZ_CUT_1, tiebreaks[1]);
			storeTiebreak(fm, Tiebreak.BUCHHOLZ_MIDDLE_1, tiebreaks[2]);
			// Sonnenborn-Berger taken from points & projection method
			storeTiebreak(fm, Tiebreak.SONNEBORN_BERGER, pointsByMode(fm));
		}

		for (PerformanceSystem ps : PerformanceSystem.values()) {
			System.out.print(String.format(" *** %10s *** ", ps.label));
			for (String sname : tiebreakNames) {
				System.out.print(String.format("%10s", sname));
			}
			System.out.println();
			for (FairnessMode fm : FairnessMode.values()) {
				System.out.print(String.format("%20s", fm.label));
				for (Tiebreak tk : tiebreakKinds) {
					Slot[] pslots = systemScores.get(ps);
					Slot[] tslots = tiebreakScores.get(tk).get(fm);
					System.out.print(String.format("%10.4f", Slot.filteredRmsDifference(pslots, tslots, basePlayers, cut)));
				}
				System.out.println();
			}
			System.out.println("\n");
		}
	}

	// Compute results for all fairness modes and index them by mode.
	private void indexResults() {
		resultsByMode = new HashMap<FairnessMode, PlayerResults>();
		for (FairnessMode fm : FairnessMode.values()) {
			Map<Integer, List<RoundResult>> modeResults = buildResults(fm);
			resultsByMode.put(fm, new PlayerResults(modeResults));
		}
	}

	// Compute and store the scores of a tiebreak kind for a fairness mode.
	private void storeTiebreak(FairnessMode mode, Tiebreak kind, float[] scores) {
		Slot[] slots = scoresForRequest(new TiebreakRequest(mode, kind, scores));
		Map<FairnessMode, Slot[]> modeMap;
		if (tiebreakScores.containsKey(kind)) {
			modeMap = tiebreakScores.get(kind);
		} else {
			modeMap = new HashMap<FairnessMode, Slot[]>();
			tiebreakScores.put(kind, modeMap);
		}
		modeMap.put(mode, slots);
	}

	// Calls the ranking engine to compute a standard performance-based or
	// TB-based ranking.
	// If both perf and tbr are null, the base ranking is used, with
	// only points & id as tiebreaks.
	private Slot[] computeScores(PerformanceSystem perf, TiebreakRequest tbr) {
		TiebreakSorter.reset();
		TiebreakRules tieBreakRules = new TiebreakRules();
		tieBreakRules.getTieBreaks().add(Tiebreak.POINTS);
		boolean baseRanking = true;
		if (perf != null) {
			assert tbr == null;
			tieBreakRules.getTieBreaks().add(perf.system);
			baseRanking = false;
		} else if (tbr != null) {
			tieBreakRules.getTieBreaks().add(Tiebreak.EXTERN_SET);
			ExternSet.setExternalScores(tbr.scores);
			baseRanking = false;
		}
		tieBreakRules.getTieBreaks().add(Tiebreak.ID);
		tournament.getHeader().getConfiguration().setTieBreakers(tieBreakRules);
		TiebreakSorter.compute(tournament);
		Slot[] slots = new Slot[playerCount + 1];
		int group = 0;
		if (perf != null || tbr != null) {
			if (perf != null) {
				group = 1 + perf.ordinal();
			} else {
				// Example: kind ordinal 2 and mode ordinal 5 give group 205. Modes stay under 100,
				// so each kind has its own hundred.
				group = 100 * tbr.kind.ordinal() + tbr.mode.ordinal();
			}
		}
		for (int i = 1; i <= playerCount; i++) {
			Slot s = new Slot();
			slots[i] = s;
			s.group = group;
			s.number = i;
			s.value = TiebreakSorter.rank(i);
			s.weight = TiebreakSorter.parseTiebreaks(i)[baseRanking ? 0 : 1]; // Position 0 holds the points, position 1 the added tiebreak
		}
		return slots;
	}

	// Use standard ranking for players.
	private Slot[] baseScores() {
		return computeScores(null, null);
	}

	// Use a performance system to rank players.
	private Slot[] scoresForSystem(PerformanceSystem perf) {
		return computeScores(perf, null);
	}

	// Use an external set of tiebreak scores to rank players.
	private Slot[] scoresForRequest(TiebreakRequest tbr) {
		return computeScores(null, tbr);
	}

	/**
	 * Compute the three Buchholz forms (full, cut 1, median 1) for each
	 * player under the given fairness mode.
	 */
	float[][] tiebreakColumns(FairnessMode mode) {
		float[][] results = new float[3][];
		for (int i = 0; i <= 2; i++) {
			results[i] = new float[playerCount + 1];
		}
		PlayerResults pr = resultsByMode.get(mode);
		for (int p = 1; p <= playerCount; p++) {
			float sum = 0f;
			float sum1 = 0f;
			float minSum2 = 0f;
			List<RoundResult> prList = pr.results.get(p);
			// Here values encode the played-game count times 10000 plus points. Example: 7 games
			// and 4.5 points give 70004.5, decoded as 7 and 4.5.
			if (mode.equals(FairnessMode.Ignore)) {
				// Values hold the count of played games (times 10000) plus their score
				int c = 0;
				float td = 0f;
				for (RoundResult rr : prList) {
					int games = (int) (rr.value / 10000);
					c += games;
					td += (rr.value - games * 10000);
				}
				if (c > 0) {
					// Average points per played game over all opponents, scaled to roundCount
					// opponents of roundCount games. Example: 20 points over 40 games in 5 rounds
					// gives 0.5 * 25 = 12.5.
					sum = td / c * roundCount * roundCount;
				}
				float maxAvg1 = 0f, avg2;
				RoundResult rrMax = null, rr2;
				// Cut 1 drops the opponent whose removal leaves the highest average. Zero values
				// are skipped, and games < c keeps the remainder non-empty.
				for (RoundResult rr : prList) {
					if (rr.value != 0) {
						int games = (int) (rr.value / 10000);
						float d = rr.value - games * 10000;
						if (games < c) {
							avg2 = (td - d) / (c - games);
							if (avg2 > maxAvg1) {
								maxAvg1 = avg2;
								rrMax = rr;
							}
						}
					}
				}
				if (rrMax != null) {
					int games = (int) (rrMax.value / 10000);
					float d = rrMax.value - games * 10000;
					// Scaled to roundCount - 1 opponents. If no opponent qualified, sum1 and
					// minSum2 stay 0.
					sum1 = (td - d) / (c - games) * roundCount * (roundCount - 1);
					float minAvg2 = Float.MAX_VALUE;
					rr2 = null;
					// Median 1 also drops the opponent whose removal leaves the lowest average.
					// equals is object identity here, so another opponent with the same value as
					// rrMax is still a candidate.
					for (RoundResult rr : prList) {
						if (!rr.equals(rrMax)) {
							if (rr.value != 0) {
								int games2 = (int) (rr.value / 10000);
								float d2 = rr.value - games2 * 10000;
								if (games2 + games < c) {
									avg2 = (td - d - d2) / (c - games - games2);
									if (avg2 < minAvg2) {
										minAvg2 = avg2;
										rr2 = rr;
									}
								}
							}
						}
					}
					if (rr2 != null) {
						int games2 = (int) (rr2.value / 10000);
						minSum2 = (td - d - (rr2.value - games2 * 10000)) / (c - games - games2) * roundCount * (roundCount - 2);
					}
				}
			} else {
				// The set drops duplicate values while sum counts each one. Only one lowest and
				// one highest value are removed. Example: 3, 5, 5, 7 give 20, 17 and 10. An empty
				// list would make first() throw.
				SortedSet<Float> values = new TreeSet<Float>();
				for (RoundResult rr : prList) {
					values.add(rr.value);
					sum += rr.value;
				}
				sum1 = sum - values.first();
				minSum2 = sum1 - values.last();
			}
			results[0][p] = sum;
			results[1][p] = sum1;
			results[2][p] = minSum2;
		}
		return results;
	}

	// Compute Sonneborn-Berger values per player for the given fairness mode
	float[] pointsByMode(FairnessMode mode) {
		float[] results = new float[playerCount + 1];
		PlayerResults pr = resultsByMode.get(mode);
		for (int p = 1; p <= playerCount; p++) {
			float sum = 0f;
			float sumN = 0f;
			int c = 0;
			for (RoundResult rr : pr.results.get(p)) {
				float matchPoints = 0f;
				switch (rr.kind) {
					case WW:
					case BW:
					case FPB:
					case FW:
						matchPoints = 1f;
						break;
					case WD:
					case BD:
					case HPB:
						matchPoints = .5f;
						break;
					case PAB:
						// A pairing-allocated bye counts as a draw when it scores the same as a
						// draw, otherwise as a win.
						matchPoints = ScoreCalculator.getCount(GameResult.PAB) == ScoreCalculator.getCount(GameResult.WD) ? .5f : 1f;
						break;
					case WL:
					case BL:
					case ZPB:
					case FL:
						break;
				}
				// Values are decoded and normalized like full Buchholz. With no played games c is
				// 0 and the result is sum, which stays 0.
				if (mode.equals(FairnessMode.Ignore)) {
					int games = (int) (rr.value / 10000);
					c += games;
					sumN += matchPoints * (rr.value - games * 10000);
				} else {
					sum += matchPoints * rr.value;
				}
			}
			results[p] = c != 0 ? sumN / c * roundCount * roundCount : sum;
		}
		return results;
	}

	/** Project the next score according to the projection method and source data. */
	float projectedScore(ProjectionMethod projection, int player, int round) {
		float score = 0f;
		switch (projection) {
			case NextZero:
				// Behavior: always take the next loss
				score = ScoreCalculator.getCount(GameResult.WL);
				break;
			case NextDraw:
				// Behavior: always take the next draw
				score = ScoreCalculator.getCount(GameResult.WD);
				break;
			case ProRated:
				// Behavior: keep the current points-per-round rate
				score = round > 0 ? ScoreCalculator.getGame(player, round).getTotalWeight() / round : 0f;
				break;
			case ProRatedOTB: {
				// Behavior: keep the rate of the games played over the board
				GameSlot game = ScoreCalculator.getGame(player, roundCount);
				int c = game.getPlainCount();
				score = c > 0 ? game.getPlainScore() / c : 0f;
				break;
			}
			case TiedPlayers:
				// Ratio is the mean further gain per round of all players having the same score in current round
				if (round == 0) {
					score = 0f;
				} else {
					int c = 0;
					float sum = 0f;
					float cScore = ScoreCalculator.getGame(player, round).getTotalWeight();
					for (int ii = 1; ii <= playerCount; ii++) {
						if (ii != player && ScoreCalculator.getGame(ii, round).getTotalWeight() == cScore) {
							c++;
							sum += ScoreCalculator.getGame(ii, roundCount).getTotalWeight();
						}
					}
					// With no tied player, the player's own rate is used. From buildResults, round
					// is at most roundCount - 2, so the divisor is positive.
					score = c == 0 ? cScore / round : (sum / c - cScore) / (roundCount - round);
				}
				break;
		}
		return score;
	}

	/**
	 * Compute, for each player and round, the value used as opponent score
	 * under the given fairness mode: played games take the base score of the
	 * opponent, other games are substituted as the mode defines.
	 */
	Map<Integer, List<RoundResult>> buildResults(FairnessMode mode) {
		float[] scores = new float[playerCount + 1];
		// Initialize the base scores
		for (int p = 1; p <= playerCount; p++) {
			GameSlot gs = ScoreCalculator.getGame(p, roundCount);
			switch (mode) {
				case FaceValue:
					scores[p] = gs.getTotalWeight();
					break;
				case DrawAgainstSelf:
				case StdVirtualOpponent:
				case AdjVirtualOpponent:
					scores[p] = gs.getWeightedScore();
					break;
				case Ignore:
					// The encoding decoded in tiebreakColumns and pointsByMode.
					scores[p] = gs.getPlainCount() * 10000 + gs.getPlainScore();
					break;
				case FairZero:
				case FairDraw:
				case FairAverage:
				case FairAvgOTB:
				case FairAvgTied:
					// If the streak is at most 1, score is the total weight;
					// if the streak covers all rounds, score is zero;
					// otherwise, score is the score before the streak
					// plus the projected score for each round of the streak
					int streak = gs.getStreak();
					float score = 0f;
					if (streak <= 1) {
						score = gs.getTotalWeight();
					} else if (streak == roundCount) {
						score = 0f;
					} else {
						// Example: 9 rounds and a streak of 3 give the score after round 6 plus 3
						// projected gains. rc always lies between 1 and roundCount - 2 here.
						int rc = roundCount - streak;
						score = ScoreCalculator.getGame(p, rc).getTotalWeight();
						// Now, add the virtual projection
						score += streak * projectedScore(mode.projection, p, rc);
					}
					scores[p] = score;
					break;
			}
		}
		Map<Integer, List<RoundResult>> modeResults = new HashMap<Integer, List<RoundResult>>();
		for (int p = 1; p <= playerCount; p++) {
			List<RoundResult> playerResults = new ArrayList<RoundResult>();
			for (int r = 1; r <= roundCount; r++) {
				float score = 0f;
				GameSlot game = ScoreCalculator.getGame(p, r);
				GameResult kind = game.getResult();
				if (game.isPending()) {
					// Substitute value; virtual opponent modes are deferred below
					boolean defer = true;
					boolean adjusted = false;
					switch (mode) {
						case FaceValue:
						case FairZero:
						case FairDraw:
						case FairAverage:
						case FairAvgOTB:
						case FairAvgTied:
							switch (kind) {
								case FW:
								case FL:
									score = scores[game.getOpponent()];
									break;
								// Byes take the player's own final score, except in FaceValue
								// where they stay 0. Other pending kinds also stay 0.
								case PAB:
								case ZPB:
									if (!mode.equals(FairnessMode.FaceValue)) {
										score = ScoreCalculator.getGame(p, roundCount).getTotalWeight();
									}
									break;
							}
							defer = false;
							break;
						case DrawAgainstSelf:
							score = scores[p];
							// Forced to a draw so Sonneborn-Berger counts half a point.
							kind = GameResult.WD;
							defer = false;
							break;
						case AdjVirtualOpponent:
							adjusted = true;
							break;
						case Ignore:
							// Zero marks the game as absent: tiebreakColumns skips zero values,
							// and the decoded count adds nothing.
							score = 0f;
							defer = false;
							break;
					}
					if (defer) {
						// Virtual opponent methods
						float ww = ScoreCalculator.getCount(GameResult.WW);
						float wd = ScoreCalculator.getCount(GameResult.WD);
						float wl = ScoreCalculator.getCount(GameResult.WL);
						float prevResult;
						if (r == 1) {
							prevResult = 0f;
						} else {
							prevResult = ScoreCalculator.getGame(p, r - 1).getTotalWeight();
							if (adjusted) {
								Integer opp = game.getOpponent();
								// Limit to the opponent's score so far, or to all draws when there is no opponent
								prevResult = Math.min(prevResult, opp != null ? ScoreCalculator.getGame(opp, r - 1).getTotalWeight() : (r - 1) * wd);
							}
						}
						float prevValue = 0f;
						// Result of the virtual opponent in this round
						switch (kind) {
							case PAB:
								float paw = ScoreCalculator.getCount(GameResult.PAB) == wd ? wd : wl;
								prevValue = prevResult + paw;
								break;
							case FW:
							case FPB:
								prevValue = prevResult + wl;
								break;
							case HPB:
								prevValue = prevResult + wd;
								break;
							default:
								prevValue = prevResult + ww;
								break;
						}
						// Remaining rounds are taken as draws
						score = prevValue + wd * (roundCount - r);
					}
				} else {
					// Take the base score of the opponent
					score = scores[game.getOpponent()];
				}
				RoundResult rr = new RoundResult(score, kind);
				playerResults.add(rr);
			}
			modeResults.put(p, playerResults);
		}
		return modeResults;
	}

}
