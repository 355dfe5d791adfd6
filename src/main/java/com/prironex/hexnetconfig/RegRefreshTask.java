/*
 * Prepares the registration form once loading is done. It polls the controller until ten
 * passthroughs are counted, then picks the layout from frame.state, firstValue and secondValue in
 * that order. A submitted state hides the customer fields and sets submitted, which keeps the
 * new-customer form below closed. An empty customer id opens the full customer form with red
 * required labels. An empty cloud account opens the account fields; otherwise the existing-account
 * option is clicked. Last, it shows the form and bottom panels and packs RegFrame.instance.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Waits for the passthroughs to finish, then sets up the registration form from the state and the
 * customer id and cloud account loaded.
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

		// Polls every 200 ms until passthroughCount reaches howMany and gives up after 100 polls,
		// about 20 seconds of sleep, so the form is set up even if the count never reaches 10.
		while ((passthroughCount < howMany) && (ndx < 100)) {
			ndx++;
			HexNetController controller = HexNetController.getInstance();
			passthroughCount = controller.passthroughCount;
			// Example: 4 of 10 passthroughs done gives 4*100/10 = 40 percent.
			frame.progressBar.setValue(((passthroughCount * 100) / howMany));
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		frame.progressBar.setVisible(false);
		frame.statusLabel.setVisible(false);
		// These five states get the submitted-request view; only 11 gets the approved text, and
		// the others get the pending text.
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
			// This is set before the customer id check, so a submitted request never reopens the
			// new-customer form.
			frame.submitted = true;
			frame.customerName.setVisible(false);
			frame.nameLabel.setVisible(false);
			frame.email.setVisible(false);
			frame.emailLabel.setVisible(false);
			frame.phone.setVisible(false);
			frame.phoneLabel.setVisible(false);
			frame.email.setVisible(false);
			frame.emailLabel.setVisible(false);
			frame.username.setVisible(false);
			frame.usernameLabel.setVisible(false);

			// The form panel shrinks and the frame gets a 514 by 400 preferred size to fit the
			// remaining success view.
			frame.formPanel.setSize(new Dimension(478, 134));
			frame.setPreferredSize(new Dimension(514, 400));
			frame.pack();
			frame.repaint();
		}

		// A null firstValue (customer id) is treated as length 0, which counts as a new customer.
		int idLen = 0;
		try {
			idLen = frame.firstValue.length();
		} catch (Exception e) {
		}

		if ((idLen == 0) && (frame.submitted == false)) {
			frame.formEnabled = true;

			frame.customerName.setEnabled(true);
			frame.customerName.setEditable(true);
			frame.nameLabel.setForeground(Color.RED);

			frame.email.setEnabled(true);
			frame.email.setEditable(true);
			frame.emailLabel.setForeground(Color.RED);

			frame.phone.setEnabled(true);
			frame.phone.setEditable(true);
			frame.phoneLabel.setForeground(Color.RED);

			frame.addressLabel.setVisible(true);
			frame.address.setVisible(true);
			frame.address.setEnabled(true);
			frame.address.setEditable(true);
			frame.addressLabel.setForeground(Color.RED);

			frame.cityLabel.setVisible(true);
			frame.city.setVisible(true);
			frame.city.setEnabled(true);
			frame.city.setEditable(true);
			frame.cityLabel.setForeground(Color.RED);

			frame.postalCode.setVisible(true);
			frame.postalCode.setEnabled(true);
			frame.zipLabel.setVisible(true);
			frame.zipLabel.setForeground(Color.RED);

			frame.stateLabel.setVisible(true);

			frame.countryLabel.setVisible(true);

			frame.codeLabel.setVisible(true);
			frame.feeLabel.setVisible(true);
			frame.commentLabel.setVisible(true);
			frame.productLabel.setVisible(true);

			frame.emailLabel.setForeground(Color.RED);

			frame.email.setEditable(true);
			frame.email.setEnabled(true);

			frame.registerButton.setText(Messages.getMessage("RegFrame.btnRegister.text"));
			frame.registerButton.setVisible(true);

			frame.customerFormButton.setVisible(false);

			// The full customer form needs the tallest layout, 514 by 730.
			frame.setPreferredSize(new Dimension(514, 730));
			frame.pack();
		}

		int serialLen = 0;
		try {
			// As with firstValue, a null secondValue leaves the length at 0 and is handled as no
			// cloud account.
			serialLen = frame.secondValue.length();
		} catch (Exception e) {
		}

		// With no cloud account, the account fields are opened; otherwise the existing-account option is
		// clicked in code.
		if (serialLen == 0) {
			frame.cloudMode = true;
			// Enable account entry
			frame.username.setEditable(true);
			frame.username.setEnabled(true);
			frame.usernameLabel.setForeground(Color.RED);
			frame.emailLabel.setForeground(Color.RED);

			frame.email.setEditable(true);
			frame.email.setEnabled(true);
			frame.password.setEnabled(true);
			frame.password.setEditable(true);
			frame.passwordLabel.setForeground(Color.RED);

			frame.confirmPassword.setEnabled(true);
			frame.confirmPassword.setEditable(true);
			frame.confirmLabel.setForeground(Color.RED);

			frame.existingAccountOption.setVisible(true);

			frame.newAccountOption.setVisible(true);

			frame.password.setVisible(true);
			frame.passwordLabel.setVisible(true);
			frame.registerButton.setVisible(true);
			frame.cloudButton.setText("Request Feature Code");
			frame.cloudButton.setVisible(false);
			// The 570-high size is used only when the customer form is closed, so a frame already
			// set to 730 for both forms keeps that height.
			if (frame.formEnabled == false) {
				frame.setPreferredSize(new Dimension(514, 570));
			}
			frame.pack();
		} else {
			// Simulate a click on the existing-account option
			frame.existingAccountOption.doClick();
		}

		frame.formPanel.setVisible(true);
		frame.bottomPanel.setVisible(true);
		// Packs the frame held in the static RegFrame.instance, after both panels are made
		// visible.
		RegFrame.instance.pack();
	}
}
