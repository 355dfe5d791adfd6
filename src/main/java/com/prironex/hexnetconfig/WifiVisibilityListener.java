/*
 * Shows or hides the security section and its key controls according to the selected visibility
 * index.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class WifiVisibilityListener implements ActionListener {

	private ManualWifiConfig window;

	WifiVisibilityListener(ManualWifiConfig window) {
		this.window = window;
	}

	public final void actionPerformed(ActionEvent ev) {
		int selected = ((JComboBox) ev.getSource()).getSelectedIndex();

		// Index 0 hides the whole security section.
		if (selected == 0){
			window.securityPanel.setVisible(false);
			window.securitySectionLabel.setVisible(false);
		}
		else if (selected == 1){
			// Index 1 shows the section and the key index controls, leaving the show-password box
			// as it was.
			window.securityPanel.setVisible(true);
			window.securitySectionLabel.setVisible(true);
			window.keyIndexLabel.setVisible(true);
			window.keySlotBox.setVisible(true);
		}
		else if (selected == 2){
			// Index 2 shows the section but hides the key index controls and the show-password
			// box.
			window.securityPanel.setVisible(true);
			window.securitySectionLabel.setVisible(true);
			window.keyIndexLabel.setVisible(false);
			window.keySlotBox.setVisible(false);
			window.showPasswordBox.setVisible(false);
		}
	}
}
