package jalsafen.pairings2017;

import app.tournament.model.ConfigValues;
import app.tournament.model.TournamentData;
import app.pairing.OptionLoader;
import app.pairing.RoundPairer;
import app.report.io.VegaReader;
import app.report.io.TrfExtraParser;
import app.report.io.TrfFormatException;
import app.report.io.SwissMasterReader;
import app.report.io.SwissManagerReader;
import app.report.io.DienaReader;
import app.report.io.RecordReader;
import app.report.Report;
import app.report.SwissMasterReport;
import app.report.BoardListReport;
import app.report.ExtendedTrfReport;
import app.report.SummaryReport;
import app.report.DienaExporter;
import tournament.pairing.TournamentText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import jalsafen.tiebreak.ToolTask;
import jalsafen.generator.TournamentGenerator;
import jalsafen.checker.PairingChecker;

import org.apache.commons.logging.Log;

public final class JalsaFen extends OptionLoader {

	private static Log log = null;
	private static String inputFile = null, inputBaseName = null;

	// Exports and their files to write
	private static Map<Class<?>, List<String>> exportsByClass = new HashMap<Class<?>, List<String>>();

/*****************************************************************************/
// GENERAL UTILS
/*****************************************************************************/

	private static List<String> getExportList(Class<?> model) {
		// Creates the list on first use so each export class collects all of its target files.
		if (exportsByClass.containsKey(model))
			return exportsByClass.get(model);
		List<String> list = new Vector<String>();
		exportsByClass.put(model, list);
		return list;
	}

	private static void addExport(Class<?> model, String filename) {
		getExportList(model).add(filename);
	}

	private static void addExports(Class<?> model, List<String> filenames) {
		List<String> list = getExportList(model);
		// A null entry stands for standard output.
		if (filenames == null || filenames.size() == 0) // Write to stdout
			list.add(null);
		else
			list.addAll(filenames);
	}

	private static Float parseFloat(String value) {
		float v;
		try {
			v = Float.parseFloat(value);
		}
		catch (NumberFormatException e) { // Not a "xx.xx" float, it's a path
			return null;
		}
		catch (NullPointerException e) { // No value specified
			return null;
		}
		return v;
	}

	/**
	 * Translates a path specified in the arguments in a filename where to write
	 * data (the method is for String results).
	 * 
	 * @param argValue
	 *            Argument in the config
	 * @return Result
	 */
	private static String resolvePathString(String argValue) {
		return (String)resolvePath(argValue, false);
	}
	
	/**
	 * Translates a path specified in the arguments in a filename where to write
	 * data.
	 * 
	 * @param argValue
	 *            Argument in the config
	 * @param checkNumber whether a numeric argument is returned as a Float
	 * @return Result
	 */
	private static Object resolvePath(String argValue, boolean checkNumber) {
		if (argValue == null || argValue.toLowerCase().equals("null"))
			return null;

		if (checkNumber) {
			Float value = parseFloat(argValue);
			if (value != null)
				return value;
		}
		
		// Check parent dir existence
		File dir = new File(argValue).getParentFile();
		if (dir != null) {
			if (!dir.exists()) {
				throw new RuntimeException(dir + " does not exist");
			}
		}
		if (inputFile == null)
			return argValue; // Use received argument

		// Look for the argument's folder under the folder of the input file
		File folder = new File(inputFile).getParentFile();
		String base = (folder != null ? folder : new File(".")).getAbsolutePath();
		folder = new File(base + (dir == null ? "" : File.separator + dir + File.separator));
		return folder.exists() ? folder + File.separator + new File(argValue).getName() : argValue;
	}

	private static String baseNameWithoutExtension(String filename) {
		String base = new File(filename).getName();
		int dotpos = base.lastIndexOf(".");
		return dotpos != -1 ? base.substring(0, dotpos) : base;
	}

