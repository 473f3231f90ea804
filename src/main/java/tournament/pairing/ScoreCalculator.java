package tournament.pairing;

import app.tournament.model.ColorOutcome;
import app.tournament.model.ColourRecord;
import app.tournament.model.ConfigValues;
import app.tournament.model.MeasurementSet;
import app.tournament.model.Outcome;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Player;
import app.tournament.model.PlayerList;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Data structure to cache all the player results at one shot for several usages (advanced
 * common routines, pairing).
 */
public final class ScoreCalculator
{
 	/**
	 * Logger (not initialised)
	 */
	private static Log log = null;

	/**
	 * Standard points of every result, filled by the GameResult constructor
	 */
	private static Map<GameResult, Float> resultWeights = new HashMap<GameResult, Float>();	
	
	/**
	 * Map of the different score encodings
	 */
	private static Map<Outcome, String> resultCodes = new HashMap<Outcome, String>();
	static
	{
		// These one-character codes are put after 'w' or 'b' to form the codes of GameResult.
		resultCodes.put(Outcome.WIN, "1");
		resultCodes.put(Outcome.QUICKWIN, "W");
		resultCodes.put(Outcome.DRAW, "=");
		resultCodes.put(Outcome.QUICKDRAW, "D");
		resultCodes.put(Outcome.LOSS, "0");
		resultCodes.put(Outcome.QUICKLOSS, "L");		
	}

	/**
	 * Retrieve a result weight
	 * @param result GameResult to retrieve
	 * @return Weight of the result
	 */
	public static Float getResultWeight(final GameResult result)
	{
		return resultWeights.get(result);
	}

	/**
	 * Retrieve the shortcode for a result encoding
	 * @param code Kind of result
	 * @return Shortcode for display purposes
	 */
	public static String getResultCode(final Outcome code)
	{
		return resultCodes.get(code);
	}
	
	/**
	 * Get the result code for an outcome played with a colour
	 * @param result Kind of result
	 * @param color Color to apply (either "w" or "b")
	 * @return GameResult code
	 */
	private static GameResult toGameResult(final Outcome result, final char color)
	{
		// For example, a white WIN gives "w1", which fromCode upper-cases and maps to WW.
		return GameResult.fromCode(color + resultCodes.get(result));
	}

	/**
	 * Configured values of the different results
	 */
	private static Map<GameResult, Float> resultCounts;
	
	/**
	 * This method reloads the configured values of the different results
	 * @param gameCount Configured values
	 */
	private static void loadCounts(final MeasurementSet gameCount)
	{
		resultCounts = new HashMap<GameResult, Float>();
		resultCounts.put(GameResult.BD, gameCount.getPointsForBlackDraw());
		resultCounts.put(GameResult.BL, gameCount.getPointsForBlackLoss());
		resultCounts.put(GameResult.BW, gameCount.getPointsForBlackWin());
		resultCounts.put(GameResult.WD, gameCount.getPointsForDraw());
		resultCounts.put(GameResult.FL, gameCount.getPointsForForfeitLoss());
		resultCounts.put(GameResult.FW, gameCount.getPointsForForfeitWin());
		resultCounts.put(GameResult.FPB, gameCount.getPointsForFullPointBye());
		resultCounts.put(GameResult.HPB, gameCount.getPointsForHalfPointBye());
		resultCounts.put(GameResult.WL, gameCount.getPointsForLoss());
		resultCounts.put(GameResult.PAB, gameCount.getPointsForPairingAllocatedBye());
		resultCounts.put(GameResult.WW, gameCount.getPointsForWin());
		resultCounts.put(GameResult.ZPB, gameCount.getPointsForZeroPointBye());
	}
	
	/**
	 * Configured value of a single result
	 * @param result Result to look up
	 * @return Value configured for that result
	 */
	public static float getCount(final GameResult result)
	{
		// This unboxes the map value, so a result whose configured value is null throws an
		// exception.
		return resultCounts.get(result);
	}
	
