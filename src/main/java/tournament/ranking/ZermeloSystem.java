/*
 * Rates players by an iterated strength model fitted to the games between them. On the first
 * computeScore call, each finished game is recorded from the slot whose getWhite() is true.
 * initialize then turns these records into per-pair count matrices and totals, and iterate refines
 * the strengths until they settle. The normalised result is cached and indexed by player id minus
 * one.
 */
package tournament.ranking;

import tournament.pairing.ScoreCalculator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class ZermeloSystem extends TiebreakCriterion {
	private static Log log = null;
	/**
	 * The matrices are 0-based and indexed [side with getWhite() true][other side], as recorded in
	 * GameRecord.
	 */
	private double[][] gameCounts, winCounts, lossCounts, drawCounts;
	private double[] scoreTotals, drawTotals, winTotals, previousRatings, ratings;
	private double drawFactor = 0.0;
	private double advantageFactor = 0.0;
	private double strengthFactor = 0.0; 
	private double totalDraws = 0.0;
	private double totalLosses = 0.0;
	private int playerCount;
	private double[] finalRatings = null;
	private List<GameRecord> gameRecords = new ArrayList<GameRecord>();
	
	private static class GameRecord {
		int playerIndex;
		int opponentIndex;
		int wins = 0;
		int draws = 0;
		int losses = 0;

		/**
		 * Exactly one of wins, draws and losses becomes 1, and the QUICK variants count like the
		 * ordinary ones; any other outcome leaves all three at 0 when assertions are disabled.
		 */
		GameRecord(int player, ScoreCalculator.GameSlot slot) {
			playerIndex = player;
			opponentIndex = slot.getOpponent();
			switch(slot.getOutcome()) {
			case WIN:	
			case QUICKWIN:	
				wins = 1;
				break;
			case DRAW:
			case QUICKDRAW:
				draws = 1;
				break;
			case LOSS:
			case QUICKLOSS:
				losses = 1;
				break;
			default:
				assert false;
			}
		}
	}
	
	private void normalizeRatings() {
		double totalRating = 0.0;
		for (int k = 0; k < playerCount; k++) {
			totalRating += ratings[k];
		}
		for (int k = 0; k < playerCount; k++) {
			// Rescales the ratings to sum to 1, so the values stay comparable from one pass to the
			// next.
			ratings[k] = ratings[k]/totalRating;
		}
	}
	
	private void initialize(int n) {
		playerCount = n;
		drawTotals = new double[playerCount];
		winTotals = new double[playerCount];
		scoreTotals = new double[playerCount];
		gameCounts = new double[playerCount][playerCount];
		winCounts = new double[playerCount][playerCount];
		lossCounts = new double[playerCount][playerCount];
		drawCounts = new double[playerCount][playerCount];
		
		for (int i = 0; i < playerCount; i ++) {
			drawTotals[i] = 0.0;
			winTotals[i] = 0.0;
			scoreTotals[i] = 0.0;
			for (int j = 0; j < playerCount; j++) {
				gameCounts[i][j] = 0.0;
				winCounts[i][j] = 0.0;
				lossCounts[i][j] = 0.0;
				drawCounts[i][j] = 0.0;
			}
		}
		
		for (GameRecord r: gameRecords) {
			int i = r.playerIndex-1;
			int j = r.opponentIndex-1;
			// Added up, so every game of the same ordered pair counts.
			winCounts[i][j] += r.wins;
			lossCounts[i][j] += r.losses;
			drawCounts[i][j] += r.draws;
			gameCounts[i][j] += r.wins + r.losses + r.draws;
		}

		totalDraws = 0.0;
		totalLosses = 0.0;
		previousRatings = new double[playerCount];
		ratings = new double[playerCount];

		double totalGames = 0.0;
		for (int i = 0; i < playerCount; i++) {
			previousRatings[i] = 1.0f/playerCount;
			for (int j = 0; j < playerCount; j++) {
				totalDraws += drawCounts[i][j];
				totalLosses += lossCounts[i][j];
				totalGames += gameCounts[i][j];
				drawTotals[i] += drawCounts[i][j] + drawCounts[j][i];
				// A win for i is a win by i on the white side over j, or a loss by j on the white
				// side against i; scoreTotals counts a win as 2 and a draw as 1.
				winTotals[i] += winCounts[i][j] + lossCounts[j][i];
			}
			scoreTotals[i] = 2*winTotals[i] + drawTotals[i];
		}
		// Initial estimates from losses and draws relative to the remaining games; iterate
		// replaces them when it is given fixed values.
		advantageFactor = totalLosses /(totalGames-totalLosses-totalDraws);
		drawFactor = totalDraws/(totalGames-totalLosses-totalDraws);
	}	
	
	private double derivative(int index) {
		double first = 0.0;
		double second = 0.0;
		double rating1 = previousRatings[index];
		for (int j = 0; j < playerCount; j++) {
			double rating2 = previousRatings[j];
			double drawScore = drawFactor*Math.sqrt(rating1*rating2);
			double drawScoreInv = drawFactor*Math.sqrt(rating2/rating1);
			// first covers games where index was on the white side, and second covers games where
			// it was on the other side; with drawFactor 0 and factors of 1, both terms reduce to 2
			// times the games over the summed ratings.
			first += gameCounts[index][j]*(2.0+drawScoreInv)/(rating1+(advantageFactor*rating2)+drawScore);
			second += gameCounts[j][index]*(2*advantageFactor+drawScoreInv)/(rating2+(advantageFactor*rating1)+drawScore);
		}
		
		return first+second;
	}

	private double sumWinWeights() {
		double total = 0.0;
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < playerCount; j++) {
				double rating1 = ratings[i];
				double rating2 = ratings[j];
				total += gameCounts[i][j]*rating2/(rating1+advantageFactor*rating2+drawFactor*Math.sqrt(rating1*rating2));
			}
		}
		return total;
	}
	private double sumDrawWeights() {
		double total = 0.0;
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < playerCount; j++) {
				double rating1 = ratings[i];
				double rating2 = ratings[j];
				double r12 = Math.sqrt(rating1*rating2);
				total += gameCounts[i][j]*r12/(rating1+strengthFactor*rating2+drawFactor*r12);
			}
		}
		return total;
	}
	private double[] iterate(Double advantageP, Double drawP) {
		if (advantageP != null) {
			strengthFactor = advantageP;
			// computeScore passes 1.0 and 0.0, so both factors stay fixed and the updates through
			// sumWinWeights and sumDrawWeights are skipped.
			advantageFactor = strengthFactor;
		}
		if (drawP != null) {
			drawFactor = drawP;
		}
		double change = 100.0;
		// Example: two players, and one game won by player 1 on the white side. scoreTotals are 2
		// and 0; from 0.5 each, player 1 gets 2/2 = 1 and player 2 gets 0, normalised to [1, 0].
		// The next pass repeats this, change drops to 0 and the loop ends.
		while(change > 0.000001) {
			for (int i = 0; i < playerCount; i++) {
				// A player with no points gets 0, and its derivative is not computed.
				ratings[i] = (scoreTotals[i] > 0 ? scoreTotals[i]/derivative(i) : 0.0);
			}
			if (advantageP == null) strengthFactor = totalLosses /sumWinWeights();
			if (drawP == null) drawFactor = totalDraws /sumDrawWeights();
			normalizeRatings();
			change = 0.0;
			for (int i = 0; i < playerCount; i++) {
				// The loop stops once the summed absolute change is at most 0.000001.
				change += Math.abs(previousRatings[i]-ratings[i]);
			}
			for (int i = 0; i < playerCount; i++) {
				previousRatings[i] = ratings[i];
			}
			advantageFactor = strengthFactor;
		}
		return ratings;
	}
	
	@Override
	protected Float computeScore(int playerId) {
		if (finalRatings == null) {
			int numPlayers = ScoreCalculator.getPlayerCount();
			int numRounds = getRoundCount();
			
			for (int i= 1; i <= numPlayers; i++) {
				for (int j = 1; j <= numRounds; j++) {
					ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(i, j);
					
					if (slot.isPending() || !slot.getWhite()) continue;
					gameRecords.add(new GameRecord(i,slot));
				}
			}
			initialize(numPlayers);
			finalRatings = iterate(1.0d, 0.0d);
		}
		return (float) finalRatings[playerId-1];
	}
}