	private static String argValue(Option option) {
		String val = option.defaultValue;
		if (val.startsWith(".")) {
			// Default values beginning with "." are suffixes appended to the input base name.
			return inputBaseName == null ? null : (inputBaseName + val);
		}
		return val.equals("null") ? null : val;
	}

	private static int argFlag(Option option) {
		return option.enabled ? 1 : 0;
	}
	
	/*
	 * Try to fix the case of Latin-based language characters misinterpreted as default charset.
	 */
	private static String fixEncoding(String arg) {
		// Uses the platform default charset, the same one the detection below compares against.
		byte[] bytes = arg.getBytes();
		boolean found = false;
		for (byte b : bytes) {
			if (b < 0 || b > 127) { // It's out of the 7 bits
				found = true;
				break;
			}
		}
		if (found) {
			for (Charset charset: new Charset[] {detectCharset(arg)}) {
				try {
					String encoding = charset.name();
					if (encoding.toLowerCase().contains("utf-16"))
						continue;
					CharsetEncoder enc = charset.newEncoder();
					if (enc.canEncode(arg)) {
						// Re-decodes the raw bytes with the detected charset; if nothing changes,
						// the original argument is kept.
						String newArg = new String(bytes, encoding);
						if (newArg.equals(arg))
							continue;
						return newArg;
					}
				}
				catch (UnsupportedEncodingException e) {
					assert false;
				}
			}
		}
		return arg;
	}

	private static Boolean parseArguments(String[] args) {
		boolean hasWriteOption = false; // Set when an option receives an output file
		for (int n = 0; n < args.length; n ++) {
			String arg = fixEncoding(args[n]);
			// Any argument not starting with "-" is the single input file; a second one is
			// rejected.
			if (!arg.startsWith("-")) { // The input file
				if (inputFile != null) {
					throw new RuntimeException("Input file is " + inputFile + "; " + arg + " would be a second one and it is not allowed");
				}
				inputFile = arg;
				inputBaseName = baseNameWithoutExtension(arg);
				continue;
			}

			// EXECUTE: JalsaFen as executable (-- arguments)
			// NON-POSIX
			if (arg.startsWith("--")) {
				ToolTask tool = ToolTask.create(arg);
				if (tool != null) {
					tool.execute();
					// A null result tells main that a tool already ran and nothing else should
					// happen.
					return null; // Return null as a signal that there is nothing more to do
				}
				else {
					throw new RuntimeException("No-POSIX arguments (--) allowed yet");
				}
			}

			// POSIX
			assert arg.length() == 2;
			// EXECUTE: state an option and check if it has a value
			Option option = Option.fromChar(arg.charAt(1));
			if (option == null)
				throw new RuntimeException(arg + ": argument not allowed");
			option.enabled = true;
			if (option.defaultValue != null) {
				// The option takes either its default value or the next argument
				String defaultValue = argValue(option);
				Float numericDefault = parseFloat(defaultValue);
				boolean useDefault = true;
				String nextArg = n == args.length - 1 ? null : args[n + 1]; // null if last argument
				// The next argument, if any, is taken as this option's value when it does not start
				// with "-", or always while no input file has been seen yet (unless the generator is
				// on), so an early option consumes what follows it.
				if ((nextArg != null) && ((inputBaseName == null && !Option.AUTOGENERATOR.enabled) || !nextArg.startsWith("-"))) {
					useDefault = false; // The value is the next argument
					arg = args[++n];
				}
				// A default value starting with "." becomes the input base name plus that suffix,
				// so "-o" after "t.trf" resolves to "t.trfx"; before any input file it resolves to
				// null.
				Object resolved = resolvePath(useDefault ? defaultValue : arg, numericDefault != null);
				if (resolved instanceof Float) {
					option.value = (Float)resolved;
				}
				else if (option.equals(Option.AUTOGENERATOR)) {
					if (resolved != null) {
						if (inputFile != null)
							throw new RuntimeException("There is an input file (" + inputFile + ") and a config-file is not allowed");
						inputFile = (String)resolved;
						// The sentinel base name marks the input as a generator config; it is
						// replaced by the tournament title or input name when exports are written.
						inputBaseName = Option.GENERATED_FILENAME;
					}
				}
				// Now is String
				else {
					hasWriteOption = true;
					option.argValues.add((String)resolved);
				}
			}
		}
		return hasWriteOption;
	}