	/**
	 * Check whether the configured values are equal to the standard weights
	 * @param includePairingAllocated If false, PAB cases will not be considered
	 * @return true If the configured values comply with the standard weights
	 */
	public static boolean isComplete(final boolean includePairingAllocated)
	{
		// Only the twelve keys filled by loadCounts are checked; they must have been loaded first.
		for (GameResult result: resultCounts.keySet())
		{
			if (! includePairingAllocated && result.equals(GameResult.PAB))
				continue;
			
			if (! resultCounts.get(result).equals(resultWeights.get(result)))
				return false;
		}
		return true;
	}
	
	/**
	 * Number of players
	 */
	private static int playerCount;
	
	/**
	 * Temporary indicator of how many rounds are to be checked
	 */
	private static int countedRounds;
	
	/**
	 * Players results.
	 */
	private static PlayerRecord[] players;
	
	/**
	 * Result of a player in a single round.
	 */
	public static class GameSlot
	{	
		/**
		 * Number of the board, null if not paired on a board
		 */
		private Integer boardNumber;
		
		/**
		 * Opponent number, null if not paired
		 */
		private Integer opponent;
		
		/**
		 * Colour: null if not assigned, else true for white
		 */
		private Boolean white;
		
		/**
		 * What: outcome of the round
		 */
		private GameResult result;
		
		/**
		 * Outcome as recorded in the pairing, if any
		 */
		private Outcome outcome;
		
		/**
		 * Cumulative configured value of the counted rounds so far
		 */
		private Float totalWeight;	
		
		/**
		 * Cumulative standard weight of the counted rounds so far
		 */
		private Float totalPoints;	
		
		/**
		 * Cumulative configured value of the counted rounds so far, with
		 * unpaired rounds valued as a draw
		 */
		private Float weightedScore;
		
		/**
		 * Number of paired games among the counted rounds so far
		 */
		private int plainCount;
		
		/**
		 * Cumulative configured value of the paired games only
		 */
		private Float plainScore;

		/**
		 * Cumulative standard weight of the paired games only
		 */
		private Float plainPoints;
		
		/**
		 * Flag set when the round was recorded without board, opponent and colour
		 */
		private boolean pending;
		
		/**
		 * Count of consecutive byes (zero, half or full point) up to this round
		 */
		private int streak;
		
		/**
		 * Count of consecutive zero point byes up to this round
		 */
		private int trailing;

		/**
		 * Getter for boardNumber
		 * @return the boardNumber
		 */
		public Integer getBoardNumber()
		{
			return this.boardNumber;
		}

		/**
		 * Getter for opponent
		 * @return the opponent
		 */
		public Integer getOpponent()
		{
			return this.opponent;
		}
		
		/**
		 * Setter for opponent
		 * @param opponent the opponent to set
		 */
		public void setOpponent(final Integer opponent)
		{
			this.opponent = opponent;
		}

		/**
		 * Getter for white
		 * @return the white
		 */
		public Boolean getWhite()
		{
			return this.white;
		}
		
		/**
		 * Getter for result
		 * @return the result
		 */
		public GameResult getResult()
		{
			return this.result;
		}
		
		/**
		 * Getter for outcome
		 * @return the outcome
		 */
		public Outcome getOutcome()
		{
			return this.outcome;
		}
		
		/**
		 * Getter for totalWeight
		 * @return the totalWeight
		 */
		public Float getTotalWeight()
		{
			return this.totalWeight;
		}
		
		/**
		 * Getter for plainScore
		 * @return the plainScore
		 */
		public Float getPlainScore()
		{
			return this.plainScore;
		}
		
		/**
		 * @return Cumulative value with unpaired rounds valued as a draw
		 */
		public Float getWeightedScore()
		{
			return weightedScore;
		}
		
