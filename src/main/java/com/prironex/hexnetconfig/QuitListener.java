/*
 * Quit menu action: disposes the Wi-Fi select frame without going back to the main window.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class QuitListener implements ActionListener {
	private WifiSelectFrame frame;

	QuitListener(WifiSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		frame.dispose();
	}
}
