/*
 * Base for command-line tools selected by an argument of the form --key=params, where params is a
 * ';'-separated list of name:value pairs such as --pit=pits:50;seed:7. create picks the first
 * ToolKind whose key matches, instantiates it through its no-argument constructor and only then
 * parses the parameters, so subclass constructors cannot read them.
 */
package jalsafen.tiebreak;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class ToolTask {
	private static Log log = null;
	private Map<String, String> params = new HashMap<String, String>();

	public abstract void execute();

	/**
	 * Returns null for an unknown key, or when instantiation or parsing throws.
	 */
	public static ToolTask create(String arg) {
		assert arg.startsWith("--");
		for (ToolKind kind : ToolKind.values()) {
			String prefix = "--" + kind.getKey() + "=";
			if (arg.startsWith(prefix)) {
				try {
					ToolTask task = kind.getTaskClass().newInstance();
					task.parseArgs(arg.substring(prefix.length()));
					return task;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	void parseArgs(String arg) {
		for (String tuple : arg.split(";")) {
			// Splits at the first ':', so values may contain ':'. Tuples without one are skipped,
			// and a repeated name keeps its last value.
			int pos = tuple.indexOf(":");
			if (pos >= 0) {
				params.put(tuple.substring(0, pos), tuple.substring(pos + 1));
			}
		}

	}

	String getParam(String key) {
		return (!params.containsKey(key)) ? null : params.get(key);
	}

	private enum ToolKind {
		PIT("pit", PitRunner.class),
		TBEVAL("tbeval", TieBreakEvaluator.class),
		UPE("upe", TiebreakReport.class),
		FIC("fic", PairingExceptionReport.class),;

		private Class<? extends ToolTask> taskClass;
		private String key;

		ToolKind(String key, Class<? extends ToolTask> taskClass) {
			this.key = key;
			this.taskClass = taskClass;
		}

		Class<? extends ToolTask> getTaskClass() {
			return taskClass;
		}

		String getKey() {
			return key;
		}
	}
}
