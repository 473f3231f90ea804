/*
 * Generates random tournaments with -g, from a seed or from a properties file, and runs the --pit=
 * stress tool, each as a separate process in a temporary folder. Generated files are compared
 * through generated(), which removes the line that changes with every run. Pit results are checked
 * only by the text each run prints.
 */
package jalsafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Random tournaments (-g) and the stress tool (--pit=). */
class GeneratorTest {

	@TempDir
	Path dir;

	/** The generated file without its 042 line, which holds the time of generation. */
	private String generated(String file) throws Exception {
		// The pattern drops each line starting with "042 " along with its newline; without this,
		// two runs with the same seed would never compare equal.
		return Run.read(dir.resolve(file)).replaceAll("042 .*\n", "");
	}

	@Test
	void generatesFromASeedOrAPropertiesFile() throws Exception {
		Run.jalsafen(dir, "-g", "12345", "-o", "a.trfx");
		Run.jalsafen(dir, "-g", "12345", "-o", "b.trfx");
		Run.jalsafen(dir, "-g", "54321", "-o", "c.trfx");
		// The same seed must give the same file and a different seed a different one.
		assertEquals(generated("a.trfx"), generated("b.trfx"));
		assertNotEquals(generated("a.trfx"), generated("c.trfx"));
		String check = Run.jalsafen(dir, "a.trfx", "-c", "0");
		assertTrue(check.contains("Round #1"), check);
		assertFalse(check.contains("Checker pairings"), check);

		Files.write(dir.resolve("gen.properties"), "PlayersNumber=9\nRoundsNumber=4\n".getBytes());
		Run.jalsafen(dir, "-g", "gen.properties", "-o", "nine.trfx");
		String nine = Run.read(dir.resolve("nine.trfx"));
		assertEquals(9, Run.cells(nine).size());
		for (java.util.List<String> row : Run.cells(nine).values()) {
			// Each of the 9 rows must hold exactly 4 non-blank cells, one for each round that
			// RoundsNumber asks for.
			assertEquals(4, row.stream().filter(cell -> !cell.trim().isEmpty()).count());
		}
	}

	@Test
	void anExportNamedAfterTheInputTakesTheTournamentName() throws Exception {
		Files.write(dir.resolve("gen.properties"), "PlayersNumber=6\nRoundsNumber=2\n".getBytes());
		// With -n and no output name, the export is named after the generated tournament,
		// "AutoTest" followed by digits.
		Run.jalsafen(dir, "-g", "gen.properties", "-n");
		try (java.util.stream.Stream<Path> files = Files.list(dir)) {
			assertTrue(files.anyMatch(file -> file.getFileName().toString().matches("AutoTest \\d+\\.trf")));
		}
	}

	@Test
	void pitRunsWithAndWithoutGeneratorSettings() throws Exception {
		// Pit options are key:value pairs split by ";", and cfg entries are split by "," with "/"
		// between a property and its value. Three pits print three matching headers; the split
		// then gives 4 pieces, so length minus one is 3.
		String withCfg = Run.jalsafen(dir, "--pit=pits:3;seed:42;cfg:PlayersNumber/15,RoundsNumber/5;pitdir:" + dir);
		assertEquals(3, withCfg.split("players= 15 rounds= 5").length - 1, withCfg);
		assertTrue(withCfg.contains("No failure reported") || withCfg.contains("had problems"), withCfg);
		String defaults = Run.jalsafen(dir, "--pit=pits:1;seed:3;pitdir:" + dir);
		assertTrue(defaults.contains("     1: players=") && defaults.contains("Task started at"), defaults);
	}

	/**
	 * The timeout runs in its own thread, so a tool that loops instead of ending fails the test
	 * rather than hanging the build.
	 */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void pitEndsWhenGenerationAlwaysFails() throws Exception {
		// A cfg entry without its value fails every generation
		String out = Run.jalsafen(dir, "--pit=pits:2;cfg:PlayersNumber;pitdir:" + dir);
		assertTrue(out.contains("Task started at") && out.contains("had problems") && out.contains("FAIL_1"), out);
	}
}