		/**
		 * @return Count of the matches done
		 */
		public int getPlainCount()
		{
			return plainCount;
		}
		
		/**
		 * @return Number of consecutive byes 
		 */
		public int getStreak()
		{
			return this.streak;
		}
		
		/**
		 * @return gets pending
		 */
		public boolean isPending()
		{
			return pending;
		}

		/**
		 * @return Cumulative standard weight
		 */
		public Float getTotalPoints()
		{
			return totalPoints;
		}
		
		/**
		 * @return Cumulative standard weight of the paired games only
		 */
		public Float getPlainPoints()
		{
			return plainPoints;
		}
	}

	/**
	 * Enumeration of the result properties
	 */
	public enum GameResult
	{
		WW(1.0f, "W1", "WW"),
		BW(1.0f, "B1", "BW"),
		FW(1.0f, "W+", "B+", "-+"),
		FPB(1.0f, "-F"),
		PAB(1.0f, "-U"),
		WD(0.5f, "W=", "WD"),
		BD(0.5f, "B=", "BD"),
		HPB(0.5f, "-H"),
		WL(0.0f, "W0", "WL"),
		BL(0.0f, "B0", "BL"),
		FL(0.0f, "W-", "B-", "--"),
		ZPB(0.0f, "-Z");
		
		private String[] codes;
				
		private GameResult(final float value, final String... representationList)
		{
			this.codes = representationList;
			// Enum constructors run in declaration order while the class initialises, which fills
			// resultWeights; this relies on the map being created before GameResult is first used.
			ScoreCalculator.resultWeights.put(this, value);
		}
		
		public String getCode()
		{
			return this.codes[0];
		}
		
		public static GameResult fromCode(final String code)
		{
			for (GameResult res: GameResult.values())
				if (Arrays.asList(res.codes).contains(code.toUpperCase()))
						return res;
			return null;
		}
	}
	
	/**
	 * Support for parsing the matches, notably for byes.
	 */
	private static class ResultEntry
	{
		/**
		 * Kind of result
		 */
		GameResult result;
		
		/**
		 * Player getting the bye
		 */
		int player;
		
		/**
		 * Constructor
		 * @param player Player receiving the result
		 * @param result Result matched
		 */
		ResultEntry(final int player, final GameResult result)
		{
			this.player = player;
			this.result = result;
		}
	}
		
	/**
	 * Player record
	 */
	public static class PlayerRecord
	{
		/**
		 * Seed
		 */
		private int seed;
		
		/** 
		 * Slot of the results
		 */
		private GameSlot[] games;
	
		/**
		 * Constructor
		 * @param rounds Rounds of the tournament
		 * @param seed Player seed
		 */
		private PlayerRecord(final int rounds, final int seed)
		{
			this.games = new GameSlot[rounds];
			this.seed = seed;
			for (int round = 0; round < this.games.length; round ++)
				this.games[round] = new GameSlot();
		}
		
		/**
		 * Register a match
		 * @param round Round (1-based)
		 * @param boardNumber Number of the table (null if bye)
 		 * @param opponent Opposite player
		 * @param white Color played (null if not assigned)
		 * @param result Result of the game
		 * @param outcome Alternative way for expressing the result
		 */
		private void recordGame(final Integer round, final Integer boardNumber, final Integer opponent, final Boolean white,
			final GameResult result, final Outcome outcome)
		{	
			// an explicit result takes precedence over the outcome
			final GameSlot game = this.games[round - 1];
			game.boardNumber = boardNumber;
			game.opponent = opponent;
			game.white = white;
			// When there is no explicit result, white must be non-null, otherwise unboxing it
			// throws an exception.
			game.result = result != null ? result :
					outcome == null ? null : toGameResult(outcome, white ? 'w' : 'b');
			game.outcome = outcome;
			// A slot with none of board, opponent and colour counts as pending, as for byes
			// recorded by the special lists.
			game.pending = boardNumber == null && opponent == null && white == null;
		}		
	}
	
