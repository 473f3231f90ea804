/*
 * Reads tournaments in the Vega (-v), .smw (-s), crosstable (-m) and Diena (-d) formats, writes
 * them as TRF and checks the result. standings reduces each 001 line to fixed columns so a TRF
 * written directly and one read back from an export compare as plain string lists. Some tests edit
 * a resource first, by string replacement, to make a bye or a blank board digit.
 */
package jalsafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The -v, -s, -m and -d readers, and the .smw and Diena exports that -s and -d read back. */
class ReadersTest {

	/**
	 * A new empty folder for each test.
	 */
	@TempDir
	Path dir;

	/** Player number, name, rating, points and each round's opponent and result, of a TRF text. */
	private static List<String> standings(String trf) {
		List<String> rows = new ArrayList<>();
		for (String line : trf.split("\n")) {
			if (line.startsWith("001")) {
				// Columns 4-8 hold the player number, 14-52 the name and rating, and 80-84 the
				// points, giving e.g. "   1Alpha Ann ... 2100 2.0".
				String row = line.substring(4, 8) + line.substring(14, 52) + line.substring(80, 84);
				// Each round cell starts at column 91 and is 10 wide; this keeps its 4-character
				// opponent and the result at offset 7, so "   3 w 1" gives "   31". The bound
				// skips a last cell cut short before its result.
				for (int at = 91; at + 8 <= line.length(); at += 10) {
					row += "|" + line.substring(at, at + 4) + line.charAt(at + 7);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	void readsEachFormatAndPairsItsNextRound() throws Exception {
		Run.copy(dir, "sample-v.txt", "sample.smw", "SAMPLE.AB", "SAMPLE.ABEL", "SAMPLE.ABFI");
		// Each entry pairs an option with its input file; the output is named after the option
		// letter, e.g. "v.trfx".
		for (String[] input : new String[][] { { "-v", "sample-v.txt" }, { "-s", "sample.smw" }, { "-d", "SAMPLE.AB" } }) {
			String out = input[0].substring(1) + ".trfx";
			Run.jalsafen(dir, input[1], input[0], "-o", out);
			String trf = Run.read(dir.resolve(out));
			assertTrue(trf.contains("012 Sample Open"), trf);
			for (List<String> row : Run.cells(trf).values()) {
				// Each player has exactly two cells, round 1 read in and round 2 just paired, and
				// the new one must name a real opponent.
				assertEquals(2, row.size(), trf);
				assertTrue(Run.opponent(row, 2) > 0, trf);
			}
		}
	}

	@Test
	void readsACrosstable() throws Exception {
		Run.copy(dir, "sample-cr.txt");
		Run.jalsafen(dir, "sample-cr.txt", "-m", "-u", "-o", "m.trfx");
		assertEquals(List.of("   1Alpha Ann                         2100 2.0|   31|   21",
				"   2Beta Bob                          2000 1.0|   41|   10",
				"   3Gamma Cid                         1900 1.0|   10|   41",
				"   4Delta Dan                         1800 0.0|   20|   30"), standings(Run.read(dir.resolve("m.trfx"))));
	}

	@Test
	void smwAndDienaExportsReadBack() throws Exception {
		Run.copy(dir, "ten.trf");
		// One run writes the TRF and three exports, each -e choosing its format from the file
		// name; the lower-case "low.d" also leaves low.del beside it.
		Run.jalsafen(dir, "ten.trf", "-u", "-o", "ten.trfx", "-e", "ten.smw", "-e", "TEN.D", "-e", "low.d");
		List<String> expected = standings(Run.read(dir.resolve("ten.trfx")));
		// Reading each export back must give the same standings as the directly written TRF.
		Run.jalsafen(dir, "ten.smw", "-s", "-u", "-o", "smw.trfx");
		assertEquals(expected, standings(Run.read(dir.resolve("smw.trfx"))));
		Run.jalsafen(dir, "TEN.D", "-d", "-u", "-o", "diena.trfx");
		assertEquals(expected, standings(Run.read(dir.resolve("diena.trfx"))));
		assertTrue(Files.exists(dir.resolve("low.del")));
		Run.jalsafen(dir, "low.d", "-d", "-u", "-o", "low.trfx");
		assertEquals(expected, standings(Run.read(dir.resolve("low.trfx"))));
	}

	@Test
	void aVegaByeInTheFirstRoundCountsForTheByeScore() throws Exception {
		// 5 has the only bye, a half-point one, in round 1: the pairing-allocated bye is worth half a point.
		Run.copy(dir, "sample-v.txt");
		String vega = Run.read(dir.resolve("sample-v.txt")).replace("\n4\n", "\n5\n")
				.replace("1800\n", "1800\nEcho Eve;f;-;1994/05/05;ITA;52345678;1700\n")
				.replace("4 5\n-\n2\n", "4 5\n5 2\n-\n3\n") + "50000\n";
		Files.write(dir.resolve("bye.txt"), vega.getBytes());
		Run.jalsafen(dir, "bye.txt", "-v", "-u", "-o", "bye.trfx");
		List<String> row = Run.cells(Run.read(dir.resolve("bye.trfx"))).get(5);
		// Player 5's round-1 cell must come out as the " U" bye form, opponent 0000 with no
		// colour.
		assertEquals("0000 - U", row.get(0).trim(), row.toString());
	}

	@Test
	void smwBoardsBelowTenMayHaveABlankTensDigit() throws Exception {
		Run.copy(dir, "sample.smw");
		// The pattern blanks the leading zero of a board number before 1 or 2 and W or B, e.g. "
		// 01W" becomes "  1W"; the written .smw must show the zero again.
		Files.write(dir.resolve("blank.smw"), Run.read(dir.resolve("sample.smw")).replaceAll(" 0([12][WB])", "  $1").getBytes());
		Run.jalsafen(dir, "blank.smw", "-s", "-u", "-e", "out.smw");
		String smw = Run.read(dir.resolve("out.smw"));
		assertTrue(smw.contains(" 01W1#3 ") && smw.contains(" 02W"), smw);
	}

	@Test
	void dienaExportPairsTheUnpairedPlayersAsTheirCellsDo() throws Exception {
		// Round 1: 3 has the pairing-allocated bye and 5 a half-point bye; each gets a dummy opponent.
		Files.write(dir.resolve("byes.trf"), String.join("\n", "012 Bye Open",
				"001    1      Alpha, Ann                        2100                             1.0    1     2 w 1",
				"001    2      Beta, Bob                         2000                             0.0    2     1 b 0",
				"001    3      Gamma, Cid                        1900                             1.0    3  0000 - U",
				"001    4      Delta, Dan                        1800                             0.5    4     6 w =",
				"001    5      Echo, Eve                         1700                             0.5    5  0000 - H",
				"001    6      Fox, Fay                          1600                             0.5    6     4 b =",
				"XXR 3", "").getBytes());
		Run.jalsafen(dir, "byes.trf", "-u", "-e", "A.D", "-e", "B.D");
		String diena = Run.read(dir.resolve("A.D"));
		// A second Diena file of the same run is the same, with no more dummies.
		assertEquals(diena, Run.read(dir.resolve("B.D")));
		String[] lines = diena.split("\r?\n");
		// The fourth comma field of the first line is the player count: 6 players and 2 dummies
		// for the byes make 8.
		int players = Integer.parseInt(lines[0].split(",")[3]);
		assertEquals(8, players, diena);
		for (int at = 1; at < players; at += 2) {
			String cell = lines[players + Integer.parseInt(lines[at])].substring(31, 34);
			assertEquals(Integer.parseInt(lines[at + 1]), Integer.parseInt(cell), diena);
		}
	}
}
