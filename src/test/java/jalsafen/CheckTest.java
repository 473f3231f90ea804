/*
 * Runs the checker (-c) and JalsaFenApi.exec on TRF copies in a temporary folder and compares what
 * each prints. Run.jalsafen starts the program in a JVM of its own and returns its combined
 * output, so every assertion is on text. An untouched file must pass the check, while a copy with
 * round 2 rewritten by Run.swapRoundTwo must show the checker's own pairings. The API codes are
 * held to the output of the matching command-line options on the same file.
 */
package jalsafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalsafen.api.JalsaFenApi;

/** Checking the pairings of played rounds (-c), and the API. */
class CheckTest {

	/**
	 * JUnit gives each test a new empty folder, so files one test copies or writes never reach
	 * another.
	 */
	@TempDir
	Path dir;

	@Test
	void checksPlayedRoundsAndFindsAnEditedOne() throws Exception {
		Run.copy(dir, "ten.trf");
		// With round 0 every played round is checked; the test expects the "Checker pairings"
		// block only for the edited file below.
		String all = Run.jalsafen(dir, "ten.trf", "-c", "0");
		assertTrue(all.contains("Round #5"), all);
		assertFalse(all.contains("Checker pairings"), all);
		// The single-line message is compared after trim, which drops the trailing newline.
		assertEquals("Cannot check unplayed/unknown round 99", Run.jalsafen(dir, "ten.trf", "-c", "99").trim());

		// The edit turns 10-1 and 9-2 into 10-2 and 9-1, so a check of round 2 alone must report
		// both the round and a differing pairing.
		String trf = Run.swapRoundTwo(Run.read(dir.resolve("ten.trf")));
		Files.write(dir.resolve("edited.trf"), trf.getBytes());
		String round2 = Run.jalsafen(dir, "edited.trf", "-c", "2");
		assertTrue(round2.contains("Round #2") && round2.contains("Checker pairings"), round2);
	}

	@Test
	void apiRunsEachOperation() throws Exception {
		Run.copy(dir, "sample.trf", "eleven.trf");
		String sample = Run.read(dir.resolve("sample.trf"));
		// Code 1000 takes the TRF text itself and must return exactly what "-p" prints for the
		// same file.
		assertEquals(Run.jalsafen(dir, "sample.trf", "-p"), JalsaFenApi.exec(1000, sample));
		for (int code : new int[] { 1100, 1110 }) {
			String list = JalsaFenApi.exec(code, sample);
			assertTrue(list.contains(" 1\t1.0") && list.contains(" 3\t0.0"), list);
		}
		assertTrue(JalsaFenApi.exec(1200, sample).contains("Round #1"));
		assertTrue(JalsaFenApi.exec(1210, sample, Integer.valueOf(1)).contains("Round #1"));

		Properties generator = new Properties();
		generator.setProperty("PlayersNumber", "9");
		generator.setProperty("RoundsNumber", "3");
		generator.setProperty("FirstSeed", "42");
		String generated = JalsaFenApi.exec(1300, generator);
		assertEquals(9, Run.cells(generated).size());
		assertFalse(JalsaFenApi.exec(1200, generated).contains("Checker pairings"));

		// XXR 1 with a round already played leaves nothing to pair, so code 1000 throws.
		String finished = sample.replace("XXR 3", "XXR 1");
		assertTrue(assertThrows(RuntimeException.class, () -> JalsaFenApi.exec(1000, finished))
				.getMessage().contains("Tournament already finished"));
		assertEquals("Wrong code: 42", assertThrows(RuntimeException.class, () -> JalsaFenApi.exec(42, sample)).getMessage());
	}

	@Test
	void bakuAccelerationIsOnlyUsedWhenAsked() throws Exception {
		Run.copy(dir, "eleven.trf");
		String eleven = Run.read(dir.resolve("eleven.trf"));
		String plain = Run.jalsafen(dir, "eleven.trf", "-p");
		// Code 1001 matches "-p -b", and code 1000 keeps the plain "-p" output.
		assertEquals(Run.jalsafen(dir, "eleven.trf", "-p", "-b"), JalsaFenApi.exec(1001, eleven));
		assertEquals(plain, JalsaFenApi.exec(1000, eleven));
	}
}
