package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;

/**
 * Greys out the list and raises the selected profile's priority on a background thread.
 */
final class PriorityUpListener implements ActionListener {
	ProfileSelectFrame frame;

	PriorityUpListener(final ProfileSelectFrame f) {
		frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		// This model is never attached to the list.
		DefaultListModel dl = new DefaultListModel();
		dl.addElement("");
		// Grey marks the list as stale; PriorityUpTask sets it back to black after the new model
		// is installed.
		this.frame.list.setForeground(Color.gray);

		// change the priority in a background thread
		new Thread(new PriorityUpTask(this)).start();
	}
}
