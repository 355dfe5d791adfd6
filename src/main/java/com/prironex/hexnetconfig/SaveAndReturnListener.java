/*
 * Save-button handler that writes the fields, moves back to the profile window at the same
 * position, and disposes this window.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveAndReturnListener implements ActionListener {

	private ManualWifiConfig window;

	SaveAndReturnListener(ManualWifiConfig window) {
		this.window = window;
	}

	public final void actionPerformed(ActionEvent ev) {
			window.saveFields();
			window.profileFrame.setLocation(window.getLocation());
			window.profileFrame.setVisible(true);
			window.dispose();
			// The refresh runs after saveFields, so the list can include what was just saved.
			window.profileFrame.refreshProfileList();
	}
}
