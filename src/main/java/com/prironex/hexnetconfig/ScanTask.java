package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.DefaultListModel;

/**
 * Scans for the selected profile, then rebuilds and reselects the list. The Swing calls here are
 * handed to the event dispatch thread.
 */
final class ScanTask implements Runnable {
	private ScanActionListener listener;

	ScanTask(final ScanActionListener l) {
		listener = l;
	}

	@Override
	public final void run() {
		EventQueue.invokeLater(() -> {
			listener.frame.button_4.setEnabled(false);
			listener.frame.button_111.setEnabled(false);
		});
		HexNetController hex = HexNetController.getInstance();
		hex.changePriority(listener.frame.configBytes, listener.frame.listIndex, 1);
		listener.frame.buildProfileList();
		DefaultListModel dl = new DefaultListModel();
		for (int i = 0; i < listener.frame.profileLabels.size(); i++) {
			dl.addElement(listener.frame.profileLabels.get(i));
		}
		EventQueue.invokeLater(() -> {
			listener.frame.list.setModel(dl);
			listener.frame.list.setForeground(Color.black);
			// The selection is restored by profile number after the model has been replaced.
			listener.frame.selectProfile(listener.frame.listIndex);
		});
	}
}
