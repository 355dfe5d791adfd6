/*
 * Button handler that only calls the frame's applyProfile; ModeToggleListener calls the same
 * method after setting pendingProfile itself.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Makes the pending profile the active one.
 */
final class SetActiveListener implements ActionListener {
	private ProfileSelectFrame frame;

	SetActiveListener(final ProfileSelectFrame f) {
		this.frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		this.frame.applyProfile();
	}
}
