/*
 * Resets one stored profile on the device to default settings once the user confirms. On a click
 * it reads the frame's selected profile number and asks a yes/no question. On yes it puts a fresh
 * HexNetInfo with default values on the controller singleton, writes that profile through the
 * frame's hardware handle, and reloads the frame's profile list so it shows the reset entry.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class DeleteProfileListener implements ActionListener
{
	/** reference to the profile selection frame */
	private ProfileSelectFrame frame;

	/** initializes listener with reference to the profile selection frame */
	DeleteProfileListener(ProfileSelectFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) 
	{
		// Profile 1 never reaches the confirmation dialog; every other number does.
		if (frame.selectedProfile != 1)
		{
			int deleteResult = JOptionPane.showConfirmDialog(frame, Messages.getMessage("HexNetConfigMain.deleteconfirm") + frame.selectedProfile, Messages.getMessage("HexNetConfigMain.warningc"), JOptionPane.YES_NO_OPTION);

			if (deleteResult == JOptionPane.YES_OPTION)
			{
				System.out.println("delete " + frame.selectedProfile);
				HexNetController hnc = HexNetController.getInstance();
				// writeNetInfo is passed only the handle and profile number, so these values are
				// set on the shared hnc.netInfo before the write.
				hnc.netInfo = new HexNetInfo();

				/* reset to defaults */
				hnc.netInfo.ssid = Messages.getMessage("HexNetConfigMain.notconfigured");
				hnc.netInfo.securityType = 0;
				hnc.netInfo.hostname = new String("hexnet").getBytes();
				hnc.netInfo.ipMode = 1;
				hnc.netInfo.mode = 0;
				hnc.netInfo.keyIndex = 0;
				hnc.netInfo.ipAddress = new byte[4];
				hnc.netInfo.subnetMask = new byte[4];
				hnc.netInfo.gateway = new byte[4];

				hnc.writeNetInfo(frame.hwHandle, frame.selectedProfile);
				// Reloads after the write so the list reads back the reset profile.
				frame.reloadProfiles();
			}
		}
	}
}
