package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BackListener implements ActionListener
{
	/** reference to the profile selection frame */
	private ProfileSelectFrame frame;

	/** initializes listener with reference to the profile selection frame */	
	BackListener(ProfileSelectFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		/* return to the parent window */
		frame.parent.setLocation(frame.getLocation());
		frame.parent.setVisible(true);

		frame.dispose();
		frame.parent.setBusy(false);
	}
}
