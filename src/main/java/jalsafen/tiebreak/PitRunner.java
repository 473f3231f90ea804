/*
 * Runs repeated random tournament generations, checks each result with PairingChecker and prints a
 * line per run, then a list of problem files. execute reads the run count, the option mode and the
 * seed from the task parameters, then calls runTournament until the requested number of
 * generations has completed. Each run generates under one PitSettings branch and checks under the
 * other, chosen by wmaFirst. Failed generations and failed checks are saved as TRF files under
 * pitDir, and their paths are collected in failures for the closing report.
 */
package jalsafen.tiebreak;

import app.tournament.model.ConfigValues;
import app.tournament.model.TournamentData;
import app.pairing.OptionLoader;
import app.report.ExtendedTrfReport;
import jalsafen.checker.PairingChecker;
import jalsafen.generator.TournamentGenerator;
import tournament.pairing.ScoreCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class PitRunner extends ToolTask {
	private static Log log = null;

	private List<String> failures = new Vector<String>();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyMMddHHmmss");

	private String pitDir;
	private boolean wmaFirst;

	/**
	 * A missing or unparsable value, or one equal to errorvalue, yields defaultvalue; for pits, an
	 * absent value, "abc" and "0" all give 1000.
	 */
	private Integer readIntOption(String key, int defaultvalue, Integer errorvalue) {
		Integer n;
		try {n = Integer.valueOf(getParam(key));} 
		catch (Exception e) {n = null;}
		if ((n == null) || (n == errorvalue) ) {
			n = defaultvalue;
		}
		return n;
	}

	/**
	 * pitdir is used only when it names an existing directory. Otherwise the PITDIR environment
	 * variable is taken, then TEMP, and made absolute; the result is null if neither is set.
	 */
	private String resolvePitDir() {
		String result = getParam("pitdir");
		if ( result!=null ) {
			File dir = new File(result);
			if (!dir.exists() || !dir.isDirectory())
				result = null;
		}
		if ( result==null ) {
			result = System.getenv("PITDIR");
			if ( result==null ) result = System.getenv("TEMP");
			if ( result!=null ) result = new File(result).getAbsolutePath();
		}
		return result;
	}

	/**
	 * Parses a cfg such as "a/1,b/2" into a=1 and b=2, and returns null without cfg. An entry
	 * lacking '/' throws inside runTournament before the generator exists, so that run is recorded
	 * as FAIL_ plus its iteration.
	 */
	private Properties readConfig() {
		String cfg = getParam("cfg");
		if (cfg == null) return null;
		Properties settings = new Properties();
		String[] entries = cfg.split(",");
		for (String entry : entries) {
			String[] pair = entry.split("/");
			settings.setProperty(pair[0], pair[1]);
		}
		return settings;
	}

	private void applySeed() {
		String sval = getParam("seed");
		if ( sval==null ) return;
	    try { TournamentGenerator.seed = Long.valueOf(sval);
		} catch (Exception e) {
			// an invalid seed is ignored
		} 
	}

	@Override
	public void execute() {
		pitDir = resolvePitDir();
		Integer ntests = readIntOption("pits", 1000, 0);
		
		// A wma of "first" in any case gives true and any other value gives false. When wma is
		// absent, getParam returns null and the catch also yields true.
		try {wmaFirst = getParam("wma").equalsIgnoreCase("first");
		} catch (Exception e) {wmaFirst = true;}

		String startTime = dateFormat.format(new Date());
		
		applySeed();

		// Only failed generations return false; a run whose tournament fails the check still
		// counts. With pits:3 and one failed generation, four iterations run.
		int requested = ntests;
		for (int i = 1; i <= ntests; i++) {
			// Failed runs extend the loop, so ntests counts successful generations; at most as many
			// failures as requested runs are made up for, so a generation that always fails ends too.
			if (!runTournament(i) && ntests < 2 * requested)
				ntests++;
		}
		String endTime = dateFormat.format(new Date());

		// complete, shows report
		print("Task started at " + startTime + " and completed at " + endTime);
		if (failures.size() == 0)
			print("No failure reported");
		else {
			print("\nThe following TRF files had problems: ");
			for (String f : failures)
				print("\t" + f);
		}
	}

	private void print(String msg) {
		System.out.println(msg);
	}

	private String fidPath(String filestr) {
		return String.format(pitDir + File.separator + "PIT%s.fid", filestr);
	}

	private String writeTrf(TournamentData data, String path) {
		String result = null;
		try {new ExtendedTrfReport(data).logPhase(path);
		} catch (Throwable e) {result = stackTrace(e);}
		return result;
	}

	private String stackTrace(Throwable e) {
		StringWriter wr = new StringWriter();
		e.printStackTrace(new PrintWriter(wr));
		return wr.toString();
	}

	/**
	 * Returns false only when generation throws. ScoreCalculator.reset and PitSettings.configure
	 * come before the generator is built, so each generation starts after a reset and under the
	 * chosen options. A failed or throwing check still returns true and changes only the printed
	 * status, to FAIL, FAIL-NOGEN or FATAL.
	 */
	private boolean runTournament(int iteration) {
		ScoreCalculator.reset();
		String log = null;
		String fpath = null;
		TournamentData tdata = null;
		TournamentGenerator tgen = null;
		
		Date today = new Date();
		String timestamp = fileNameFormat.format(today);
		String status;
		
		try {
			PitSettings.configure(wmaFirst);
			// Without "cfg" the generator takes its defaults, as no properties are given.
			Properties properties = readConfig();
			tgen = (properties == null) ? new TournamentGenerator((String) null) : new TournamentGenerator(properties);
			tdata = tgen.generate();
			status = " OK ";
		} catch (Throwable e) {
			// When the generator exists, the tournament built so far is written as
			// FAIL<timestamp>.fid. If that write fails, the current round is set back to the
			// completed-round count and the write is retried. A retry that succeeds keeps the
			// first error in a .log file, while two failures combine both traces into a .err file.
			if (tgen != null) {
				fpath = fidPath("FAIL" + timestamp);
				try {
					tdata = tgen.getTournament();
					log = writeTrf(tdata, fpath);
					if (log != null) {
						String firstLog = log;
						ConfigValues config = tdata.getHeader();
						config.setCurrentRound(config.getCompletedRounds());
						log = writeTrf(tdata, fpath);
						if (log != null)
							log = firstLog + log;
						else
							writeLog(e, firstLog, fpath + ".log");
					}
				} catch (Throwable e2) {
					log = stackTrace(e2);
				}
				if (log != null) {
					print("PARTIAL GENERATION FAILED");
					writeLog(e, log, fpath + ".err");
				} else
					print("PARTIAL TRF " + fpath + " GENERATED!");
			} else {
				print("NO INFO FOR TOURNAMENT");
				fpath = "FAIL_" + iteration;
			}
			failures.add(fpath);
			return false;
		}
		
		// TRF generated, check for a possible failure
		try {
			// Checking uses the opposite PitSettings branch to the one used for generation.
			PitSettings.configure(!wmaFirst);
			if (!PairingChecker.isValid(tdata)) {
				fpath = fidPath(timestamp);
				failures.add(fpath);
				status = "FAIL";
				if (writeTrf(tdata, fpath) != null)
					status += "-NOGEN";
			}
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			status = "FATAL";
		}
		
		ConfigValues data = tdata.getHeader();
		print(String.format("%6d: players=%3d rounds=%2d seed=%16d date=%s %6s", 
				iteration, 
				data.getPlayersNumber(), 
				data.getRoundsNumber(), 
				tgen.getSeed(), 
				dateFormat.format(today), status));
		return true;
	}

	private void writeLog(Throwable e, String log, String fpath) {
		String msg = stackTrace(e) + "\n>>>>>\n" + log;
		try {
			FileOutputStream fos = new FileOutputStream(fpath);
			fos.write(msg.getBytes());
			fos.close();
		} catch (Exception e2) {
		}
	}

	/**
	 * Switches the static pairing options between two fixed settings. true sets SwitchLimit 0,
	 * WMAFirstRound 2 and WMAMaxPlayers 80; false sets SwitchLimit 1000 and WMAFirstRound 0 and
	 * leaves WMAMaxPlayers as last set.
	 */
	static class PitSettings extends OptionLoader {
		private static void configure(boolean wmaFirst) {
			if (wmaFirst) {
				setOption(Option.SwitchLimit, 0);
				setOption(Option.WMAFirstRound, 2);
				setOption(Option.WMAMaxPlayers, 80);
			} else {
				setOption(Option.SwitchLimit, 1000);
				setOption(Option.WMAFirstRound, 0);
			}
		}
	}

}
