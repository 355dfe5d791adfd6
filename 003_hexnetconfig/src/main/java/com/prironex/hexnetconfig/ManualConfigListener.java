package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ManualConfigListener implements ActionListener
{
	/** reference to the profile selection frame */
	private ProfileSelectFrame frame;

	/** initializes listener with reference to the profile selection frame */
	ManualConfigListener(ProfileSelectFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		// Opens the manual editor for the same device and mode, then hides this frame; the editor
		// returns through its parent reference.
		ManualWifiConfig mwf = new ManualWifiConfig(frame.hwHandle, frame.configMode);
		mwf.parent = frame;
		mwf.setLocation(frame.getLocation());
		mwf.setVisible(true);
		
		frame.setVisible(false);
	}
}
