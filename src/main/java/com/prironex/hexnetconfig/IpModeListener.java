/*
 * Enables or disables the static address fields and their labels according to the selected IP mode
 * index.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class IpModeListener implements ActionListener {

	private ManualWifiConfig window;

	IpModeListener(ManualWifiConfig window) {
		this.window = window;
	}

	public final void actionPerformed(ActionEvent ev) {
		int selected = ((JComboBox) ev.getSource()).getSelectedIndex();

		// Indices 0 and 1 both lock the address, mask and gateway fields and their labels, so the
		// values already typed are kept but cannot be edited.
		if (selected == 0){
			window.ipField.setEnabled(false);
			window.maskField.setEnabled(false);
			window.gatewayField.setEnabled(false);
			window.maskLabel.setEnabled(false);
			window.gatewayLabel.setEnabled(false);
			window.ipLabel.setEnabled(false);
		}
		else if (selected == 1){
			window.ipField.setEnabled(false);
			window.maskField.setEnabled(false);
			window.gatewayField.setEnabled(false);
			window.maskLabel.setEnabled(false);
			window.gatewayLabel.setEnabled(false);
			window.ipLabel.setEnabled(false);
		}
		else if (selected == 2){
			// Only index 2 unlocks all six controls for manual entry; any other index leaves them
			// unchanged.
			window.ipField.setEnabled(true);
			window.maskField.setEnabled(true);
			window.gatewayField.setEnabled(true);
			window.maskLabel.setEnabled(true);
			window.gatewayLabel.setEnabled(true);
			window.ipLabel.setEnabled(true);
		}
	}
}
