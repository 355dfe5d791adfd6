package com.prironex.hexnetconfig;

final class StatusPollTask implements Runnable 
{
	/** reference to the profile selection frame */
	private ProfileSelectFrame frame;

	/** 
	 * initializes task with reference to the profile selection frame 
	 * @param frame parent frame
	 */
	StatusPollTask(ProfileSelectFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void run() 
	{
		try
		{
			/* update every half second for 4 seconds */
			for (int i = 0; i < 8; i++)
			{
				Thread.sleep(500);
				HexNetController hnc = HexNetController.getInstance();

				// Written from this background thread and read by the toggle listener on the event
				// thread.
				frame.wifiStatus = hnc.readCurrentProfile(frame.hwHandle);

				frame.statusLabel.setText("" + frame.wifiStatus);
			}
		}
		catch (Exception e)
		{
		}
	}
}
