/*
 * Resets one stored profile slot after the user confirms. It puts default network info on the
 * shared controller singleton, writes it into the selected slot using the frame's config bytes,
 * and reloads the frame's profile list.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class DeleteProfileListener implements ActionListener {
	private ProfileSelectFrame frame;

	DeleteProfileListener(final ProfileSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		// listIndex holds the profile number taken from profileNums, not the list row; profile 1
		// is never reset here.
		if (this.frame.listIndex != 1) {
			int result = JOptionPane.showConfirmDialog(this.frame, Messages.getMessage("HexNetConfigMain.deleteconfirm") + this.frame.listIndex, Messages.getMessage("HexNetConfigMain.warningc"), JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				System.out.println("delete " + this.frame.listIndex);
				final HexNetController dev = HexNetController.getInstance();
				dev.netInfo = new HexNetInfo(); // set to some default
				dev.netInfo.ssid = Messages.getMessage("HexNetConfigMain.notconfigured");
				dev.netInfo.securityType = 0x00; // no security
				// Hostname bytes are encoded with the platform default charset.
				dev.netInfo.hostname = new String("hexnet").getBytes();
				dev.netInfo.ipMode = 1;
				dev.netInfo.mode = 0; // infrastructure
				dev.netInfo.keyIndex = 0;
				dev.netInfo.ipAddress = new byte[4];
				dev.netInfo.subnetMask = new byte[4];
				dev.netInfo.gateway = new byte[4];

				// netInfo is set before the write because the controller writes from its own
				// netInfo field.
				dev.writeNetInfo(this.frame.configBytes, this.frame.listIndex);
				this.frame.refreshProfileList();
			}
		}
	}
}
