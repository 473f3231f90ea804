package app.lookup;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to produce an index of enums based on upper-case name
 *
 * @param <T> the Enum (sub-)class for which the index is wanted
 */
public class EnumIndex<T extends Enum<?>> {

	/**
	 * Keys are upper-cased names; names differing only in case keep the last one.
	 */
	private Map<String, T> index = new HashMap<String, T>();

	/**
	 * Retrieve the enum corresponding to the given (down or up)case string
	 * 
	 * @param name
	 * @return the matching enum, or null if not found
	 */
	public T find(String name) {
		// A null name throws NullPointerException.
		return this.index.get(name.toUpperCase());
	}
	/**
	 * @param enums the array of choices for the target enum
	 */
	public EnumIndex(T[] enums) {
		for (T eachEnum : enums) {
			// Uses toString, so an enum overriding it is indexed by that text, not by its name().
			this.index.put(eachEnum.toString().toUpperCase(), eachEnum);
		}
	}
}
