/*
 * Builds a per-round table of accelerated points from the tournament's rounds and answers lookups
 * by player and round. load must run before getPoints, which reads the map that load creates; each
 * load replaces the previous table.
 */
package tournament.pairing;

import app.tournament.model.ColourRecord;
import app.tournament.model.AcceleratedPoints;
import app.tournament.model.Round;
import app.tournament.model.RoundResult;
import app.tournament.model.TournamentData;

import java.util.HashMap;
import java.util.Map;

/**
 * Return points scored accelerated rounds
 */
public class ScoreSource {

    private static Map<Integer, float[]> pointsByPlayer;

    public static void load(final TournamentData tournament) {
        pointsByPlayer = new HashMap();
        final int players = tournament.getHeader().getPlayersNumber();
        // Attaches an empty rounds container to the tournament if it has none.
        final ColourRecord rounds = TournamentQueries.getOrCreateRounds(tournament);
        for (Round round: rounds.getRounds()) {
            final RoundResult acceleration = round.getAcceleration();
            if (acceleration == null) {
                continue;
            }
            // Sized by the header's PlayersNumber and indexed by player minus one; players not
            // listed in the acceleration keep 0.
            final float[] points = new float[players];
            pointsByPlayer.put(round.getRoundNumber(), points);
            for (AcceleratedPoints entry: acceleration.getAccelerated()) {
                points[entry.getPlayer() - 1] = entry.getPoints();
            }
        }
    }

    /**
     * A round with no acceleration gives 0 for every player.
     */
    public static float getPoints(final int id, final Integer rnd) {
        return pointsByPlayer.containsKey(rnd)?
                pointsByPlayer.get(rnd)[id-1]: 0;
    }
}
