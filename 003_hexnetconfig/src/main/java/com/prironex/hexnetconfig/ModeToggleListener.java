/*
 * Switches the profile frame between configMode 1 and 2 based on frame.wifiStatus. A status of 1
 * selects profile 2 and sets mode 2. Any other status selects the first list entry and sets mode
 * 1. Both branches relabel the toggle button and refresh.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ModeToggleListener implements ActionListener 
{
	/** reference to the profile selection frame */
	private ProfileSelectFrame frame;

	/** initializes listener with reference to the profile selection frame */
	ModeToggleListener(ProfileSelectFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		if (frame.wifiStatus != 1)
		{
			frame.profileSelector.setSelectedIndex(0);
			frame.configMode = 1;

			frame.modeToggleButton.setText(Messages.getMessage("HexNetConfigMain.use2_8"));
			frame.refresh();
		}
		else
		{
			frame.selectProfile(2);

			frame.configMode = 2;

			frame.modeToggleButton.setText(Messages.getMessage("HexNetConfigMain.useap"));
			frame.refresh();
		}
	}
}
