/*
 * Runs off the event thread after a successful name write. It starts ServerDataFetchTask on a
 * further thread, blocks until that task releases latch2, and then reports the result read from
 * the frame's registerStatus. Afterwards it restores the default cursor, the four button texts
 * from Messages and their enabled state, and counts down the latch it was given.
 */
package com.prironex.hexnetconfig;

import java.awt.Cursor;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

final class RegisterTask implements Runnable {
	final RegisterButtonListener parent;
	private final CountDownLatch latch;

	RegisterTask(RegisterButtonListener parent, CountDownLatch latch) {
		this.parent = parent;
		this.latch = latch;
	}

	@Override
	public final void run() {
		final CountDownLatch latch2 = new CountDownLatch(1);

		ServerDataFetchTask task2 = new ServerDataFetchTask(this, latch2);
		Thread regData2 = new Thread(task2);
		regData2.start();

		try {
			// An interrupt only prints the stack trace; the status is then read whether or not the
			// fetch has finished.
			latch2.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		// Only 1 counts as success; any other value shows the failure dialog.
		if (parent.frame.registerStatus == 1) {
			JOptionPane.showMessageDialog(parent.frame, "Customer registration " + "successful", "Success",
					JOptionPane.WARNING_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(parent.frame, "Customer " + "registration failed", "Error",
					JOptionPane.ERROR_MESSAGE);
		}

		Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		parent.frame.setCursor(defaultCursor);

		parent.frame.registerButton.setText(Messages.getMessage("RegFrame.btnRegister.text"));
		parent.frame.registerButton.setEnabled(true);

		parent.frame.requestButton.setEnabled(true);
		parent.frame.requestButton.setText(Messages.getMessage("RegFrame.btnNewButton.text_1"));
		parent.frame.customerFormButton.setText(Messages.getMessage("RegFrame.btnNewButton.text_2"));
		parent.frame.customerFormButton.setEnabled(true);
		parent.frame.reloadButton.setText(Messages.getMessage("RegFrame.btnNewButton.text_3"));
		parent.frame.reloadButton.setEnabled(true);
		parent.frame.pack();
		latch.countDown();
	}
}
