/*
 * Looks up strings in the messages resource bundle, which is loaded once at class initialization;
 * a missing key comes back wrapped in exclamation marks, for example "title" gives "!title!".
 */
package com.prironex.hexnetconfig;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class for message handling.
 */
public final class Messages {

	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("com.prironex.hexnetconfig.messages");

	public static String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
