package app.settings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Lightweight wrapper to read-only properties as poured into a configuration
 * object of class Properties (POJO).
 * 
 * @see java.util.Properties where applicable
 */
public class Config {
	/**
	 * Not assigned anywhere in this class, so it stays null.
	 */
	private static Log log = null;

	/**
	 * Singleton
	 */
	private static Config instance = new Config();
	
	/** The source of settings */
	private Properties properties = null;
	
	/**
	 * Loads the settings from the "config.properties" resource
	 */
	private Config() {
		try (InputStream is = ClassLoader.getSystemResourceAsStream("config.properties")) {
			this.properties = new Properties();
			// A missing resource gives a null stream and no settings, as a missing file would.
			if (is != null) { this.properties.load(is); }
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {	
			this.properties = null;	// load error unspecific
		}
	}
	/**
	 * Setting with default
	 * 
	 * @param key
	 * @param defaultValue
	 * @return the given setting, or defaultValue if missing or "null"
	 */
	public static String getValue(String key, String defaultValue) {
		if (instance.properties == null) {
			throw new RuntimeException("Configuration not setup yet");
		}
		String value = instance.properties.getProperty(key);
		// The text "null", in any case, is treated the same as a missing key.
		return (value == null || value.toLowerCase().equals("null")) ? defaultValue : value;
	}
	/**
	 * Setting is required
	 
	 * @param key
	 * @return the given setting or crash
	 */
	public static String getRequired(String key) {
		String value = getValue(key, null);
		if (value == null) {
			throw new RuntimeException("Missing mandatory key " + key);
		}
		return value;
	}
	/**
	 * Setting is boolean
	 * 
	 * @param key
	 * @param defaultValue
	 * @return true if the setting is "true" (any case)
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		// Anything other than "true", ignoring case, reads as false.
		return Boolean.valueOf( getValue(key, String.valueOf(defaultValue)) );
	}
	
	/**
	 * Property name resolution: the full key is looked up first;
	 * <br> if missing, the part after the first dot is looked up instead
	 *  
	 *  @param name	the key to look up
	 *  @param defaultValue the value to return if not found
	 *  @param required whether a missing fallback key is an error
	 */
	private static String lookupValue(String name, String defaultValue, boolean required) {
		// A full key present with the value "null" returns the default and does not fall back.
		if (instance.properties.containsKey(name)) {
			return getValue (name, defaultValue);
		}
		int dotIndex = name.indexOf('.');	// Has no prefix
		if (dotIndex < 0) {
			// Keys without a dot fail outright when absent, even with a default given.
			throw new RuntimeException("Unallowable dotless key " + name);
		}
		// Only the first prefix is stripped: "a.b.c" falls back to "b.c".
		String fallbackKey = name.substring(dotIndex+1);
		return required ? getRequired(fallbackKey) : getValue(fallbackKey, defaultValue);
	}
	/**
	 * @param key
	 * @return the setting or the default
	 */
	public static String getValueOr(String key, String defaultValue) {
		return lookupValue (key, defaultValue, false);
	}
}
