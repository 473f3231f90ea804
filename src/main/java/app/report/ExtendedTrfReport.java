/*
 * Produces a TRF player-card report with extra records: an XXR round count in the header when it
 * differs from the points column, a last column that shows pairings without a result yet, XXA
 * lines of accelerated points per round, and XXP lines for prohibited pairings. It overrides the
 * header, result cell and score hooks of PlayerCardReport, then appends the XXA and XXP lines
 * after the text the parent's toString builds.
 */
package app.report;

import app.tournament.model.ColourRecord;
import app.tournament.model.ConstraintGroup;
import app.tournament.model.Constraints;
import app.tournament.model.AcceleratedPoints;
import app.tournament.model.Round;
import app.tournament.model.RoundResult;
import app.tournament.model.TournamentData;
import tournament.pairing.ScoreCalculator.GameResult;
import tournament.pairing.ScoreCalculator.GameSlot;
import tournament.pairing.TournamentQueries;
import tournament.pairing.TournamentText;

import static tournament.pairing.ScoreCalculator.getCount;
import static tournament.pairing.ScoreCalculator.getGame;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class implements a TRF report extended with XXR, XXA and XXP lines.
 */
public class ExtendedTrfReport extends PlayerCardReport
{
   public ExtendedTrfReport(TournamentData data)
   {
      super(data);
   }

   // Column counts are not validated for this report.
   @Override
   protected void validateCounts()
   {
   }

   @Override
   protected String headerLine()
   {
      String text = super.headerLine();
      // XXR is added only when the points column is not the last round, for example 9 rounds with
      // points through round 7.
      if (pointsColumn != numRounds)
         text += formatColumn("XXR", numRounds);
      return text;
   }

   @Override
   protected String resultCell(int seed, int round)
   {
      // Only a column past pointsColumn, which must be the last one, is handled here: a pairing
      // without a result shows the opponent in four places and w or b, opponent 12 as white giving
      // "  12 w", and a player with no opponent gets an empty cell. A result, or any earlier
      // column, goes to the parent.
      if (round > pointsColumn)
      {
         assert round == numColumns;
         GameSlot slot = getGame(seed, round);
         if (slot.getResult() == null)
         {
            Integer opponent = slot.getOpponent();
            if (opponent != null)
            {
               assert slot.getBoardNumber() != null;
               assert slot.getWhite() != null;

               return
                  String.format
                  (
                     "%4d %1s", 
                     opponent, slot.getWhite().booleanValue() ? "w" : "b"
                  );
            }

            return "";
         }
      }

      return super.resultCell(seed, round);
   }

   @Override
   protected float playerScore(int seed)
   {
      // The total weight after pointsColumn, or 0 when no column has points, plus getCount of a
      // result already entered in a later last column.
      float score = 
         pointsColumn > 0?
         getGame(seed, pointsColumn).getTotalWeight(): 0;

      if (numColumns > pointsColumn)
      {
         GameResult result = getGame(seed, numColumns).getResult();
         if (result != null)
            score += getCount(result);
      }

      return score;
   }

   /**
    * Collects accelerated points per player into arrays of numRounds slots, then renders one XXA
    * line per player.
    */
   private class RoundScores
   {
      void addRound(int id, RoundResult result)
      {
         for (AcceleratedPoints entry: result.getAccelerated())
         {
            Integer playerId = entry.getPlayer();

            Float [] rounds;
            if (scoresByPlayer.containsKey(playerId))
               rounds = scoresByPlayer.get(playerId);
            else
            {
               rounds = new Float [numRounds];
               scoresByPlayer.put(playerId, rounds);
            }

            // Round ids are 1-based, so round 1 fills slot 0; an id above numRounds would overflow
            // the array.
            rounds[id - 1] = entry.getPoints();
         }

      }

      String render()
      {
         String text = "";

         // Players are rendered by ascending id from 1 to numPlayers, skipping those without
         // accelerated points.
         for (Integer playerId = 1; playerId <= numPlayers; ++playerId)
         {
            if (!scoresByPlayer.containsKey(playerId))
               continue;

            Float[] rounds = scoresByPlayer.get(playerId);
            text += String.format("XXA %4d", playerId);

            // Each round takes five characters: blanks when unset, otherwise one decimal with a
            // dot, so 1.0 shows as "  1.0".
            for (int id = 0; id < rounds.length; ++id)
            {
               Float value = rounds[id];
               if (value == null)
                  text += String.format("%5s", "");
               else
               {
                  text += String.format(Locale.US, "%5.1f", value);
               }
            }

            text += TournamentText.lineSeparator;
         }

         return text;
      }

      private Map<Integer, Float[]> scoresByPlayer =
         new HashMap<Integer, Float[]>();
   }

   @Override
   public String toString()
   {
      String text = super.toString();

      RoundScores scores = null;
      // Rounds are read upward until the first one that is missing or has no acceleration; later
      // rounds are ignored even if they have one, and there are no XXA lines when round 1 has
      // none.
      for (int roundNumber = 1; roundNumber <= numRounds; ++roundNumber)
      {
         Round round = TournamentQueries.findRound(data, roundNumber);
         if (round == null)
            break;

         RoundResult result = round.getAcceleration();
         if (result == null)
            break;

         if (scores == null)
            scores = new RoundScores();

         scores.addRound(roundNumber, result);
      }

      if (scores != null)
         text += scores.render();

      // Prohibited pairings come from the tournament-wide record and from the round of the last
      // column.
      ColourRecord cRecord = data.getRounds();
      if (cRecord != null)
      {
         text += formatPairings(cRecord.getProhibitPairings());
         Round lastRound = TournamentQueries.findRound(data, numColumns);
         if (lastRound != null)
            text += formatPairings(lastRound.getProhibitPairings());
      }

      return text;
   }

   private String formatPairings(Constraints constr)
   {
      String text = "";

      if (constr != null)
      {
         for (ConstraintGroup group: constr.getPairing())
         {
            List<Integer> players = group.getIds();
            assert players != null && players.size() > 0;

            List<Integer> opponents = group.getNots();
            // A group without exclusions becomes one XXP line listing all its ids; otherwise each
            // id is paired with each excluded id except itself, so ids 3, 5 with exclusions 5, 8
            // give XXP 3 5, XXP 3 8 and XXP 5 8.
            if (opponents == null || opponents.size() <= 0)
            {
               text += "XXP";
               for (Integer player: players)
                  text += " " + player;

               text += TournamentText.lineSeparator;
               continue;
            }

            for (Integer player: players)
            {
               for (Integer opponent: opponents)
               {
                  if (!player.equals(opponent))
                     text +=
                        "XXP " + player + " " + opponent + 
                        TournamentText.lineSeparator;
               }
            }
         }
      }

      return text;
   }
}
