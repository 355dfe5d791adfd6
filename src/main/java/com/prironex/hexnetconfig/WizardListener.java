/*
 * Opens the profile wizard for the frame's config bytes and pending profile at this frame's
 * position, links it back through parent, and hides this frame.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WizardListener implements ActionListener {
	private ProfileSelectFrame frame;

	WizardListener(final ProfileSelectFrame f) {
		this.frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		final ProfileWizardFrame wizard = new ProfileWizardFrame(this.frame.configBytes, this.frame.pendingProfile);
		wizard.parent = this.frame;
		wizard.setLocation(this.frame.getLocation());
		wizard.setVisible(true);
		this.frame.setVisible(false);
	}
}
