package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the button click to RegFrame.refresh.
 */
final class RegActionListener implements ActionListener {
	private RegFrame frame;

	RegActionListener(RegFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		frame.refresh();
	}
}
