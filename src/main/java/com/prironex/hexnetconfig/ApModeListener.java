/*
 * Switches to mode 1 and saves it only when status is not already 1, then returns to the main
 * window either way.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApModeListener implements ActionListener {
	private WifiSelectFrame frame;

	ApModeListener(WifiSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (frame.status != 1) {
			frame.mode = 1;
			frame.saveMode();
		}
		frame.goBack();
	}
}
