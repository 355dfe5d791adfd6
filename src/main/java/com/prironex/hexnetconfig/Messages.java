package com.prironex.hexnetconfig;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * String table loader
 */
public final class Messages
{
	/** a resource bundle holding the messages */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getName().toLowerCase());

	/**
	 * @param    key    a message key (property name)
	 * @return    the message's value, or "!" + key + "!" if it was not found
	 */
	public static String getMessage(String key) 
	{
		try 
		{
			return bundle.getString(key);
		} 
		catch (MissingResourceException e)
		{
			// A missing key yields "!key!" instead of throwing, so an absent translation shows up
			// visibly in the UI rather than failing the caller.
			return '!' + key + '!';
		}
	}
}
