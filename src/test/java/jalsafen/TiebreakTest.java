package jalsafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tie-break criteria behind the rank column, and the --tbeval=, --upe= and --fic= tools. */
class TiebreakTest {

	@TempDir
	Path dir;

	/** The rank column of players 4, 5 and 9 (2.5 points each) when the .smw file is read with these tie-breaks. */
	private String ranks(String... tiebreaks) throws Exception {
		// A new folder per call keeps each tie-break list in its own config.properties.
		Path conf = Files.createTempDirectory(dir, "conf");
		String properties = "elo1.type=FIDE\n";
		for (int i = 0; i < tiebreaks.length; i++) {
			properties += "tiebreak." + (i + 1) + "=" + tiebreaks[i] + "\n";
		}
		Files.write(conf.resolve("config.properties"), properties.getBytes());
		Run.jalsafenWith(conf, dir, "ten.smw", "-s", "-u", "-o", "ranked.trfx");
		String trf = Run.read(dir.resolve("ranked.trfx"));
		String ranks = "";
		for (String line : trf.split("\n")) {
			// Only players 4, 5 and 9 are picked; the rank is in columns 85-89.
			if (line.matches("001 +[459] .*")) {
				ranks += line.substring(4, 8).trim() + ":" + line.substring(85, 89).trim() + " ";
			}
		}
		return ranks.trim();
	}

	@Test
	void theRankColumnFollowsTheConfiguredTieBreaks() throws Exception {
		Run.copy(dir, "ten.trf");
		// The ranks come from reading this .smw export with the configured tie-breaks.
		Run.jalsafen(dir, "ten.trf", "-u", "-e", "ten.smw");
		// Buchholz of the played games: 4 has 2+3+2+4 = 11, 9 has 4+3.5 = 7.5, 5 has 2+1.5+2 = 5.5.
		assertEquals("4:4 5:6 9:5", ranks("points", "buchholz", "id"));
		// Sonneborn-Berger: 4 beat 8 and 6 (2 each) and drew with 2 (4): 6; 5 beat 8 and drew with 6 and 10: 3.75; 9 beat nobody.
		assertEquals("4:4 5:5 9:6", ranks("points", "sonneborn_berger", "id"));
		// An unknown name is left out of the list.
		assertEquals("4:4 5:6 9:5", ranks("points", "no_such_tiebreak", "buchholz", "id"));
	}

	@Test
	void averageRatingOfOpponentsIsOverThePlayedGames() throws Exception {
		Run.copy(dir, "ten.trf");
		Run.jalsafen(dir, "ten.trf", "-u", "-e", "ten.smw");
		// Byes and forfeits left out: 9 met 2 and 3 (2553), 4 met 8, 1, 6 and 2 (2395), 5 met 6, 10 and 8 (2113).
		assertEquals("4:5 5:6 9:4", ranks("points", "average_rating_opponents", "id"));
	}

	@Test
	void aSingleTieBreakThatSeparatesEveryPlayerRanksThem() throws Exception {
		Run.copy(dir, "ten.trf");
		Run.jalsafen(dir, "ten.trf", "-u", "-e", "ten.smw");
		assertEquals("4:4 5:5 9:9", ranks("id"));
	}

	@Test
	void zermeloCountsEveryGameOfARepeatedPairing() throws Exception {
		Run.copy(dir, "ten.trf");
		// In round 5, 3 (white) draws with 2 again, after losing to 2 with the same colours in round 3; 4 - 1 is a draw.
		String trf = Run.read(dir.resolve("ten.trf"));
		trf = Run.setCell(Run.setCell(Run.setCell(Run.setCell(trf, 3, 5, "   2 w ="), 2, 5, "   3 b ="), 4, 5, "   1 w ="), 1, 5, "   4 b =");
		Files.write(dir.resolve("again.trf"), trf.getBytes());
		Run.jalsafen(dir, "--tbeval=in:again.trf;report:report.txt");
		String report = Run.read(dir.resolve("report.txt"));
		String ranks = "";
		for (String line : report.split("\n")) {
			String[] cols = line.trim().split(" +");
			// Only player rows have "sc=" as the third column; the ninth column holds the
			// bracketed rank compared below.
			if (cols.length > 8 && cols[2].startsWith("sc=") && cols[0].matches("[34]")) {
				ranks += cols[0] + ":" + cols[8] + " ";
			}
		}
		// With the loss counted, 3 (two wins, a draw and a loss played) falls behind 4 by Zermelo.
		assertEquals("3:[4] 4:[3]", ranks.trim(), report);
	}

	@Test
	void tieBreakEvaluationTool() throws Exception {
		Run.copy(dir, "ten.trf");
		String out = Run.jalsafen(dir, "--tbeval=in:ten.trf;report:report.txt");
		String report = Run.read(dir.resolve("report.txt"));
		assertTrue(report.contains("(players=10; rounds=5)") && report.contains("Global") && report.contains("BHCUT1"), out + report);
		// Player 2 leads with 4 points by every reference system.
		assertTrue(report.matches("(?s).*\n  2 \\[2604\\] sc=4\\.0 .*"), report);
	}

	@Test
	void unplayedGamesEvaluationTool() throws Exception {
		Run.copy(dir, "ten.trf");
		String out = Run.jalsafen(dir, "--upe=in:ten.trf;cut:2");
		assertTrue(out.startsWith("players = 10; rounds = 5"), out);
		for (String system : new String[] { "ABSELO", "MISPTS", "RANDOM" }) {
			// Each reference system gets its own header with the same four columns.
			assertTrue(out.contains(" ***     " + system + " ***         BH      BHC1      BHM1        SB"), out);
		}
		assertTrue(out.contains("IgnoreUG") && out.contains("FaceVal"), out);
	}

	@Test
	void pairingExceptionsTool() throws Exception {
		Run.copy(dir, "ten.trf");
		// A player with no exceptions gets a single message.
		assertEquals("No pairing exceptions for Test0006 Player0006", Run.jalsafen(dir, "--fic=trf:ten.trf;pid:6").trim());
		String trf = Run.swapRoundTwo(Run.read(dir.resolve("ten.trf")));
		Files.write(dir.resolve("edited.trf"), trf.getBytes());
		assertTrue(Run.jalsafen(dir, "--fic=trf:edited.trf;name:player0001")
				.startsWith("Pairing exception (PAIR) in round 2 for Test0001 Player0001"));
		// Without the trf parameter nothing is read and the tool says so.
		assertEquals("The 'trf' input parameter is missing", Run.jalsafen(dir, "--fic=pid:6").trim());
	}
}
