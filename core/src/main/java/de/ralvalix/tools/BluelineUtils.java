/*
 * Static helpers: a commons-logging logger for a class, and upper-casing that returns null for
 * null.
 */
package de.ralvalix.tools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class BluelineUtils {
	private BluelineUtils() {
	}

	public static Log getLog(Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}

	public static String toUpper(String text) {
		return text == null ? null : text.toUpperCase();
	}
}