	/**
	 * Allocate the array of player records
	 */
	private static void initPlayers()
	{
		players = new PlayerRecord[playerCount];
	}
	
	/**
	 * Record the score of a single player
	 * @param number Player number (1-based)
	 * @param scoreEntry Record of the player
	 */
	private static void setPlayer(final int number, final PlayerRecord scoreEntry)
	{ 
		players[number - 1] = scoreEntry;
	}
	
	/** 
	 * Read the score of a player
	 * @param number Player to retrieve (array starting from #1)
	 */
	private static PlayerRecord getPlayer(final int number)
	{ 
		return players[number - 1];
	}
	
	/**
	 * Getter for player count
	 * @return gets global player count
	 */
	public static int getPlayerCount()
	{
		return playerCount;
	}
	
	/**
	 * Getter for counted round count
	 * @return gets global counted round count
	 */
	public static int getCountedRounds()
	{
		return countedRounds;
	}
	
	/**
	 * Getter for seed player list
	 * @param id Player
	 * @return gets seed
	 */
	public static int getSeed(final int id)
	{
		return players[id - 1].seed;
	}
	
	/**
	 * Getter for single game result
	 * @param id Player
	 * @param round Round
	 * @return gets game
	 */
	public static GameSlot getGame(final int id, final int round)
	{
		return players[id - 1].games[round - 1];
	}	
	
	private static boolean initialized = false;

	/**
	 * Force a recomputation of the cached static data
	 */
	public static void reset()
	{
		// Resetting here also clears the caches that depend on these scores.
		initialized = false;
		Layout.reset();
		TiebreakSorter.reset();
	}

