/*
 * Toggles between profile 1 and profile 2 from one button. It selects the target in the list,
 * records it as pending, relabels the button for the next toggle and applies it.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ModeToggleListener implements ActionListener {
	private ProfileSelectFrame frame;

	ModeToggleListener(final ProfileSelectFrame profileSelectFrame) {
		this.frame = profileSelectFrame;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		// switch to profile 1 unless it is already active, otherwise switch to profile 2
		if (this.frame.activeProfile != 1) {
			// Profile 1 is chosen through list row 0, while profile 2 goes through selectProfile.
			frame.list.setSelectedIndex(0);
			this.frame.pendingProfile = 1;
			this.frame.useApButton.setText(Messages.getMessage("HexNetConfigMain.use2_8"));
			this.frame.applyProfile();
		} else {
			this.frame.selectProfile(2);
			this.frame.pendingProfile = 2;
			this.frame.useApButton.setText(Messages.getMessage("HexNetConfigMain.useap"));
			this.frame.applyProfile();
		}
	}
}
