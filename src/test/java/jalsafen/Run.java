package jalsafen;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Runs the program as its users do: a JVM of its own, started in a given folder. */
final class Run {

	/** Runs JalsaFen in dir and returns what it printed. */
	static String jalsafen(Path dir, String... args) throws Exception {
		return jalsafenWith(null, dir, args);
	}

	/** The same, with a folder put ahead of the classpath (for its config.properties). */
	static String jalsafenWith(Path confDir, Path dir, String... args) throws Exception {
		// The child uses the tests' classpath, so it runs the built classes.
		String classpath = System.getProperty("java.class.path");
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				confDir == null ? classpath : confDir + File.pathSeparator + classpath,
				"jalsafen.pairings2017.JalsaFen"));
		command.addAll(Arrays.asList(args));
		// Errors are merged into the output because tests look for error messages in it.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read to the end before waiting, so a full pipe cannot stall the child.
		String out = new String(process.getInputStream().readAllBytes(), UTF_8);
		process.waitFor();
		return out;
	}

	/** Copies test resources into dir. */
	static void copy(Path dir, String... names) throws Exception {
		for (String name : names) {
			try (InputStream in = Run.class.getResourceAsStream("/" + name)) {
				// A missing resource gives a null stream, and the copy then fails.
				Files.copy(in, dir.resolve(name));
			}
		}
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), UTF_8);
	}

	/** The round cells of each 001 line of a TRF text, by player id. */
	static Map<Integer, List<String>> cells(String trf) {
		Map<Integer, List<String>> cells = new TreeMap<>();
		// Line ends may be \r\n or \n.
		for (String line : trf.split("\r?\n")) {
			if (line.startsWith("001")) {
				List<String> row = new ArrayList<>();
				// Cells are 10 wide from column 91; the last one may be shorter.
				for (int at = 91; at < line.length(); at += 10) {
					row.add(line.substring(at, Math.min(at + 10, line.length())));
				}
				cells.put(Integer.valueOf(line.substring(4, 8).trim()), row);
			}
		}
		return cells;
	}

	/** Replaces the start of a player's cell in a round, as a hand edit would. */
	static String setCell(String trf, int player, int round, String cell) {
		// Round r's cell starts 91 + 10 * (r - 1) past the line start; round 1 is column 91.
		int at = trf.indexOf(String.format("001 %4d", player)) + 81 + 10 * round;
		// The cell is overwritten in place, so the line length stays the same.
		return trf.substring(0, at) + cell + trf.substring(at + cell.length());
	}

	/** Round 2 of ten.trf had 10-1 and 9-2, both won by black; this edit makes them 10-2 and 9-1. */
	static String swapRoundTwo(String trf) {
		return setCell(setCell(setCell(setCell(trf, 1, 2, "   9 b 1"), 2, 2, "  10 b 1"), 9, 2, "   1 w 0"), 10, 2, "   2 w 0");
	}

	/** The opponent of a cell, 0 for a bye, null for no cell. */
	static Integer opponent(List<String> row, int round) {
		// A "0000" cell parses to 0, the bye.
		return row.size() < round || row.get(round - 1).trim().isEmpty() ? null
				: Integer.valueOf(row.get(round - 1).substring(0, 4).trim());
	}
}
