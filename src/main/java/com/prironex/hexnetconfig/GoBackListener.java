/*
 * Returns from the Wi-Fi select frame to the main window through goBack, without saving any mode.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GoBackListener implements ActionListener {
	private WifiSelectFrame frame;

	GoBackListener(WifiSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		frame.goBack();
	}
}