	private static void applyConfigOverrides() {
		if (Option.WMA.enabled && Option.WMA.value > 0) {
			int firstRound = (int)Math.floor(Option.WMA.value);
			// The fractional part carries the maximum player count in hundredths; the 0.005
			// offsets float error, e.g. 3.12 gives first round 3 and 12 players rather than 11.
			int maxPlayers = (int)(100 * (Option.WMA.value - firstRound + 0.005));
			setOption(OptionLoader.Option.WMAFirstRound, firstRound);
			setOption(OptionLoader.Option.WMAMaxPlayers, maxPlayers);
		}

		if (Option.QUITLIMIT.enabled) {
			setOption(OptionLoader.Option.SwitchLimit, (int)Option.QUITLIMIT.value);
		}

		if (Option.BAKUACCELERATION.enabled) {
			setOption(OptionLoader.Option.BakuAccelerationMethod, true);
		}
	}

	private static TournamentData generateTournament(Object source) { // TournamentData or String
		TournamentGenerator generator;
		if (source instanceof TournamentData) {
			generator = new TournamentGenerator((TournamentData)source);
		}
		else {
			String dirOrContent = (String)source;
			// The string argument may be a number (seed), null, folder or file
			try { // The string is a seed
				TournamentGenerator.seed = Long.valueOf(dirOrContent);
				dirOrContent = null;
			}
			catch (Exception e) { // the string is a folder or file
				dirOrContent = (dirOrContent == null || !new File(dirOrContent).exists()) ? null : dirOrContent;
			}
			generator = new TournamentGenerator(dirOrContent);
		}
		return generator.generate();
	}

