/*
 * Handles the register button: it opens a connection to the registration server, then writes the
 * name typed in the frame's input field through the controller. Only if both calls return 0 does
 * it lock the frame and hand off to RegisterTask on a new thread. Either failure shows an error
 * dialog and returns with the controls untouched.
 */
package com.prironex.hexnetconfig;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

final class RegisterButtonListener implements ActionListener {
	RegFrame frame;

	RegisterButtonListener(RegFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		int writeStatus;
		HexNetController controller = HexNetController.getInstance();
		// Connect
		ProxyChannel channel = ProxyChannel.open("regserver.example", 12000);
		// A non-zero result means no server connection, so nothing is written and the buttons stay
		// enabled.
		writeStatus = channel.connect(0);
		if (writeStatus != 0) {
			JOptionPane.showMessageDialog(frame,
					"Internet access required to " + "be able to display and change registration info.",
					"Unable to connect to server", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// New customer
		final CountDownLatch latch = new CountDownLatch(1);

		String name = frame.inputField.getText();
		try {
			// If writeName throws, writeStatus is set to -1, so the check below fails.
			writeStatus = controller.writeName(RegFrame.frameData, name);
			System.out.println("send info");
		} catch (Exception ex) {
			ex.printStackTrace();
			writeStatus = -1;
		}

		if (writeStatus != 0) {
			JOptionPane.showMessageDialog(frame, "Customer Registration " + "failed", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// All four buttons read "Please wait..." and stay disabled until RegisterTask restores
		// their texts and enables them again.
		frame.registerButton.setText("Please wait...");
		frame.registerButton.setEnabled(false);
		frame.requestButton.setText("Please wait...");
		frame.requestButton.setEnabled(false);
		frame.customerFormButton.setText("Please wait...");
		frame.customerFormButton.setEnabled(false);
		frame.reloadButton.setText("Please wait...");
		frame.reloadButton.setEnabled(false);

		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		frame.setCursor(waitCursor);

		// Kick off server thread
		RegisterTask task = new RegisterTask(this, latch);
		// Nothing in this method waits on the latch; the task counts it down after restoring the
		// controls.
		Thread regData = new Thread(task);
		regData.start();
	}

}
