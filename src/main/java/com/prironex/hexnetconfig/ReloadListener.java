/*
 * Reload button action that hands the press to the registration frame's refresh method.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadListener implements ActionListener {
	private RegFrame frame;

	ReloadListener(RegFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		frame.refresh();
	}
}
