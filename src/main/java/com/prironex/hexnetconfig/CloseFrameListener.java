/*
 * Closes the profile selection frame by disposing it; nothing is shown or notified afterwards.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseFrameListener implements ActionListener {
	private ProfileSelectFrame frame;

	CloseFrameListener(final ProfileSelectFrame f) {
		this.frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		this.frame.dispose();
	}
}
