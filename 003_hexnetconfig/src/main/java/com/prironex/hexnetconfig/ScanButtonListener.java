/*
 * Locks the scan and next buttons, shows the scan progress bar and starts a ScanTask on a new
 * thread, which reads the entries and unlocks the controls again.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScanButtonListener implements ActionListener {
	ProfileWizardFrame wizard;

	ScanButtonListener(ProfileWizardFrame wizard) {
		this.wizard = wizard;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		wizard.scanButton.setText(Messages.getMessage("HexNetConfigMain.scanning"));
		wizard.scanButton.setEnabled(false);
		wizard.scanProgress.setVisible(true);
		wizard.nextButton.setEnabled(false);
		Thread newThread = new Thread(new ScanTask(this));
		newThread.start();
	}
}
