/*
 * Swaps this Wi-Fi select frame for a ProfileSelectFrame over the same device data, at the same
 * position and size; the new frame keeps this one in parent, hidden rather than disposed.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AdvancedListener implements ActionListener {
	private WifiSelectFrame frame;

	AdvancedListener(WifiSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		ProfileSelectFrame selectFrame = new ProfileSelectFrame(frame.data);
		selectFrame.parent = frame;
		selectFrame.setLocation(frame.getLocation());
		selectFrame.setSize(frame.getWidth(), frame.getHeight());
		selectFrame.setVisible(true);
		frame.setVisible(false);
	}
}
