package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Waits for the passthroughs to finish, then sets up the registration form from the state and the
 * customer and serial data loaded.
 */
final class RegRefreshTask implements Runnable {
	private RegFrame frame;

	RegRefreshTask(RegFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void run() {
		int passthroughCount = 0;
		int ndx = 0, howMany = 10;

		// The loop waits for 10 passthroughs, giving up after 100 polls of 200 ms (20 s); the bar
		// shows count*10 percent.
		while ((passthroughCount < howMany) && (ndx < 100)) {
			ndx++;
			HexNetController controller = HexNetController.getInstance();
			passthroughCount = controller.passthroughCount;
			frame.progressBar.setValue(((passthroughCount * 100) / howMany));
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		frame.progressBar.setVisible(false);
		frame.statusLabel.setVisible(false);
		// States 1, 2, 11, 31 and 41 count as submitted; only 11 is shown as approved.
		if (frame.state == 1 || frame.state == 2 || frame.state == 11 || frame.state == 31
				|| frame.state == 41) {
			frame.successPanel.setVisible(true);
			frame.pack();
			if (frame.state == 11) {
				frame.statusLabel.setText("Request submitted successfully, request approved...");
			} else {
				frame.statusLabel.setText("Request submitted successfully, request pending...");
			}
			frame.statusLabel.setVisible(true);
			frame.submitted = true;
			frame.nameField.setVisible(false);
			frame.nameLabel.setVisible(false);
			frame.emailField.setVisible(false);
			frame.emailLabel.setVisible(false);
			frame.phoneField.setVisible(false);
			frame.phoneLabel.setVisible(false);
			frame.codeField.setVisible(false);
			frame.serialLabel.setVisible(false);
			frame.serialField.setVisible(false);
			frame.deviceLabel.setVisible(false);

			frame.formPanel.setSize(new Dimension(478, 134));
			frame.setPreferredSize(new Dimension(514, 400));
			frame.pack();
			frame.repaint();
		}

		// A null customerId is treated as length 0, which counts as a new customer.
		int idLen = 0;
		try {
			idLen = frame.customerId.length();
		} catch (Exception e) {
		}

		// New customer fields are opened only when nothing has been submitted yet.
		if ((idLen == 0) && (frame.submitted == false)) {
			frame.newCustomer = true;

			frame.nameField.setEnabled(true);
			frame.nameField.setEditable(true);
			frame.nameLabel.setForeground(Color.RED);

			frame.emailField.setEnabled(true);
			frame.emailField.setEditable(true);
			frame.emailLabel.setForeground(Color.RED);

			frame.phoneField.setEnabled(true);
			frame.phoneField.setEditable(true);
			frame.phoneLabel.setForeground(Color.RED);

			frame.addressLabel.setVisible(true);
			frame.addressField.setVisible(true);
			frame.addressField.setEnabled(true);
			frame.addressField.setEditable(true);
			frame.addressLabel.setForeground(Color.RED);

			frame.cityLabel.setVisible(true);
			frame.cityField.setVisible(true);
			frame.cityField.setEnabled(true);
			frame.cityField.setEditable(true);
			frame.cityLabel.setForeground(Color.RED);

			frame.zipField.setVisible(true);
			frame.zipField.setEnabled(true);
			frame.zipLabel.setVisible(true);
			frame.zipLabel.setForeground(Color.RED);

			frame.stateLabel.setVisible(true);

			frame.countryLabel.setVisible(true);

			frame.codeLabel.setVisible(true);
			frame.feeLabel.setVisible(true);
			frame.commentLabel.setVisible(true);
			frame.productLabel.setVisible(true);

			frame.serialLabel.setForeground(Color.RED);

			frame.codeField.setEditable(true);
			frame.codeField.setEnabled(true);

			frame.registerButton.setText(Messages.getMessage("RegFrame.btnRegister.text"));
			frame.registerButton.setVisible(true);

			frame.secondaryButton.setVisible(false);

			frame.setPreferredSize(new Dimension(514, 730));
			frame.pack();
		}

		int serialLen = 0;
		try {
			serialLen = frame.deviceSerial.length();
		} catch (Exception e) {
		}

		// With no serial, serial and feature code entry is opened; otherwise the feature button is
		// clicked in code.
		if (serialLen == 0) {
			frame.serialMissing = true;
			// Enable serial entry
			frame.serialField.setEditable(true);
			frame.serialField.setEnabled(true);
			frame.deviceLabel.setForeground(Color.RED);
			frame.serialLabel.setForeground(Color.RED);

			frame.codeField.setEditable(true);
			frame.codeField.setEnabled(true);
			frame.secondaryField.setEnabled(true);
			frame.secondaryField.setEditable(true);
			frame.secondaryLabel.setForeground(Color.RED);

			frame.tertiaryField.setEnabled(true);
			frame.tertiaryField.setEditable(true);
			frame.tertiaryLabel.setForeground(Color.RED);

			frame.featureButton.setVisible(true);

			frame.featurePanel.setVisible(true);

			frame.secondaryField.setVisible(true);
			frame.secondaryLabel.setVisible(true);
			frame.registerButton.setVisible(true);
			frame.requestButton.setText("Request Feature Code");
			frame.requestButton.setVisible(false);
			// A new customer keeps the taller 730-pixel height set above.
			if (frame.newCustomer == false) {
				frame.setPreferredSize(new Dimension(514, 570));
			}
			frame.pack();
		} else {
			// Simulate a click on the feature button
			frame.featureButton.doClick();
		}

		frame.formPanel.setVisible(true);
		frame.bottomPanel.setVisible(true);
		RegFrame.current.pack();
	}
}
