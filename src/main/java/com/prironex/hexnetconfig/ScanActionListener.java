package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;

/**
 * Greys out the list and starts a network scan on a background thread.
 */
final class ScanActionListener implements ActionListener {
	ProfileSelectFrame frame;

	ScanActionListener(final ProfileSelectFrame f) {
		frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		// This model is never attached to the list.
		DefaultListModel dl = new DefaultListModel();
		dl.addElement("");
		this.frame.list.setForeground(Color.gray);

		// scan in a background thread
		new Thread(new ScanTask(this)).start();
	}
}
