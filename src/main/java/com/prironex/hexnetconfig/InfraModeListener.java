/*
 * Switches to mode 2 and saves it only while status is 1, then returns to the main window either
 * way.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class InfraModeListener implements ActionListener {
	private WifiSelectFrame frame;

	InfraModeListener(WifiSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (frame.status == 1) {
			frame.mode = 2;
			frame.saveMode();
		}
		frame.goBack();
	}
}
