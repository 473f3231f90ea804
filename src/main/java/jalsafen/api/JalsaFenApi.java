package jalsafen.api;

import jalsafen.command.CommandRunner;

/**
 * Provides methods to JalsaFen user interfaces
 * or other applications to run JVF via API.
 */

public final class JalsaFenApi {

	/**
	 * Maps the numeric code to a command option and runs it with the given parameters, returning
	 * that command's output as text.
	 */
	public static String exec(int codeDigit, Object ... params) {
		CommandRunner.Option option = CommandRunner.Option.fromCode(codeDigit);
		return CommandRunner.run(option, params);
	}
}
