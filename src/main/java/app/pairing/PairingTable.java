/*
 * Keeps process-wide static player records built from tournament data and answers lookups and
 * compatibility questions about them. initialize fills the records once, using ScoreCalculator,
 * ScoreSource and ForbiddenPairs, and does nothing on later calls until reset clears the flag.
 * Everything else reads the static array, so initialize must run first. PlayerGroup and
 * RankComparator order players by score and then by number or seed, and initialize stores that
 * choice statically.
 */
package app.pairing;

import tournament.pairing.ForbiddenPairs;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.ScoreCalculator.GameSlot;
import tournament.pairing.ScoreSource;
import app.tournament.model.TournamentData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

public class PairingTable
{
	private static Log log = null;
	
    private static PlayerInfo[] players;
    private static Set<GameResult> wantedTypes;
    
    private static boolean initialized = false;
    
    static
    {
    	wantedTypes = new HashSet<GameResult>(Arrays.asList(new GameResult[] { GameResult.PAB, GameResult.FW }));
    }
    
    /**
     * Player numbers are 1-based: number 1 is index 0, and 0 or a number above the player count
     * throws ArrayIndexOutOfBoundsException.
     */
    static PlayerInfo getPlayer(int num)
    {
        return players[num - 1];
    }

    private static PlayerInfo createPlayer()
    {
        return new PlayerInfo();
    }

    public static void reset()
    {
		initialized = false;
    }
    
    public static void initialize(TournamentData tourn)
    {
		if(initialized)
		{
			return;
		}
		else
		{
			initialized = true;
		}
		
		ScoreCalculator.computeScores(tourn);
		ScoreSource.load(tourn);
		ForbiddenPairs.build(tourn);
		
		final int playerCount = ScoreCalculator.getPlayerCount();
		final int playedRounds = ScoreCalculator.getCountedRounds();
		// True only when the round to be paired is the tournament's last one, e.g. 8 rounds with 7
		// counted.
		final boolean nextPairing = (tourn.getHeader().getRoundsNumber() == (playedRounds + 1));
		
		final float scoreBoundary = playedRounds * ScoreCalculator.getCount(GameResult.WW);
		
		RankComparator.setUseFirstRank(tourn.getHeader().getConfiguration().getPairingIDs());

    	// The array is sized by the player count, and each index is used as a player number.
    	players = new PlayerInfo[playerCount];

		for(int number = 1; number <= playerCount; number++)
		{
	        PlayerInfo player = createPlayer();
	        players[number - 1] = player;

	        player.number = number;
	        player.seed = ScoreCalculator.getSeed(number);

	        List<Integer> myOpps = new ArrayList<Integer>();
	        for(int round = 1; round <= playedRounds; round++)
	        {
	            GameSlot game = ScoreCalculator.getGame(number, round);
	            // Rounds whose game reports isPending count toward byeCount instead of colours and
	            // opponents. In the last two played rounds, such rounds also set the matching
	            // colour preference to false.
	            if(game.isPending())
	            {
	                player.byeCount++;
	                player.hasSpecial |= wantedTypes.contains(game.getResult());
	                
	                if(round == (playedRounds - 1))
	                {
	                    player.firstColorPref = Boolean.FALSE;
	                }
	                else if(round == playedRounds)
	                {
	                    player.lastColorPref = Boolean.FALSE;
	                }
	             
	                continue;
	            }
	            
	            final String color = game.getWhite() ? "W" : "B";
	            player.colors += color;
	            
	            final int opp = game.getOpponent();
	            myOpps.add(opp);

	            // Only the last two played rounds, e.g. rounds 4 and 5 of 5, feed the colour
	            // preferences. delta is the round's point difference plus the difference in both
	            // players' previous-round totals, and a nonzero delta sets the preference to true
	            // when this player is behind.
	            if(round > (playedRounds - 2))
	            {
	            	float delta = ScoreSource.getPoints(number, round) - ScoreSource.getPoints(opp, round);
	            	
	            	if(round > 1)
					{
	        			delta += ScoreCalculator.getGame(number, round - 1).getTotalWeight() - ScoreCalculator.getGame(opp, round - 1).getTotalWeight();
					}
					
	            	if(delta != 0)
	            	{
	            		if(round == (playedRounds - 1))
	            		{
	            			player.firstColorPref = (delta < 0);
	            		}
	            		else if(round == playedRounds)
	            		{
	            			player.lastColorPref = (delta < 0);
	            		}
	            	}
	            }
	        }
	        
            player.opponents = myOpps.toArray(new Integer[0]);
            
            player.points = ScoreCalculator.getGame(number, playedRounds + 1).getTotalWeight();
            // heavyScore requires the final round and points above half of scoreBoundary. For
            // example, with 4 rounds counted and getCount(WW) of 1, points must exceed 2.
            player.heavyScore = nextPairing && (player.points > (scoreBoundary / 2));
            
            player.score = player.points + ScoreSource.getPoints(number, playedRounds + 1);
            
            player.forbidden = ForbiddenPairs.getForbidden(number, playedRounds + 1);
            
            player.colourPreference = ColourRules.typeFromPattern(player.colors);
		}
    }
    
