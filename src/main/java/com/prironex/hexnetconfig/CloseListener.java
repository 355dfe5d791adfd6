package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseListener implements ActionListener
{
	/** reference to the profile selection frame */
	private ProfileSelectFrame frame;

	/** initializes listener with reference to the profile selection frame */
	CloseListener(ProfileSelectFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		// Disposes without showing any parent, unlike BackListener.
		frame.dispose();
	}
}
