/*
 * Writes the tournament in the .smw text layout: a header of counts, one fixed-width line per
 * player in ranking order, the event name after a dollar sign, and a fixed closing block.
 * formatLine builds each player line from the player's identity, FIDE entry, the ratings computed
 * by Layout and the game slots of ScoreCalculator, with one cell per played column and placeholder
 * cells after them up to numPlayers.
 */
package app.report;

import app.tournament.model.Player;
import app.tournament.model.PlayerEntry;
import app.tournament.model.PlayerName;
import app.tournament.model.TournamentData;
import app.tournament.model.Title;
import tournament.pairing.Layout;
import tournament.pairing.RankComparator;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.ScoreCalculator.GameSlot;
import tournament.pairing.TournamentText;

import static tournament.pairing.ScoreCalculator.getGame;
import static tournament.pairing.ScoreCalculator.getResultWeight;
import static tournament.pairing.ScoreCalculator.getSeed;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * This class implements a report in the .smw format that SwissMasterReader reads.
 */
public class SwissMasterReport extends Report
{
   /**
    * Layout is configured at construction so that getPlayerRating and isFideRating return values
    * for this data set when formatLine runs.
    */
   public SwissMasterReport(TournamentData data)
   {
      super(data);
      Layout.calculate(this.data, false);
   }

   String formatLine(Player player)
   {
      // Ranking and pairing numbers open the line, each left-aligned in four characters.
      Integer number = player.getRankingID(), seed = player.getPairingID();
      // Title and FIDE id come from the player's entry of type FIDE; without one both are blank.
      Player.PlayerEntry mainEntry = TournamentText.findEntry(player, "FIDE");
      String text;

      text = String.format("%-4s", number);
      text += String.format("%-4s", seed);

      PlayerName name = player.getMainIdentity();
      String styledName = TournamentText.describe(name);
      text += fitWidth(-26, styledName);

      // A star marks a rating that Layout did not take from the FIDE ranking.
      text += String.format("%-4s%1s ", 
         Layout.getPlayerRating(seed), Layout.isFideRating(seed) ? " " : "*");

      Title title = mainEntry == null? null : mainEntry.getTitle();
	  text += fitWidth(-4, title == null? "" : title.getCode().toUpperCase());

      // Region is preferred over country, and the field is blank when neither is set.
      String region = player.getRegion();
      String country = player.getCountry();
      text += fitWidth(-3, region != null? region : (country != null? country : ""));      

      String fideId = mainEntry == null? null : mainEntry.getId();
      text += fitWidth(8, fideId == null? "" : fideId);

      Float points = pointsColumn > 0?
         getGame(seed, pointsColumn).getTotalPoints(): 0;
         
      if (numColumns == 0)
      {
         text += String.format("    W ");
      }
      else
      {
         int units = Math.round(points * 10);
         String decorator =
            units % 10 == 5 ? "\u00AB": " ";
         String pureUnits = units >= 10? "" + (units / 10): "";

         GameSlot slot = getGame(seed, 1);
         String colorStr =
            slot.getWhite() == null? "-":
            slot.getWhite().booleanValue()? "W": "B";
         text += String.format("%2s%1s %1s ", pureUnits, decorator, colorStr);
      }

      // Each round adds an eleven-character cell: status mark, score comparison, board, colour,
      // result, pending flag, opponent seed and a trailing space, the same width as the
      // placeholder.
      for (int round = 1; round <= numColumns; ++round)
      {
         GameSlot slot = getGame(seed, round);
         boolean pending = slot.isPending();
         GameResult result = slot.getResult();
         Integer boardNumber = slot.getBoardNumber();
         Integer opponentId = slot.getOpponent();
         int opponentSeed = 0;

         String cell = "";

         if (result == null && opponentId == null)
         {
            assert round == numColumns && numColumns > pointsColumn;
            // Nothing known yet (future rounds).
            text += " v  -1--   ";
            continue;
         }

         // d marks a pending game, except a pairing-allocated bye, which keeps a blank.
         cell += !pending || GameResult.PAB.equals(result)? " ": "d";

         String comparison = " ";
         if (pending) 
         {
            comparison = "v";
         }
         else
         {
            // For a game that is not pending, v means this player had more points than the
            // opponent after the previous round, ^ fewer, and a blank equal points or round 1.
            opponentSeed = getSeed(opponentId);

            if (round != 1)
            {
               float diff = 
                  getGame(seed, round - 1).getTotalPoints() -
                  getGame(opponentId, round - 1).getTotalPoints();
               if (diff != 0)
                  comparison = diff > 0 ? "v" : "^";
            }
         }
         cell += comparison;

         String br = "  ";
         if (boardNumber != null) 
         {
            // Boards above 99 use a letter for the tens and a digit for the units: board 123 has
            // tens 12, giving 'C', so it is written C3. Boards up to 99 are two zero-padded
            // digits, and no board leaves two blanks.
            if (boardNumber > 99) 
            {
               // Using unit digit, and ten digit code in [A-Z].
               int unitDigit = boardNumber % 10;
               char tensLetter = (char)(boardNumber / 10 + 'A' - 10);
               br = tensLetter + "" + unitDigit;
            }
            else
            {
               br = String.format("%02d", boardNumber);
            }
         }

         cell += br;

         Boolean c = slot.getWhite();
         cell += c == null? "-": c.booleanValue() ? "W" : "B";

         String str = null;
         if (result == null)
         {
            str = "1";
         }
         else
         {
            float pts = getResultWeight(result);
            str = pts == 0.5? "\u00AB": "" + (int)pts;
         }
         cell += str;
         // A played game gets # and the opponent's seed left-aligned in three characters; a
         // pending one gets - and blanks.
         cell += pending ? "-" : "#";

         cell += pending ? "-  " : String.format("%-3s", opponentSeed);
         cell += " ";

         text += cell;
      }

      // Columns after numColumns up to numPlayers get the same placeholder as a round with nothing
      // known.
      for (int round = numColumns + 1; round <= numPlayers; ++round)
      {
         text += " v  -1--   ";
      }

      return text;
   }

   @Override
   public String toString()
   {
      // Header: numPlayers, numRounds, pointsColumn and numColumns separated by spaces.
      String header =
         String.format
         (
            "%d %d %d %d" + 
            TournamentText.lineSeparator,
            numPlayers, numRounds, pointsColumn, numColumns
         );
      StringBuilder text = new StringBuilder(header);
      // Players are written in the order given by RankComparator.
      SortedSet<Player> sorted =
         new TreeSet<Player>(new RankComparator());
      sorted.addAll(data.getPlayers().getPlayers());
      for (Player player : sorted)
      {
         String line = formatLine(player);
         text.append(line + TournamentText.lineSeparator);
      }

      String eventName = "";
      // The event name comes from the header's tournament data and stays empty when that is
      // missing.
      PlayerEntry config = data.getHeader().getTournamentData();
      if (config != null)
         eventName = config.getName();

      String trailer = "$" + eventName + TournamentText.lineSeparator;
      text.append(trailer);

      for (String line: new String [] { "1 0 0", "$0", "$0 4", "$1", "$0" }) 
      {
         text.append(line + TournamentText.lineSeparator);
      }

      return text.toString();
   }

   private static Log log = null;
}