	/**
	 * Parse the tournament data into a memory structure for further
	 * processing. WARNING: this method is NOT thread-safe.
	 * @param tournament Support for the data
	 */
	public static void computeScores(final TournamentData tournament)
	{
		// The results are computed only once until reset is called.
		if (initialized)
			return;
		
		initialized = true;
		final ConfigValues configInfo = tournament.getHeader();
		loadCounts(configInfo.getConfiguration());
		playerCount = configInfo.getPlayersNumber();
		final int roundCount = configInfo.getRoundsNumber();
		final PlayerList reference = tournament.getPlayers();
		assert reference.getPlayers().size() == playerCount;
		initPlayers();
		// Records are indexed by id and given a slot for every configured round; the assert
		// expects one player per id.
		for (Player player: reference.getPlayers())
			setPlayer(player.getPairingID(), new PlayerRecord(roundCount, player.getRankingID()));
	
		// layout the player records
		final ColourRecord colourInfo = tournament.getRounds();
		if (colourInfo != null)
		{	
			for (Round round: colourInfo.getRounds())
			{
				// the rounds beyond the configured count are ignored
				final int roundNum = round.getRoundNumber();
				// Rounds beyond the configured count would index outside the game arrays.
				if (roundNum > roundCount)
					continue;
				
				final List<ResultEntry> specialResults = new ArrayList<ResultEntry>();
				
				// parse the special lists
				for (Integer player: round.getFl())
					specialResults.add(new ResultEntry(player, GameResult.FL));
				
				for (Integer player: round.getFw())
					specialResults.add(new ResultEntry(player, GameResult.FW));
				
				for (Integer player: round.getZpb())
					specialResults.add(new ResultEntry(player, GameResult.ZPB));
				
				for (Integer player: round.getHpb())
					specialResults.add(new ResultEntry(player, GameResult.HPB));

				for (Integer player: round.getFpb())
					specialResults.add(new ResultEntry(player, GameResult.FPB));
				
				final Integer bye = round.getPab();
				if (bye != null)
					specialResults.add(new ResultEntry(bye, GameResult.PAB));
				
				// Special results are recorded first; a later pairing entry for the same player
				// overwrites that slot.
				for (ResultEntry entry: specialResults)
					ScoreCalculator.getPlayer(entry.player).recordGame(roundNum, null, null, null, entry.result, null);
					
				// assign opponent, color and score of the players found in the round
				final PairingList pairStructure = round.getPairings();
				if (pairStructure == null)
					continue;
				
				for (PairingEntry pEntry: pairStructure.getPairings())
				{
					final int boardNumber = pEntry.getBoardNumber();
					final Integer[] pairKey = TournamentText.getPairingKey(pEntry);
					if (pairKey != null)
					{
						for (int color = 0; color <= 1; color ++)
						{
							final GameSlot game = ScoreCalculator.getGame(pairKey[color], roundNum);
							game.boardNumber = boardNumber;
							game.opponent = pairKey[1 - color];
							// Colours follow the first/second order only for doublebox entries; a
							// list of players leaves the colour unassigned.
							game.white = pEntry.getDnp().size() == 0 ? (color == 0) : null;
						}
					}
					else
					{
						// cross-connect the players' colors 
						final int player1 = pEntry.getWhite();
						final int player2 = pEntry.getBlack();
						final ColorOutcome result = pEntry.getResult();
						ScoreCalculator.getPlayer(player1).recordGame(roundNum, boardNumber, player2, true, null, result == null ? null : result.getWhiteResult());
						ScoreCalculator.getPlayer(player2).recordGame(roundNum, boardNumber, player1, false, null, result == null ? null : result.getBlackResult());
					}
				}				
			}
		}
		
		countedRounds = configInfo.getCompletedRounds();
		
		// The configured white draw value is used as the assumed score of every pending round.
		final float assumedDraw = resultCounts.get(GameResult.WD);
		
		// cumulative values are computed round by round for every player
		for (Player player: reference.getPlayers())
		{
			final PlayerRecord pScores = getPlayer(player.getPairingID());
			float absScore = 0.0f;
			float relScore = 0.0f;
			float absWeight = 0.0f;
			int absCount = 0;
			float absPoints = 0.0f;
			float relWeight = 0.0f;
			int additiveStreak = 0;
			int trailingStreak = 0;
			for (int round = 0; round < pScores.games.length; round ++)
			{
				// Rounds at or beyond countedRounds keep the totals reached so far, so later slots
				// repeat the last counted values.
				if (round < countedRounds)
				{
					final GameResult matchScore = pScores.games[round].result;
					// Every counted round must have a result; a null here would fail the map
					// lookups that follow.
					assert matchScore != null;
					
					float contribution = resultCounts.get(matchScore);
					float weight = resultWeights.get(matchScore);
					absWeight += contribution;
					absPoints += weight;
					
					if (pScores.games[round].pending)
					{
						// rounds without a pairing are valued as a draw
						absScore += assumedDraw;
						
						if (matchScore.equals(GameResult.ZPB))
						{
							++trailingStreak;
							++additiveStreak;
						}
						else
						{
							trailingStreak = 0;
							// A half or full point bye extends the bye streak, while any other
							// pending result breaks it.
							additiveStreak = matchScore.equals(GameResult.HPB) || matchScore.equals(GameResult.FPB) ?
								additiveStreak + 1 : 0;
						}
					}
					else
					{
						absScore += contribution;						
						++absCount;
						relScore += contribution;
						relWeight += weight;
						// Playing a game ends both bye streaks.
						additiveStreak = trailingStreak = 0;
					}
				}
				pScores.games[round].totalWeight = absWeight;
				pScores.games[round].weightedScore = absScore;
				pScores.games[round].plainScore = relScore;
				pScores.games[round].totalPoints = absPoints;
				pScores.games[round].plainPoints = relWeight;
				pScores.games[round].plainCount = absCount;
				pScores.games[round].streak = additiveStreak;
				pScores.games[round].trailing = trailingStreak;
			}
		}
	}
}
