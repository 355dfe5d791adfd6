package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WizardListener implements ActionListener
{
	/** reference to the profile selection frame */
	private ProfileSelectFrame frame;

	/** initializes listener with reference to the profile selection frame */
	WizardListener(ProfileSelectFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		// Same handoff as the manual editor: the wizard is placed over this frame and this frame
		// is hidden until it returns.
		ProfileWizardFrame wizard = new ProfileWizardFrame(frame.hwHandle, frame.configMode);
		wizard.parent = frame;
		wizard.setLocation(frame.getLocation());
		wizard.setVisible(true);

		frame.setVisible(false);
	}
}
