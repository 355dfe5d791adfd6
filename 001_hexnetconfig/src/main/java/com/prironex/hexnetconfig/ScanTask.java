package com.prironex.hexnetconfig;

import java.awt.Color;

import javax.swing.DefaultListModel;

/**
 * Scans for the selected profile, then rebuilds and reselects the list. The Swing calls here run
 * off the event dispatch thread.
 */
final class ScanTask implements Runnable {
	private ScanActionListener listener;

	ScanTask(final ScanActionListener l) {
		listener = l;
	}

	@Override
	public final void run() {
		listener.frame.moveUpButton.setEnabled(false);
		listener.frame.moveDownButton.setEnabled(false);
		DeviceInterface hex = DeviceInterface.getInstance();
		hex.scanNetworks(listener.frame.configBytes, listener.frame.listIndex, 1);
		listener.frame.buildProfileList();
		DefaultListModel dl = new DefaultListModel();
		for (int i = 0; i < listener.frame.profileLabels.size(); i++) {
			dl.addElement(listener.frame.profileLabels.get(i));
		}
		listener.frame.profileList.setModel(dl);
		listener.frame.profileList.setForeground(Color.black);
		// The selection is restored by profile number after the model has been replaced.
		listener.frame.selectProfile(listener.frame.listIndex);
	}
}
