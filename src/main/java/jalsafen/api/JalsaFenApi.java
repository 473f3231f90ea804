package jalsafen.api;

import jalsafen.runner.CommandRunner;

/**
 * Provides methods to JalsaFen user interfaces
 * or other applications to run JalsaFen via API.
 */

public final class JalsaFenApi {

	/**
	 * Maps the numeric code to a command option and runs it with the given parameters, returning
	 * that command's output as text.
	 */
	public static String exec(int code, Object ... params) {
		CommandRunner.Operation operation = CommandRunner.Operation.fromCode(code);
		return CommandRunner.execute(operation, params);
	}
}
