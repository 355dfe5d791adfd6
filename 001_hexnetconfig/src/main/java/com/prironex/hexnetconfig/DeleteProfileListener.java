package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Deletes the selected profile after a yes/no confirmation; profile 1 can never be deleted.
 */
final class DeleteProfileListener implements ActionListener {
	private ProfileSelectFrame frame;

	DeleteProfileListener(final ProfileSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		if (this.frame.listIndex != 1) {
			int result = JOptionPane.showConfirmDialog(this.frame, Messages.getMessage("HexNetConfigMain.deleteconfirm") + this.frame.listIndex, Messages.getMessage("HexNetConfigMain.warningc"), JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				System.out.println("delete " + this.frame.listIndex);
				final DeviceInterface dev = DeviceInterface.getInstance();
				// The current config is reset to placeholder values before the delete call, so the
				// device interface sees defaults rather than the removed profile.
				dev.currentConfig = new ConfigData(); // set to some default
				dev.currentConfig.name = Messages.getMessage("HexNetConfigMain.notconfigured");
				dev.currentConfig.flags = 0x00; // no security
				dev.currentConfig.payload = new String("hexnet").getBytes();
				dev.currentConfig.channel = 1;
				dev.currentConfig.mode = 0; // infrastructure
				dev.currentConfig.security = 0;
				dev.currentConfig.key = new byte[4];
				dev.currentConfig.hash = new byte[4];
				dev.currentConfig.salt = new byte[4];

				// The list is rebuilt afterwards so that it matches the profile table after
				// deletion.
				dev.deleteProfile(this.frame.configBytes, this.frame.listIndex);
				this.frame.refreshProfileList();
			}
		}
	}
}
