package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.DefaultListModel;

/**
 * Raises the selected profile's priority, then rebuilds and reselects the list. The Swing calls here are
 * handed to the event dispatch thread.
 */
final class PriorityUpTask implements Runnable {
	private PriorityUpListener listener;

	PriorityUpTask(final PriorityUpListener l) {
		listener = l;
	}

	@Override
	public final void run() {
		EventQueue.invokeLater(() -> {
			listener.frame.moveUpButton.setEnabled(false);
			listener.frame.moveDownButton.setEnabled(false);
		});
		HexNetController hex = HexNetController.getInstance();
		// Step +1 raises the priority; PriorityDownTask does the same apart from passing -1.
		hex.changePriority(listener.frame.configBytes, listener.frame.listIndex, 1);
		listener.frame.buildProfileList();
		// Filled on this worker thread and handed to the list only inside invokeLater, after
		// buildProfileList has finished.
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
