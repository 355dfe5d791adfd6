/*
 * Button handler that disposes the configuration window and then ends the JVM with status zero.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {

	private ManualWifiConfig window;

	ExitListener(ManualWifiConfig window) {
		this.window = window;
	}

	public final void actionPerformed(ActionEvent ev) {
		window.dispose();
		System.exit(0);
	}
}
