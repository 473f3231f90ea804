/*
 * Pairs the next round of TRF files from the command line and checks what is printed and the .trfx
 * and list exports it writes. assertRoundPaired reads the written file through Run.cells and
 * Run.opponent and checks the paired round for any legal result. Because of that, most tests don't
 * pin the exact boards; colour-preference and float tests do, since the rules fix one pairing
 * there. The rest covers files with no round played, a finished tournament, an unpairable round, a
 * missing player line and a malformed one.
 */
package jalsafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pairing the next round from the command line, and its exports. */
class PairingTest {

	/**
	 * A new empty folder for each test, so the same export names can be reused across tests.
	 */
	@TempDir
	Path dir;

	/** Every player is paired once in the round, one bye at most, and nobody meets a former opponent. */
	private static void assertRoundPaired(String trf, int round) {
		Map<Integer, List<String>> cells = Run.cells(trf);
		Set<Integer> seen = new HashSet<>();
		int byes = 0;
		for (Map.Entry<Integer, List<String>> player : cells.entrySet()) {
			// A null opponent means the player has no cell for that round, which fails here.
			Integer opponent = Run.opponent(player.getValue(), round);
			assertNotNull(opponent, "player " + player.getKey() + " is not in round " + round);
			// Opponent 0 is a bye; only cells holding " U" count toward the one-bye limit, so any
			// number of other zero-opponent cells pass.
			if (opponent == 0) {
				byes += player.getValue().get(round - 1).contains(" U") ? 1 : 0;
				continue;
			}
			// The pairing must be mutual: the opponent's cell for the same round names this player
			// back.
			assertEquals(player.getKey(), Run.opponent(cells.get(opponent), round));
			for (int r = 1; r < round; r++) {
				String cell = player.getValue().get(r - 1);
				// Earlier cells holding "+" or "-" are forfeits and don't count as meetings, so a
				// rematch after a forfeit passes.
				boolean played = !(cell.contains("+") || cell.contains("-"));
				assertFalse(played && opponent.equals(Run.opponent(player.getValue(), r)),
						player.getKey() + " meets " + opponent + " again");
			}
			assertTrue(seen.add(player.getKey()));
		}
		assertTrue(byes <= 1);
	}

	@Test
	void pairsTheNextRoundAndWritesTheExports() throws Exception {
		Run.copy(dir, "sample.trf");
		// The first line printed for the boards is expected to be "2".
		String boards = Run.jalsafen(dir, "sample.trf", "-p", "-o", "next.trfx", "-l", "list.txt");
		assertTrue(boards.startsWith("2\n"), boards);
		String next = Run.read(dir.resolve("next.trfx"));
		assertRoundPaired(next, 2);
		String list = Run.read(dir.resolve("list.txt"));
		// The list export begins with a byte order mark, U+FEFF.
		assertTrue(list.startsWith("\uFEFF"));
		// Each row is the player number, a tab, then the points, e.g. " 2\t0.5".
		for (String row : new String[] { " 1\t1.0", " 2\t0.5", " 3\t0.0", " 4\t0.5" }) {
			assertTrue(list.contains(row), list);
		}
		// The written file reads back: the checker finds its round 2 to be the one the rules give.
		String check = Run.jalsafen(dir, "next.trfx", "-c", "0");
		assertTrue(check.contains("Round #2"), check);
		assertFalse(check.contains("Checker pairings"), check);
	}

	@Test
	void pairsElevenPlayersWithByesAndForfeits() throws Exception {
		Run.copy(dir, "eleven.trf");
		// Without -p the round is still paired and written, here round 4 of eleven players.
		Run.jalsafen(dir, "eleven.trf", "-o", "next.trfx");
		assertRoundPaired(Run.read(dir.resolve("next.trfx")), 4);
	}

	@Test
	void pairsRoundOneOfAFileWithNoRoundPlayed() throws Exception {
		Run.copy(dir, "round0.trf");
		Run.jalsafen(dir, "round0.trf", "-o", "next.trfx");
		assertRoundPaired(Run.read(dir.resolve("next.trfx")), 1);
	}

	@Test
	void defaultExportsAreNamedAfterTheInput() throws Exception {
		Run.copy(dir, "sample.trf");
		// -n names both exports after the input file: sample.trfx and sample.list.
		String boards = Run.jalsafen(dir, "sample.trf", "-n");
		assertTrue(boards.startsWith("2\n"), boards);
		assertRoundPaired(Run.read(dir.resolve("sample.trfx")), 2);
		assertTrue(Files.exists(dir.resolve("sample.list")));
	}

