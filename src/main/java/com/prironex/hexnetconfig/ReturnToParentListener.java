/*
 * Returns to the parent window at this frame's position, disposes this frame, then clears the
 * parent's busy state. When the parent is the main window, that also reloads its device list.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReturnToParentListener implements ActionListener {
	private ProfileSelectFrame frame;

	ReturnToParentListener(final ProfileSelectFrame f) {
		this.frame = f;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		this.frame.parent.setLocation(this.frame.getLocation());
		this.frame.parent.setVisible(true);
		this.frame.dispose();
		this.frame.parent.setBusy(false);
	}
}
