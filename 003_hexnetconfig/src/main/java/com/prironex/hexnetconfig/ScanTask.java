package com.prironex.hexnetconfig;

import java.awt.EventQueue;

/**
 * Reads the wizard's entries from the device, then restores the controls that ScanButtonListener
 * disabled.
 */
final class ScanTask implements Runnable {
	private ScanButtonListener owner;

	ScanTask(ScanButtonListener listener) {
		owner = listener;
	}

	@Override
	public final void run() {
		HexNetController controller = HexNetController.getInstance();
		// The entry list is replaced before loadEntries runs, so the wizard sees only the new
		// scan.
		owner.wizard.entries = controller.readEntries(owner.wizard.data);
		// The controls are only restored after the read returns, so they stay locked while the
		// read is running. The Swing calls run on the event thread.
		EventQueue.invokeLater(() -> {
			owner.wizard.loadEntries(owner.wizard.entries);
			owner.wizard.scanButton.setText(Messages.getMessage("HexNetConfigMain.refresh3"));
			owner.wizard.scanButton.setEnabled(true);
			owner.wizard.scanProgress.setVisible(false);
			owner.wizard.nextButton.setEnabled(true);
		});
	}
}