	@Test
	void aFinishedTournamentHasNothingToPair() throws Exception {
		Run.copy(dir, "sample.trf");
		Files.write(dir.resolve("done.trf"), Run.read(dir.resolve("sample.trf")).replace("XXR 3", "XXR 1").getBytes());
		// Nothing is printed and no list is written when every round is already played.
		assertEquals("", Run.jalsafen(dir, "done.trf", "-n"));
		assertFalse(Files.exists(dir.resolve("done.list")));
	}

	@Test
	void aRoundThatCannotBePairedIsReportedAndNotStored() throws Exception {
		// The only two players met in round 1, so round 2 has no legal pairing.
		Files.write(dir.resolve("two.trf"), String.join("\n",
				"012 Two Open",
				"001    1 m    Alpha, Ann                        2100 ITA    12345678 1990/01/01  1.0    1     2 w 1",
				"001    2 m    Beta, Bob                         2000 ITA    22345678 1991/02/02  0.0    2     1 b 0",
				"XXR 2", "").getBytes());
		// The error is printed, and next.trfx must not be created.
		String out = Run.jalsafen(dir, "two.trf", "-o", "next.trfx");
		assertTrue(out.contains("Error in processing"), out);
		assertFalse(Files.exists(dir.resolve("next.trfx")));
	}

	@Test
	void thePairingThatMeetsEveryColourPreferenceIsChosen() throws Exception {
		// 1 and 3 prefer white, 2 and 4 black: the first pairing in order, 1-3 and 2-4, is not the one.
		Run.copy(dir, "colours.trf");
		String boards = Run.jalsafen(dir, "colours.trf", "-p");
		// "1 4" and "3 2" must each appear as a whole line of the printed boards.
		assertTrue(boards.contains("\n1 4\n") && boards.contains("\n3 2\n"), boards);
	}

	@Test
	void theOpponentOfAFloaterIsNotOneWhoUpfloatedLastRound() throws Exception {
		// 1 and 7 come down to the 4.0 group; 4 upfloated in round 6 and 30 did not, and either
		// way two colour preferences fail.
		Run.copy(dir, "pit-r7.trf");
		String boards = Run.jalsafen(dir, "pit-r7.trf", "-p");
		assertTrue(boards.contains("\n7 30\n") && boards.contains("\n5 4\n"), boards);
	}

	@Test
	void aPlayerNumberWithoutItsLineIsAPlaceholder() throws Exception {
		// Player 3 has no line: the file still reads, and the placeholder has no game in round 1.
		Run.copy(dir, "sample.trf");
		// Player 3's line is removed and round 1 is rewritten as 1 beating 2, with 4 given the "
		// U" bye; the points fields are then changed to match.
		String trf = Run.read(dir.resolve("sample.trf")).replaceAll("001    3 .*\n", "");
		trf = Run.setCell(Run.setCell(Run.setCell(trf, 1, 1, "   2 w 1"), 2, 1, "   1 b 0"), 4, 1, "0000 - U");
		Files.write(dir.resolve("gap.trf"), trf.replace("  0.5    2 ", "  0.0    2 ").replace("  0.5    3 ", "  1.0    3 ").getBytes());
		Run.jalsafen(dir, "gap.trf", "-u", "-o", "gap.trfx");
		Map<Integer, List<String>> cells = Run.cells(Run.read(dir.resolve("gap.trfx")));
		// The missing number comes back as a line of its own, but with no round-1 cell, so
		// opponent returns null.
		assertEquals(Set.of(1, 2, 3, 4), cells.keySet());
		assertNull(Run.opponent(cells.get(3), 1));
	}

	@Test
	void aMalformedPlayerLineIsAFormatError() throws Exception {
		Run.copy(dir, "sample.trf");
		// A comma in place of the decimal point makes the points field unreadable, and the run
		// prints the format error.
		Files.write(dir.resolve("bad.trf"), Run.read(dir.resolve("sample.trf")).replace("  0.5    2 ", "  0,5    2 ").getBytes());
		String out = Run.jalsafen(dir, "bad.trf", "-p");
		assertTrue(out.contains("Error in processing (app.report.io.TrfFormatException: Unexpected format of player line"), out);
	}
}
