/*
 * Checks that the pairings stored in a tournament match what the pairing engine produces. For each
 * round checked, the inner RoundChecker saves the round's recorded pairs, bye and forfeit lists,
 * then clears them. It rewinds the header, re-pairs the round with RoundPairer and compares the
 * result pair by pair, printing a side-by-side table when they differ, and finally puts the
 * round's data back. The shared tournament object is changed during each check, so rounds are
 * handled one at a time and each re-pairing is followed by restoreRound.
 */
package jalsafen.checker;

import app.pairing.Pairing;
import app.pairing.PairingTable;
import app.pairing.RoundPairer;
import app.tournament.model.ConfigValues;
import app.tournament.model.PairingEntry;
import app.tournament.model.PairingList;
import app.tournament.model.Round;
import app.tournament.model.TournamentData;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.TournamentQueries;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public final class PairingChecker {
    private static Log log = null;

    private TournamentData tournament;
    private boolean invalid = false;
    private boolean verbose;
    /**
     * Output goes here only when verbose is false; a null stream passed to a constructor keeps
     * System.out.
     */
    private PrintStream output = System.out;

    private PairingChecker(TournamentData tournament) {
        this(null, tournament, false);
    }

    private PairingChecker(PrintStream output, TournamentData tournament) {
		this(output, tournament, false);
	}

    private PairingChecker(PrintStream output, TournamentData tournament, boolean verbose) {
		this.tournament = tournament;
		this.verbose = verbose;
		if (output != null) {
			this.output = output;
		}

        ConfigValues header = this.tournament.getHeader();
        int completedRounds = header.getCompletedRounds();
        int currentRound = header.getCurrentRound();
        // A current round ahead of the completed count is also checked, but only if it already
        // holds at least one pairing entry.
        if (currentRound != completedRounds) {
            Round round = TournamentQueries.findRound(tournament, currentRound);
            PairingList pairingList = round == null ? null : round.getPairings();
            if (pairingList != null && pairingList.getPairings().size() > 0) {
                completedRounds = currentRound;
            }
        }
        for (int i = 1; i <= completedRounds; i++) {
            print(header.getTournamentData().getName() + ": Round #" + i);
            RoundChecker rc = new RoundChecker(i);
            // The flag is or-ed, so one failing round marks the whole tournament invalid while the
            // remaining rounds are still checked.
            invalid |= rc.hasFailed();
        }
	}

	/**
	 * The verbose flag keeps its default of false here, so this single-round check always prints.
	 */
	private PairingChecker(PrintStream output, TournamentData tournament, int roundNumber) {
		if (output != null) {
			this.output = output;
		}
		this.tournament = tournament;
		print(tournament.getHeader().getTournamentData().getName() + ": Round #" + roundNumber);
		RoundChecker rc = new RoundChecker(roundNumber);
		invalid = rc.hasFailed();
    }

    private void print(String message) {
		// The flag works inverted: isValid(td) passes true and so runs without printing anything.
		if (!verbose) {
			output.println(message);
		}
	}


    public static void checkTournament(TournamentData td) {
		new PairingChecker(td);
	}

	public static void checkTournament(PrintStream output, TournamentData td) {
		new PairingChecker(output, td);
	}

	private static boolean isValid(TournamentData td, boolean verbose) {
		PairingChecker pc = new PairingChecker(null, td, verbose);
		return !pc.invalid;
	}

	public static boolean isValid(TournamentData td) {
		return isValid(td, true);
	}

	public static boolean isValid(TournamentData td, int roundNumber) {
		return isValid(null, td, roundNumber);
	}

	public static boolean isValid(PrintStream output, TournamentData td, int roundNumber) {
		PairingChecker pc = new PairingChecker(output, td, roundNumber);
		return !pc.invalid;
	}

	private class RoundChecker {
		private boolean failed = false;
		private Round round;
		private PairingList pairing;
		private List<Integer> forfeitWins = new ArrayList<>();
		private List<Integer> forfeitLosses = new ArrayList<>();
		/**
		 * Recorded pairing-allocated bye, saved so it can be compared with the checker's bye and
		 * restored afterwards.
		 */
		private Integer pab = null;
		// Encoded pairs of the tournament; negative values mark pairs given by the dnp list
		private List<Integer> expectedPairs = new ArrayList<>();

		boolean hasFailed() {
			return failed;
		}

		/**
		 * A missing round is reported but leaves failed false, so it does not make the tournament
		 * invalid.
		 */
		RoundChecker(int roundNumber) {
			round = TournamentQueries.findRound(tournament, roundNumber);
			if (round == null) {
				print("No pairings in round #" + roundNumber);
			} else {
				pairing = round.getPairings();

				try {
					collectPairs();
					Pairing checkerPairing = pairRoundAgain();
					verify(checkerPairing);
				} catch (Exception e) {
					failed = true;
					print("Failure in round " + round.getRoundNumber());
				} catch (AssertionError e) {
					failed = true;
					print("Assertion Failure in round " + round.getRoundNumber());
				}
				restoreRound();
			}
		}

		/**
		 * Saves the round's own data before pairRoundAgain clears it. Pairs taken from the dnp
		 * list are stored negated.
		 */
		private void collectPairs() {
			pab = round.getPab();
			forfeitWins.addAll(round.getFw());
			forfeitLosses.addAll(round.getFl());
			List<Integer> forfeitPlayers = new ArrayList<>(forfeitWins);
			forfeitPlayers.addAll(forfeitLosses);

			if (pairing != null) {
				for (PairingEntry pe : pairing.getPairings()) {
					int sign = 1;
					Integer a = pe.getWhite();
					Integer b;

					if (a != null) {
						b = pe.getBlack();
						assert b != null;
					} else {
						a = pe.getDnpHadWhite();
						if (a != null) {
							b = pe.getDnpHadBlack();
							assert b != null;
						} else {
							assert pe.getDnp().size() == 2;
							a = pe.getDnp().get(0);
							b = pe.getDnp().get(1);
							sign = -1;
						}
						// A pair taken from forfeit fields must consist of players listed as
						// forfeit winners or losers.
						assert forfeitPlayers.contains(a) && forfeitPlayers.contains(b);
					}

					// Example: white 12 against black 7 encodes to 12007, and a colorless dnp pair
					// of the same players is stored as -12007.
					int p = encodePair(a, b);
					expectedPairs.add(sign * p);
				}
			}
		}

		private Pairing pairRoundAgain() {
			int r = round.getRoundNumber();
			ConfigValues header = tournament.getHeader();
			int completedRounds = header.getCompletedRounds();
			// The header is rewound so the pairer sees round r as the next one to pair, with
			// rounds 1 to r-1 completed. The header is restored right after pairing, also when it throws.
			header.setCompletedRounds(r-1);
			int currentRound = header.getCurrentRound();
			header.setCurrentRound(r);

			// Clearing these is why collectPairs must run first, because its saved copies are the
			// only ones restoreRound can put back.
			round.setPairings(null);
			round.getFw().clear();
			round.getFl().clear();
			round.setPab(null);

			ScoreCalculator.reset();
			PairingTable.reset();

			// Now the round is ready to be re-computed as it was played
			Pairing checkerPairing;
			try {
				checkerPairing = RoundPairer.pair(tournament);
			} finally {
				header.setCompletedRounds(completedRounds);
				header.setCurrentRound(currentRound);
			}

			return checkerPairing;
		}

		// Packs two player numbers into one integer
		private int encodePair(int a, int b) {
			// decodePair recovers both numbers only while b is below 1000; for example, 12007
			// gives 12 and 7.
			return 1000 * a + b;
		}

		private Pairing.Pair decodePair(int k) {
			return new Pairing.Pair(k/1000, k%1000);
		}

		// Returns true if the pair was found, false if found with inverted colors, null if not found
		private Boolean matchPair(int white, int black) {
			Boolean rc = true;
			Integer p = encodePair(white, black);
			if (expectedPairs.contains(p)) {
				expectedPairs.remove(p);
			} else if (expectedPairs.contains(-p)) {
				// The value is boxed so that List.remove deletes by value rather than by index.
				expectedPairs.remove(new Integer(-p));
			} else {
				p = encodePair(black, white);
				if (expectedPairs.contains(p)) {
					print(white + " and " + black + " had inverted colors");
					rc = false;
					expectedPairs.remove(p);
				} else if (expectedPairs.contains(-p)) {
					expectedPairs.remove(new Integer(-p));
				} else {
					rc = null;
				}
			}
			return rc;
		}

		private void verify(Pairing checkerPairing) {
			List<Pairing.Pair> checkerPairs = checkerPairing.getPairs();
			List<Integer> errors = new ArrayList<>();
			int missing = checkerPairs.size();
			if (missing == 0) {
				// When the checker produces no pairs at all, the round fails only if the
				// tournament recorded any.
				failed = expectedPairs != null && expectedPairs.size() > 0;
			} else {
				// Recorded pairs less checker pairs: what the checker left out
				missing = expectedPairs.size();
				for (Pairing.Pair pair : checkerPairs) {
					missing--;
					int white = pair.getPlayer();
					int black = pair.getOpponent();
					Boolean rc = matchPair(white, black);
					if (rc != null) {
						failed |= !rc;
					} else {
						// Checker pairs with no recorded counterpart are kept encoded for the left
						// column of the table.
						errors.add(encodePair(white, black));
						failed = true;
					}
				}
				if (missing > 0) {
					print("Not all pairs have been covered (missing: " + missing + ")");
					failed = true;
				}
			}

			List<Integer> pabs = checkerPairing.getByes();
			Integer p = pabs.size() == 0 ? null : pabs.get(0);
			// The bye check fails on more than one checker bye, or when the single checker bye and
			// the recorded one differ. If both are null, it passes.
			boolean pabFailed = (pabs.size() > 1) ||
				(p != null ? !p.equals(pab) : (pab != null));
			if (failed || pabFailed) {
				print("  Checker pairings        Tournament pairings ");
				// Pad the shorter list with zeros so both can be printed side by side
				int gap = expectedPairs.size() - errors.size();
				// The loop runs abs(gap) times. For example, 3 unmatched recorded pairs and 1
				// extra checker pair give gap 2, so errors gets two zeros that print as 0 - 0.
				for (int i=0; i*i<gap*gap; i++) {
					if (gap < 0) {
						expectedPairs.add(0);
					} else {
						errors.add(0);
					}
				}

				for (int i=0; i<expectedPairs.size(); i++) {
					Pairing.Pair pair1 = decodePair(errors.get(i));
					// The absolute value drops the dnp marker before decoding.
					Pairing.Pair pair2 = decodePair(Math.abs(expectedPairs.get(i)));
					print(String.format("    %3d - %3d                %3d - %3d",
							pair1.getPlayer(), pair1.getOpponent(), pair2.getPlayer(), pair2.getOpponent()));
				}
				if (pabFailed) {
					String spec = "    PAB:  %3d                PAB:  %3d";
					print(String.format(spec, p, pab));
					if (pabs.size() > 1) {
						print("Too many PABs were produced!!");
						for (int i=1; i < pabs.size(); i++) {
							print(String.format(spec, pabs.get(i), 0));
						}
					}
				}
				print("");
			}
		}

		private void restoreRound() {
			// This runs after every check, including failed ones, and puts the saved lists and bye
			// back into the round.
			round.setPairings(pairing);
			round.setPab(pab);
			round.getFw().addAll(forfeitWins);
			round.getFl().addAll(forfeitLosses);

			// The two static resets are repeated now that the round holds its original data again.
			ScoreCalculator.reset();
			PairingTable.reset();
		}
	}

}
