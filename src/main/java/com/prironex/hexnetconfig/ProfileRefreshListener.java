package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reapplies the current pending profile.
 */
final class ProfileRefreshListener implements ActionListener {
	private ProfileSelectFrame frame;

	ProfileRefreshListener(final ProfileSelectFrame f) {
		this.frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		this.frame.applyProfile();
	}
}
