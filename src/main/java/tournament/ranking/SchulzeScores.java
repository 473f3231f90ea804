package tournament.ranking;

import tournament.pairing.ScoreCalculator;
import app.tournament.model.Outcome;

import org.apache.commons.logging.Log;

/**
 * Custom scores based on Schulze order.
 *
 * The method requires to compute a full grid, which is initialised with values (if a game has been played). All links are computed to later sort players among themselves.
 *
 * Each player is then compared with every other player: the shorter link wins, a link containing a win beats one without. A favoured comparison is worth 2 points, an even one 1
 * point, and a comparison without usable links counts as even.
 */
public class SchulzeScores extends TiebreakCriterion {
    private static Log log = null;
    private int[] scores = null;

    @Override
    protected Float computeScore(int player) {
        // The grid is built once and kept; later calls reuse it even if games change.
        if (scores == null) {
            int max = ScoreCalculator.getPlayerCount();
            int rounds = getRoundCount();

            // Indexed from zero, so player p sits at row p - 1; a null cell means no known path.
            Link[][] kernel = new Link[max][max];
            for (int x = 0; x < max; x++)
                for (int iRound = 1; iRound <= rounds; iRound++) {
                    ScoreCalculator.GameSlot slot = ScoreCalculator.getGame(x + 1, iRound);
                    if (!slot.isPending()) {
                        int y = slot.getOpponent() - 1;
                        Outcome outcome = slot.getOutcome();
                        if (outcome.equals(Outcome.WIN) || outcome.equals(Outcome.QUICKWIN))
                            kernel[x][y] = new Link(1, true);
                        else if (outcome.equals(Outcome.DRAW) || outcome.equals(Outcome.QUICKDRAW))
                            kernel[x][y] = new Link(1, false);
                    }
                }

            // Floyd-Warshall order: the indirect player must be the outer loop so every shorter
            // path is found before it is used.
            for (int i = 0; i < max; i++)// i = indirect
                for (int x = 0; x < max; x++)
                    if (x != i)
                        for (int y = 0; y < max; y++)
                            if (y != x && y != i) {
                                Link xi = kernel[x][i];
                                Link iy = kernel[i][y];
                                if (xi != null && iy != null) {
                                    // Weights add along the path, e.g. a direct link of 1 plus
                                    // another of 1 gives 2.
                                    int indirect = xi.weight + iy.weight;
                                    // A longer path never replaces a shorter one; equal lengths
                                    // keep the first link found.
                                    if (kernel[x][y] == null || kernel[x][y].weight > indirect)
                                        kernel[x][y] = new Link(indirect, xi.wins || iy.wins);
                                }
                            }

            scores = new int[max];
            for (int x = 0; x < max; x++) {
                int n = 0;
                for (int y = 0; y < max; y++) {
                    if (y == x)
                        continue;
                    Link xy = kernel[x][y];
                    Link yx = kernel[y][x];
                    // Links both ways: the shorter one is favoured; at equal length only a
                    // one-sided win decides.
                    if (xy != null && yx != null) {
                        if (xy.weight == yx.weight)
                            n += (xy.wins == yx.wins) ? 1 : (xy.wins ? 2 : 0);
                        else if (xy.weight < yx.weight)
                            n += xy.wins ? 2 : 1;
                        else
                        {
                            assert (xy.weight > yx.weight);
                            n += yx.wins ? 0 : 1; // 1 pt for a draw with one-loss
                        }
                    } else if (xy != null && xy.weight <= 4) {
                        n += xy.wins ? 2 : 1;
                    } else if (yx != null && yx.weight <= 4) {
                        n += yx.wins ? 0 : 1;
                    } else {
                        n += 1;
                    }
                }
                scores[x] = n;
            }
        }

        // Player numbers are 1-based here while the grid is 0-based.
        return (float) scores[player - 1];
    }

    private static class Link {
        private int weight;
        private boolean wins;

        Link(int weight, boolean wins) {
            this.weight = weight;
            this.wins = wins;
        }
    }
}
