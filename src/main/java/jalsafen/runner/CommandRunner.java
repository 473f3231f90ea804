package jalsafen.runner;

import app.pairing.OptionLoader;
import app.pairing.PairingException;
import app.pairing.PairingTable;
import app.pairing.RoundPairer;
import app.report.BoardListReport;
import app.report.ExtendedTrfReport;
import app.report.io.RecordReader;
import app.report.io.TrfExtraParser;
import app.report.io.TrfFormatException;
import app.tournament.model.TournamentData;
import jalsafen.checker.PairingChecker;
import jalsafen.generator.TournamentGenerator;
import tournament.pairing.ScoreCalculator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * This class is used as a shunter to run operations<br />
 * It allows to make pairings, to check rounds and to generate random tournaments<br />
 */
public class CommandRunner extends OptionLoader {

    private static Log log = null;

    /**
     * checkListMode is null for plain pairing, 0 for a pre-pairing checklist and 1 for a
     * post-pairing checklist.
     */
    public enum Operation {
        PAIRING(1000), PAIRING_WITH_BAKU(1001, true),
        PRE_PAIRING_CHECKLIST(1100, 0), POST_PAIRING_CHECKLIST(1110, 1), POST_PAIRING_WITH_BAKU_CHECKLIST(1111, true, 1),
        CHECK_TOURNAMENT(1200), CHECK_ONE_ROUND(1210), RANDOM_GENERATOR(1300), RANDOM_GENERATOR_WITH_BAKU(1301, true);

        private int code;
        private boolean bakuAcceleration;
        private Boolean checkListMode;
        Operation(int code) {
            this(code, false);
        }
        Operation(int code, boolean isBaku) {
            this(code, isBaku, null);
        }
        Operation(int code, Integer checkListMode) {
            this(code, false, checkListMode);
        }
        Operation(int code, boolean isBaku, Integer checkListMode) {
            this.code = code;
            this.bakuAcceleration = isBaku;
            this.checkListMode = (checkListMode == null) ? null : (checkListMode != 0);
        }

        public static Operation fromCode(int code) {
            for (Operation op : values()) {
                if (op.code == code) {
                    return op;
                }
            }
            // Unknown codes fail with an unchecked exception instead of returning null.
            throw new RuntimeException("Wrong code: " + code);
        }

    }

    /**
     * @param msg text to convert
     * @return new instance of InputStream containing msg
     * @throws UnsupportedEncodingException
     *
     * should never happen
     */
    private InputStream stringToStream(String msg) throws UnsupportedEncodingException {
        return new ByteArrayInputStream(msg.getBytes("UTF-8"));
    }

    /**
     * @param is InputStream of TRF(x) data
     * @param eventName event name given to the reader, may be null
     * @return {@link TournamentData}
     * @throws IOException
     * @throws TrfFormatException
     *
     * Reads a tournament from TRF(x) data
     */
    private TournamentData importTournament(InputStream is, String eventName) throws IOException, TrfFormatException {
        RecordReader reader = new TrfExtraParser();
        reader.read(is, eventName);
        return reader.finishModel();
    }

