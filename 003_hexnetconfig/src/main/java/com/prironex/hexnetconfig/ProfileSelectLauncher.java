/*
 * Opens a profile selection frame with no parent window, printing any construction failure instead
 * of rethrowing it.
 */
package com.prironex.hexnetconfig;

/**
 * opens the profile selection frame
 */
final class ProfileSelectLauncher implements Runnable 
{
	@Override
	public final void run()
	{
		try 
		{
			ProfileSelectFrame frame = new ProfileSelectFrame(null);
			frame.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
