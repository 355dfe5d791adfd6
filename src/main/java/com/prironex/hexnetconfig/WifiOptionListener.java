/*
 * Adjusts the security and IP controls when the connection option changes.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class WifiOptionListener implements ActionListener {

	private ManualWifiConfig window;

	WifiOptionListener(ManualWifiConfig window) {
		this.window = window;
	}

	public final void actionPerformed(ActionEvent ev) {
		int selected = ((JComboBox) ev.getSource()).getSelectedIndex();

		if (selected == 0){
			// Index 0 re-enables the security choice and sets IP mode 0, but does not re-show a
			// security panel hidden by another option.
			window.ipModeBox.setSelectedIndex(0);
			window.securityBox.setEnabled(true);
			window.securityTypeLabel.setEnabled(true);
		}
		else if (selected == 1){
			// Index 1 hides security, forces security index 0 and locks it, and selects IP mode 1.
			window.securityPanel.setVisible(false);
			window.securitySectionLabel.setVisible(false);
			window.ipModeBox.setSelectedIndex(1);
			window.securityBox.setSelectedIndex(0);
			window.securityBox.setEnabled(false);
			window.securityTypeLabel.setEnabled(false);
		}
		else if (selected == 2){
			window.securityPanel.setVisible(false);
			window.securitySectionLabel.setVisible(false);
			window.ipModeBox.setSelectedIndex(0);
			window.securityBox.setSelectedIndex(0);
			window.securityBox.setEnabled(false);
			window.securityTypeLabel.setEnabled(false);
			// Index 2 works like index 1 but selects IP mode 0 and fills in fixed default
			// addresses.
			window.ipField.setText("192.168.0.1");
			window.maskField.setText("255.255.255.0");
			window.gatewayField.setText("192.168.0.1");
		}
	}
}