    /**
     * @param is InputStream of tournament data
	 * @param trf String of tournament data, used if is is null
     * @param bakuAcceleration use Baku acceleration
     * @param checkListMode null for pairing, false for pre-pairing checklist, true for post-pairing checklist
     * @param os if not null, write the result there
     * @return String containing the result
     */
    public String runPairing(InputStream is, String trf, boolean bakuAcceleration, Boolean checkListMode, OutputStream os) {
	    String operationName = checkListMode != null ? "checkList" : "pairing";
		String prefix = operationName + ": ";
		try {
			// The score and pairing tables are static and keep state between calls, so they are
			// reset before each operation.
			ScoreCalculator.reset();
			PairingTable.reset();
			if (is == null && trf == null) {
				throw new Exception(prefix + "input is missing");
			}
			if (is == null) {
				is = stringToStream(trf);
			}
			TournamentData td = importTournament(is, null);
			// Stops when the number of completed rounds already equals the planned number of rounds.
			if (td.getHeader().getCompletedRounds() == td.getHeader().getRoundsNumber()) {
				throw new PairingException("Tournament already finished - cannot operate with " + operationName);
			}
			// The option is static, so it is set both ways on each call.
			setOption(Option.BakuAccelerationMethod, bakuAcceleration);
			String rc;
			// A pre-pairing checklist pairs without storing the result. Plain pairing and the
			// post-pairing checklist store the new round first, then report either the board list
			// or the checklist.
			if (Boolean.FALSE.equals(checkListMode)) {
				rc = RoundPairer.pairToString(td);
			} else {
				RoundPairer.pairAndStore(td);
				if (checkListMode == null) {
					BoardListReport report = new BoardListReport(td);
					rc = report.toString();
				} else {
					assert checkListMode;
					rc = RoundPairer.pairToString(td);
				}
			}

			if (os != null) {
				os.write(rc.getBytes("UTF-8"));
			}
			return rc;
		} catch (Throwable e) {
            // Any failure, including Errors, reaches the caller wrapped in a RuntimeException.
            throw new RuntimeException(e);
		}
	}
    /**
     * @param encoding encoding of the tournament data, may be null; not applied (the reader decodes UTF-8)
     * @param is InputStream of tournament data
     * @param trf tournament data string, used if is is null
     * @param historyRound if null - check whole tournament, else check one specified round
     * @param os if not null, write result check there
     * @return result check string
     */
    public String runCheck(String encoding, InputStream is, String trf, Integer historyRound, OutputStream os) {
		String prefix = "checking: ";
		try {
			ScoreCalculator.reset();
			PairingTable.reset();
			if (is == null && trf == null) {
				throw new Exception(prefix + "input is missing");
			}
			if (is == null) {
				is = stringToStream(trf);
			}
			TournamentData td = importTournament(is, null);
			String rc;
			ByteArrayOutputStream check = new ByteArrayOutputStream();
			// The checker prints into this autoflushing buffer, and the collected text becomes the
			// result.
			PrintStream printer = new PrintStream(check, true);
			if (historyRound == null) {
				PairingChecker.checkTournament(printer, td);
			} else {
				// The boolean result is discarded; the caller receives only the printed report.
				PairingChecker.isValid(printer, td, historyRound);
			}
			rc = check.toString();
			if (os != null) {
				// Uses the platform default charset, unlike runPairing, which writes UTF-8.
				os.write(rc.getBytes());
			}
			return rc;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
	}

    /**
     * @param is InputStream of tournament data, may be null
     * @param trf if {@link InputStream} is null, will use it as input
     * @param properties {@link Properties} if no tournament input data than using to generated tournament parameters
     * @param bakuAcceleration true if to use Baku acceleration points
     * @param os = if not null write generated TRF(x) there
     * @return generated TRF string
     */
    public String runRandomGenerator(InputStream is, String trf, Properties properties, boolean bakuAcceleration, OutputStream os) {
	    String prefix = "autoGenerating: ";
		try {
			ScoreCalculator.reset();
			PairingTable.reset();
			TournamentData td = null;
			if (!(is == null && trf == null)) {
				if (is == null) {
					is = stringToStream(trf);
				}
				td = importTournament(is, null);
			}
			setOption(Option.BakuAccelerationMethod, bakuAcceleration);

			Object settings = null;
			if (properties != null) {
                // FirstSeed is taken out so the generator sees only the other keys. If it was the
                // only key, the properties become null and defaults are used. A non-numeric value
                // throws NumberFormatException, which is wrapped below.
                String key = "FirstSeed";
				if (properties.containsKey(key)) {
					Long value = new Long(properties.getProperty(key));
					properties.remove(key);
					// The seed is static, so it also affects any later generator.
					TournamentGenerator.seed = value;
				}
				if (properties.isEmpty()) {
					properties = null;
				}
			}

			TournamentGenerator tg;
			// An imported tournament takes precedence over properties, and properties take
			// precedence over defaults.
			if (td != null) {
				tg = new TournamentGenerator(td);
			} else if (properties != null) {
				tg = new TournamentGenerator(properties);
			} else {
				tg = new TournamentGenerator((String)null);
			}

			TournamentData generated = tg.generate();
			String rc = new ExtendedTrfReport(generated).toString();
			if (os != null) {
				os.write(rc.getBytes());
			}
			return rc;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
	}

    /**
     * @param operation operation to run
     * @param p arguments picked by type: {@link InputStream} or String as input, {@link Properties} for the random generator,
     *          Integer as round to check, {@link OutputStream} to dump the result there
     * @return the result, or null if an {@link OutputStream} was given
     */
    public static String execute(Operation operation, Object... p) {
        InputStream is = null;
        String trf = null;
        Properties properties = null;
        Integer round = null;
        OutputStream os = null;
        // Arguments are picked by type, and a later argument of the same type replaces an
        // earlier one. Arguments of any other type are ignored.
        for (Object param : p) {
            if (param instanceof InputStream) {
                is = (InputStream) param;
            } else if (param instanceof String) {
                trf = (String) param;
            } else if (param instanceof Properties) {
                properties = (Properties) param;
            } else if (param instanceof Integer) {
                round = (Integer) param;
            } else if (param instanceof OutputStream) {
                os = (OutputStream) param;
            }
        }
        CommandRunner runner = new CommandRunner();
        String rc = null;
        switch (operation) {
            case PAIRING:
            case PAIRING_WITH_BAKU:
            case PRE_PAIRING_CHECKLIST:
            case POST_PAIRING_CHECKLIST:
            case POST_PAIRING_WITH_BAKU_CHECKLIST:
                rc = runner.runPairing(is, trf, operation.bakuAcceleration, operation.checkListMode, os);
                break;
            case CHECK_TOURNAMENT:
            case CHECK_ONE_ROUND:
                // The two check operations differ only in whether an Integer round was passed;
                // the operation itself is not consulted.
                rc = runner.runCheck(null, is, trf, round, os);
                break;
            case RANDOM_GENERATOR:
            case RANDOM_GENERATOR_WITH_BAKU:
                rc = runner.runRandomGenerator(is, trf, properties, operation.bakuAcceleration, os);
                break;
        }
        // When an OutputStream was given, the result has already been written there, so null
        // is returned.
        return (os == null) ? rc : null;
    }
}
