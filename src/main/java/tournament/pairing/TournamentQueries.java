/*
 * Looks up rounds, players and pairings in a tournament by linear scans, returning the first match
 * or null. The getOrCreate methods also create rounds on demand. The find methods only read the
 * model, while the getOrCreate methods attach new objects to it, which changes what later lookups
 * and serialisation see.
 */
package tournament.pairing;

import app.tournament.model.ColourRecord;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Player;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;

public final class TournamentQueries {

    /**
     * Returns null both when the tournament has no rounds container and when no round has the
     * requested number.
     */
    public static Round findRound(final TournamentData tournament, final int round) {
        final ColourRecord rounds = tournament.getRounds();
        if (rounds != null) {
            for (Round r: rounds.getRounds()) {
                if (r.getRoundNumber() == round) {
                    return r;
                }
            }
        }
        return null;
    }

    public static ColourRecord getOrCreateRounds(final TournamentData tournament) {
        ColourRecord rounds = tournament.getRounds();
        if (rounds == null) {
            rounds = new ColourRecord();
            tournament.setRounds(rounds);
        }
        return rounds;
    }

    /**
     * A new round is appended at the end of the list, so the list is not kept in round order.
     * Setting the number after the add still takes effect because the list holds the same object.
     */
    public static Round getOrCreateRound(final TournamentData tournament, final int round) {
        Round r = findRound(tournament, round);
        if (r == null) {
            final ColourRecord rounds = getOrCreateRounds(tournament);
            r = new Round();
            rounds.getRounds().add( r);
            r.setRoundNumber(round);
        }
        return r;
    }

    /**
     * Return data for player with specified id
     * @param id id to return data for
     * @return instance if found, null otherwise
     */
    public static Player findPlayerById(final TournamentData tournament, final int id) {
        for(Player player : tournament.getPlayers().getPlayers()) {
            if (player.getPairingID() == id) {
                return player;
            }
        }
        return null;
    }

    /**
     * Return data for a specific numbered player.
     * @param number player number
     * @return instance if found, null otherwise
     */
    public static Player findPlayerByNumber(final TournamentData tournament, final int number) {
        // Matches on ranking ID, whereas findPlayerById matches on pairing ID.
        for(Player player : tournament.getPlayers().getPlayers()) {
            if (player.getRankingID() == number) {
                return player;
            }
        }
        return null;
    }

    /**
     * Return specified pairing.
     * @param round round
     * @param board board
     * @return instance if found, null otherwise
     */
    public static PairingEntry findPairing(final TournamentData tournament, final int round, final int board) {
        // Null when the round is absent; otherwise the first entry with that board number.
        final Round r = findRound(tournament, round);
        return (r == null)? null: findRoundPairing(r, board);
    }

    public static PairingEntry findRoundPairing(final Round round, final int board) {
        final PairingList p = round.getPairings();
        if (p != null) {
            for (PairingEntry entry: p.getPairings()) {
                if (entry.getBoardNumber() == board) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Return pairing with a specific player.
     * @param round round
     * @param one one member of the pair
     * @param two the second member
     * @return instance if found, null otherwise
     */
    public static PairingEntry findPairingEither(final TournamentData tournament, final int round, final int one, final int two) {
        final Round r = findRound(tournament, round);
        return (r == null)? null: findRoundPairingEither(r, one, two);
    }

    public static PairingEntry findRoundPairingByPlayer(final Round round, final int player) {
        final PairingList p = round.getPairings();
        if (p == null) {
            return null;
        }
        for (PairingEntry pe: p.getPairings()) {
            Integer white = pe.getWhite();
            Integer black = pe.getBlack();
            // An entry with neither colour set stands for a player without a game. The first value
            // of getDnp() is used for both sides, or, when that list is empty, the DnpHadWhite and
            // DnpHadBlack values are used.
            if ((white == null) && (black == null)) {
                if (pe.getDnp().size() > 0) {
                    white = pe.getDnp().get(0);
                    black = white;
                } else {
                    white = pe.getDnpHadWhite();
                    black = pe.getDnpHadBlack();
                }
            }
            // Example: an entry with white 3 and black 7 matches player 7 on the black check; a
            // null side is skipped.
            if ((white != null) && (white.intValue() == player)) {
                return pe;
            }
            if ((black != null) && (black.intValue() == player)) {
                return pe;
            }
        }
        return null;
    }

    /**
     * Tries one first, so if one and two sit in different entries the entry of one is returned;
     * the result need not contain both players.
     */
    public static PairingEntry findRoundPairingEither(final Round round, final int one, final int two) {
        PairingEntry pe = findRoundPairingByPlayer(round, one);
        if (pe == null) {
            pe = findRoundPairingByPlayer(round, two);
        }
        return pe;
    }
}