    static boolean isCompatible(int a, int b)
    {
    	final PlayerInfo aInfo = getPlayer(a);
    	final PlayerInfo bInfo = getPlayer(b);

		// Forbidden pairs and earlier meetings always block a pairing, and the asserts expect both
		// lists to be symmetric. A shared colour group blocks a pairing only when neither player
		// has heavyScore.
		if((aInfo.forbidden != null) && Arrays.asList(aInfo.forbidden).contains(b))
		{
			assert Arrays.asList(bInfo.forbidden).contains(a);
			return false;
		}
		else if(aInfo.opponents != null && Arrays.asList(aInfo.opponents).contains(b))
    	{
			assert Arrays.asList(bInfo.opponents).contains(a);
    		return false;
    	}
		
    	else if(!aInfo.heavyScore && !bInfo.heavyScore)
    	{
        	if(ColourRules.sameColourGroup(aInfo.colourPreference, bInfo.colourPreference))
        	{
        		return false;
        	}
    	}
		
		return true;
    }
    
    /**
     * A player is active unless one of their pending rounds had a PAB or FW result.
     */
    static boolean isActive(int number)
    {
    	return !getPlayer(number).hasSpecial;
    }
    
    static boolean isEnabled()
    {
   		return RankComparator.useFirstRank;
    }

    static class PlayerInfo 
    {
		int number;
        int seed;
        float points = 0;
        float score = 0;
        float extraScore = 0.0f;
        Integer[] opponents;
        String colors = "";
        Boolean lastColorPref = null;
        Boolean firstColorPref = null;
        
        boolean hasSpecial = false;
        boolean heavyScore = false;
        
        int byeCount = 0;
        
        ColourRules.ColourPreference colourPreference;
        
        Integer[] forbidden;
    }
    
    static class PlayerGroup
    {
    	protected List<Integer> plRanks = new ArrayList<Integer>();
    	protected PlayerInfo[] players;
    	protected SortedSet<PlayerInfo> sortedPlayers;

    	PlayerGroup(List<Integer> plGroup)
    	{
    		this(null, plGroup);
    	}

    	PlayerGroup(List<Integer> plGroup1, List<Integer> plGroup2)
        {
    		if(plGroup1 != null)
    		{
    			plRanks.addAll(plGroup1);
    		}
    		
    		// The second list is required and the first is optional. plRanks keeps list order
    		// while players is sorted by RankComparator, and a number given twice appears only
    		// once in players.
    		if(plGroup2 == null)
    		{
    			throw new RuntimeException("players-group null");
    		}
    		
    		plRanks.addAll(plGroup2);

    		sortedPlayers = new TreeSet<PlayerInfo>(new RankComparator());
    		for(Integer playerNum : plRanks)
    		{
    			PlayerInfo player = getPlayer(playerNum);
    			sortedPlayers.add(player);
    		}
    		
    		players = sortedPlayers.toArray(new PlayerInfo[0]);
        }

    	PlayerInfo[] getPlayerArray()
		{
    		return players;
		}
    	
    	PlayerInfo getPlayerAt(int pos)
    	{
    		return players[pos];
    	}
    	
    	int getRank(int pos)
    	{
    		return players[pos].number;
    	}
    	
    	float getScore(int pos)
    	{
    		return players[pos].score;
    	}
    	
    	SortedSet<PlayerInfo> getSortedPlayers()
    	{
    		return sortedPlayers;
    	}
    	
    	List<Integer> getIds()
		{
    		return PlayerIds.extractIds(players);
		}
    }
    
    static class RankComparator implements Comparator<PlayerInfo>
    {
    	private static boolean useFirstRank = true;
    	
		@Override
        public int compare(PlayerInfo p1, PlayerInfo p2)
        {
            // Higher score comes first; equal scores fall back to ascending number or seed, as
            // chosen by useFirstRank.
            if (p1.score != p2.score)
            {
            	return (p1.score > p2.score) ? -1 : 1;
            }
            else
            {
            	final int num1 = useFirstRank ? p1.number : p1.seed;
        		final int num2 = useFirstRank ? p2.number : p2.seed;
            	
            	return (num1 == num2) ? 0 : ((num1 < num2) ? -1 : 1);
            }
        }
		
		public static void setUseFirstRank(Boolean arg) // null counts as true
		{
			useFirstRank = !Boolean.FALSE.equals(arg);
		}
	}
}