	private static TournamentData readInput() throws IOException, TrfFormatException {
		applyConfigOverrides();
		TournamentData model;
		// Generation runs when there is no input file or the input came through the generator
		// option; otherwise a generator option regenerates from the loaded file.
		if (Option.AUTOGENERATOR.enabled && (inputFile == null || inputBaseName.equals(Option.GENERATED_FILENAME))) {
			// Random generation
			model = generateTournament(inputFile); // Seed, folder or config file
		}
		else { // Standard processes over an existing TRF file to load
			if (inputFile == null) {
				throw new RuntimeException("Missing input-file");
			}
			// Syntax checking of exclusive options
			if (argFlag(Option.SWISSMASTER) + argFlag(Option.VEGA) + argFlag(Option.DIENA) + argFlag(Option.JALSAFEN) + argFlag(Option.SWISSMANAGER) > 1) {
				// Only one type of file is allowed
				throw new RuntimeException("Ambiguous input type");
			}

			// extract the information via the reader of the chosen input type
			RecordReader reader = Option.SWISSMASTER.enabled ? new SwissMasterReader() :
				Option.SWISSMANAGER.enabled ? new SwissManagerReader() :
				Option.VEGA.enabled ? new VegaReader() :
				Option.DIENA.enabled ? new DienaReader() :
				new TrfExtraParser();
			
			reader.readFile(new File(inputFile));
			
			// Generate the model
			model = reader.finishModel();
			
			if (Option.AUTOGENERATOR.enabled) {
				model = generateTournament(model);
			}
			else if (Option.CHECK.enabled) {
				try {
						int roundToCheck = (int)Option.CHECK.value;
						// Round 0 checks every round; 1 to the completed round count checks one
						// round; anything else only prints a message. Checking returns null so no
						// pairing or export follows.
						if (roundToCheck == 0) {
							PairingChecker.checkTournament(model);
						}
						else if (0 < roundToCheck && roundToCheck <= model.getHeader().getCompletedRounds()) {
							PairingChecker.isValid(model, roundToCheck);
						}
						else {
							System.out.println("Cannot check unplayed/unknown round " + roundToCheck);
						}

					return null;
				}
				catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		return model;
	}
	
	/**
	 * Pairs the next round unless pairing is disabled.
	 * Returns false when all rounds of the tournament have been played.
	 */
	private static boolean pairRound(TournamentData model) {
		ConfigValues config = model.getHeader();
		// When every round is completed nothing is paired and false is returned.
		if (config.getCompletedRounds() == config.getRoundsNumber())
			return false;
		if (!Option.NOPAIRING.enabled)
			RoundPairer.pairAndStore(model);
		return true;
	}
	
	/**
	 * Registers the files to write.
	 * Without output options, the default exports are derived from the input file name
	 * (only when NODISABLEEXPORT is enabled); otherwise the requested files are used.
	 */
	private static void writeExports(boolean isWriteOption, boolean isPendingPairing) {
		if (!isWriteOption){
			if (Option.NODISABLEEXPORT.enabled) {
				String tail = Option.TRFEXPORT.defaultValue;
				// While a round is still unpaired the plain ".trf" suffix is used instead of
				// ".trfx", e.g. ".trfx" becomes ".trf".
				if (isPendingPairing && tail.length() >= 4 && tail.toLowerCase().endsWith("x")) {
					// e.g., ".trfx" -> ".trf"
					tail = tail.substring(0, tail.length() - 1);
				}
				tail = resolvePathString(inputBaseName + tail);
				addExport(ExtendedTrfReport.class, tail);
				if (!isPendingPairing && !Option.NOPAIRING.enabled) {
					addExport(BoardListReport.class, resolvePathString(argValue(Option.PAIRSEXPORT)));
					addExport(Utf8BomExporter.class, resolvePathString(argValue(Option.CHECKLIST)));
				}
			}
			else if (!Option.NOPAIRING.enabled)
				System.out.println("No output specified for the pairing");
		} // There is an output specification
		else {
			for (String oneFile : Option.GENERICEXPORT.argValues) {
				// Files also listed under -o are skipped here and registered once with the TRF
				// export below.
				if (!Option.TRFEXPORT.argValues.contains(oneFile))
					addExport(oneFile.endsWith(".smw") ? SwissMasterReport.class : 
						oneFile.endsWith (".xml") ? SummaryReport.class :
						(oneFile.endsWith(".pairs") || oneFile.endsWith(".man")) ? BoardListReport.class :
						oneFile.endsWith(".list") ? Utf8BomExporter.class : 
							(oneFile.charAt(oneFile.length() - 2) == '.') ? DienaExporter.class : ExtendedTrfReport.class, oneFile);
			}
			if (Option.TRFEXPORT.argValues.size() != 0)
				addExports(ExtendedTrfReport.class, Option.TRFEXPORT.argValues);
			if (Option.XMLEXPORT.argValues.size() != 0)
				addExports(SummaryReport.class, Option.XMLEXPORT.argValues);
			if (!isPendingPairing && Option.NODISABLEEXPORT.enabled && !Option.NOPAIRING.enabled
				|| Option.PAIRSEXPORT.argValues.size() != 0)
				addExports(BoardListReport.class, Option.PAIRSEXPORT.argValues);
			if (!isPendingPairing && Option.CHECKLIST.argValues.size() != 0)
				addExports(Utf8BomExporter.class, Option.CHECKLIST.argValues);
		}
	}

	private static void runExports(TournamentData model) throws Exception {
		List<Map.Entry<Class<?>, List<String>>> records = new Vector<>(exportsByClass.entrySet());
		// DienaExporter adds placeholder players to the model, so it writes after every other export
		records.sort((a, b) -> Boolean.compare(a.getKey().equals(DienaExporter.class), b.getKey().equals(DienaExporter.class)));
		for (Map.Entry<Class<?>, List<String>> record : records) {
			Class<?> exportClass = record.getKey();
			Report writer;
			if (exportClass.equals(Utf8BomExporter.class)) {
				assert model.getHeader().getCompletedRounds() != model.getHeader().getRoundsNumber();
				writer = new Utf8BomExporter(model);
			}
			else {
				// Every export class except the private checklist exporter must have a public
				// constructor taking TournamentData.
				writer = (Report)exportClass.getConstructor(new Class<?>[]{TournamentData.class}).newInstance(new Object[]{model});
			}
			for (String filename : record.getValue()) {
				// A null name comes from an option given without a file and sends the report to
				// stdout.
				if (filename == null) // Write to stdout
					System.out.print(writer.toString());
				else {
					if (baseNameWithoutExtension(filename).equals(Option.GENERATED_FILENAME)) {
						String replacement = model.getHeader().getTournamentData().getName();
						if (replacement == null) {
							replacement = baseNameWithoutExtension(inputFile);
						}
						// Replaces the generator sentinel in the file name with the tournament
						// title, or with the input file's base name when there is no title.
						filename = filename.replace(Option.GENERATED_FILENAME, replacement);
					}
					writer.logPhase(filename);
				}
			}
		}
	}

	private static String getVersionInfo() {
		String ownVersion = null;
		try {
			URL url = ClassLoader.getSystemResource("main/main.jar");
			if (url != null) { // main/main.jar is on the classpath
				// Get the manifest from the jar file
				JarInputStream jis = new JarInputStream(url.openStream());
				Manifest manifest = jis.getManifest();
				Attributes mainAttributes = manifest.getMainAttributes();
				String releaseV = mainAttributes.getValue("Implementation-Version");
				String impDate = mainAttributes.getValue("Implementation-Date");
				jis.close();

				// The build number is the number of days from Jan 1 2009 to the implementation date
				DateFormat df = new SimpleDateFormat("MMMMM d yyyy", Locale.US);
				Date iDate = df.parse(impDate);
				Date start = df.parse("Jan 1 2009");
				// Whole days between the two dates, truncated; daylight-saving offsets can shift
				// the result by one.
				int days = (int)((iDate.getTime()-start.getTime()) / (24*60*60*1000));
				ownVersion = String.format("JalsaFen (pairing.example/jalsafen) - Rel. %s (Build %d)", releaseV, days);
			}
		}
		catch (Exception e) {}
		return ownVersion;
	}

	/**
	 * @param args
	 * Parses the arguments, reads or generates the tournament, pairs the next round
	 * and writes the requested exports.
	 * @see ToolTask
	 */
	public static void main(String[] args) {
		try {
			// Process arguments if any and execute some tool if specified
			Boolean hasWriteOption = parseArguments(args);
			
			if (hasWriteOption == null) { // there was a tool to execute
				// Done on ToolTask.execute()
				return;
			}
			else if (args.length == 0 || Option.RELEASEINFO.enabled) {
				String version = getVersionInfo();
				if (version != null) {
					System.out.println(version);
				}
				// With only the release option, or no arguments at all, the program stops
				// after printing the version.
				if (args.length <= 1) {
					return;
				}
			}

			final TournamentData model = readInput(); // May be null while checking
			if (model == null)
				return; // While checking

			boolean roundsLeft = pairRound(model);
			// A false result from pairRound means every round is done, which is treated as a
			// pending pairing so the TRF suffix drops its trailing x.
			writeExports(hasWriteOption, !roundsLeft);

			runExports(model);
		}

		catch (Exception e) {
			System.out.println("Error in processing (" + e + ")\nAsk for help to jalsafen@pairing.example");
			System.exit(1);
		}
		catch (AssertionError e) {
			System.out.println("Assertion Error (" + e + ")\nAsk for help to jalsafen@pairing.example");
			System.exit(1);
		}
	}

/*****************************************************************************/
// Charset related

	private static Charset detectCharset(String name) {
		// Check first byte
		byte[] bytes = name.getBytes();
		boolean multibyte = false;
		boolean utf8 = true;
		for (int i = 0; utf8 && i < bytes.length; ++ i) {
			byte one = bytes[i];
			if (one < 0) { // There is a multi byte character and does not encode to ASCII
				multibyte = true;
				for (int step = 2; step <= 6; ++ step) {
					if (inUtf8ByteRange (step, one)) { // Found the size of the character
						// The following bytes must be UTF-8 continuation bytes
						for (int j = 1; j < step; ++ j) {
							if (i + j < bytes.length) {
								byte follow = bytes[i + j];
								if (inUtf8ByteRange(1, follow)) {
									continue;
								}
							}
							utf8 = false;
							break;
						}
						// Skips the continuation bytes just checked; a truncated or invalid
						// sequence sets utf8 false and ends the scan.
						i += step - 1;
						break;
					}
				}
			}
		}
		// Pure 7-bit input is ASCII, well-formed multibyte input is UTF-8, otherwise the platform
		// default is used.
		return !multibyte ? Charset.forName("US-ASCII") : utf8 ? Charset.forName("UTF-8") : Charset.defaultCharset();
	}
	private static boolean inUtf8ByteRange(int total, int value) {
		// Lead byte of a UTF-8 sequence of "total" bytes (total 1: continuation byte)
		return -1 << 8 - total <= value && value <= (-1 << 7 - total) - 1;
	}

	/**
	 * Writes the checklist to a file as UTF-8 with a byte order mark.
	 */
	private static final class Utf8BomExporter extends Report {

		protected Utf8BomExporter(TournamentData model) {
			super(model);
		}

		@Override
		public void writeTo(File file) throws IOException {
			FileOutputStream stream = new FileOutputStream(file);
			// Writes the UTF-8 byte order mark before the content.
			stream.write(0xef);
			stream.write(0xbb);
			stream.write(0xbf);
			stream.write(this.toString().getBytes("UTF-8"));
			stream.close();
		}

		@Override
		public String toString() {
			String content = RoundPairer.pairToString(this.data);
			String ownVersion = getVersionInfo();
			if (ownVersion != null) {
				content += TournamentText.lineSeparator + TournamentText.lineSeparator + ownVersion;
			}
			return content;
		}
	}

	enum Option {
		UNDEFINED_ACCELERATION1 ('a', "0"),
		BAKUACCELERATION ('b'),
		CHECK ('c', "0"),
		DIENA ('d'),
		GENERICEXPORT ('e', ".trfx"),
		AUTOGENERATOR ('g', "null"), // Autogenerator (null is the default value)
		JALSAFEN ('j'),
		CHECKLIST ('l', ".list"),
		SWISSMANAGER ('m'),
		NODISABLEEXPORT ('n'),
		TRFEXPORT ('o', ".trfx"),
		PAIRSEXPORT ('p', "null"),
		QUITLIMIT ('q', "1000"),
		RELEASEINFO ('r'),
		SWISSMASTER ('s'),
		NOPAIRING ('u'),
		VEGA ('v'),
		WMA ('w', "0"),
		XMLEXPORT ('x', ".xml"),
		UNDEFINED_BUCHHOLZ ('z'),
		;
		
		private char code; // Option of the command line
		private boolean enabled;
		private float value;
		private List<String> argValues;
		private String defaultValue;
		/**
		 * The sentinel's characters are chosen so it cannot clash with a real tournament base
		 * name.
		 */
		final private static String GENERATED_FILENAME = ":!$%#* *#%$!:";
		
		Option(char code) {
			this(code, null);
		}

		Option(char code, String defaultValue) {
			this.code = code;
			if (defaultValue != null)
				this.argValues = new Vector<String>();
			this.enabled = false;
			this.value = 0;
			this.defaultValue = defaultValue;
		}

		/** Case sensitive */
		static Option fromChar(char optionInCommandLine) {
			for (Option option : values()) {
				if (option.code == optionInCommandLine)
					return option;
			}
			return null;
		}
	}
}
