/*
 * Supplies the tournament a tool works on, doing all its work during construction. A TRF file
 * named by the in parameter is parsed when it exists and loads; otherwise a tournament is
 * generated. When out names a file whose parent directory exists, the tournament is also written
 * there as a player-card report, and that name becomes fileName.
 */
package jalsafen.tiebreak;

import app.tournament.model.TournamentData;
import app.report.PlayerCardReport;
import app.report.io.RecordReader;
import app.report.io.TrfFormatException;
import app.report.io.TrfParser;
import jalsafen.generator.TournamentGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;

public class TournamentLoader {
	private static Log log = null;
	private ToolTask task;
	private TournamentData tournament;
	private String fileName;

	TournamentLoader(ToolTask task) {
		this.task = task;
		TournamentData data = loadInput();
		if (data == null) {
			String configFile = task.getParam("config");
			String modelFile = task.getParam("model");
			TournamentGenerator generator = null;
			// The seed applies only on the generation path. A readable model file overrides config
			// when both exist; a model that fails to load leaves the config generator in place,
			// and with neither file the generator uses its defaults.
			applySeed();
			if ((configFile != null) && new File(configFile).exists()) {
				generator = new TournamentGenerator(configFile);
			}
			if ((modelFile != null) && new File(modelFile).exists()) {
				try {
					generator = new TournamentGenerator(loadFile(modelFile));
				} catch (Exception e1) {}
			}
			if (generator == null)
				generator = new TournamentGenerator((String) null);
			data = generator.generate();
		}
		String outFile = task.getParam("out");
		if (outFile != null && new File(outFile).getAbsoluteFile().getParentFile().exists()) {
			try {
				// Each '%' in the output name becomes the current time in milliseconds, so
				// out:run%.trf names a new file on each run.
				outFile = outFile.replace("%", "" + new Date().getTime());
				new PlayerCardReport(data).logPhase(outFile);
				fileName = new File(outFile).getName();
			} catch (IOException e) {}
		}
		tournament = data;
	}

	private void applySeed() {
		String sval = task.getParam("seed");
		if (sval == null)
			return;
		try {
			TournamentGenerator.seed = Long.valueOf(sval);
		} catch (Exception e) {
			// an invalid seed is ignored
		}
	}

	private TournamentData loadInput() {
		TournamentData tdata = null;
		String input = task.getParam("in");
		if ((input != null) && (new File(input).exists())) {
			try {
				tdata = loadFile(input);
				fileName = new File(input).getName();
			} catch (Exception e) {
				tdata = null;
			}
		}
		return tdata;
	}

	private TournamentData loadFile(String input) throws IOException, TrfFormatException {
		RecordReader reader = new TrfParser();
		reader.readFile(new File(input));
		return reader.finishModel();
	}

	String getFileName() {
		return fileName;
	}

	TournamentData getTournament() {
		return tournament;
	}
}
