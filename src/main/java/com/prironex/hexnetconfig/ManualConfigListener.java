/*
 * Opens the manual configuration window for the frame's pending profile at the same screen
 * position, gives it a reference back through profileFrame, and hides this frame.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ManualConfigListener implements ActionListener {
	private ProfileSelectFrame frame;

	ManualConfigListener(final ProfileSelectFrame f) {
		this.frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		final ManualWifiConfig config = new ManualWifiConfig(this.frame.configBytes, this.frame.pendingProfile);
		config.profileFrame = this.frame;
		config.setLocation(this.frame.getLocation());
		config.setVisible(true);
		this.frame.setVisible(false);
	}
}
