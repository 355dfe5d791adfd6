/*
 * Back-button handler that shows the profile window at this window's screen position, then
 * disposes this window without saving its fields.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReturnToProfilesListener implements ActionListener {

	private ManualWifiConfig window;

	ReturnToProfilesListener(ManualWifiConfig window) {
		this.window = window;
	}

	public final void actionPerformed(ActionEvent ev) {
		window.profileFrame.setLocation(window.getLocation());
		window.profileFrame.setVisible(true);
		window.dispose();
	}
}
