package com.prironex.hexnetconfig;

import java.util.concurrent.CountDownLatch;

/**
 * Runs passthrough 53, releases the latch, then locks the account fields when a cloud account is
 * known.
 */
final class RegLoadTask implements Runnable {
	private RegFrame frame;
	private final CountDownLatch latch;

	RegLoadTask(RegFrame frame, CountDownLatch latch) {
		this.frame = frame;
		this.latch = latch;
	}

	@Override
	public final void run() {
		HexNetController controller = HexNetController.getInstance();
		frame.fetchResult = controller.runPassthrough(RegFrame.frameBytes, 53);
		// The latch is released before the fields are locked, so waiting threads go on without
		// waiting for the UI changes.
		latch.countDown();
		try {
			if (frame.secondValue.length() > 0) {
				frame.username.setEditable(false);
				frame.username.setEnabled(false);
				frame.password.setEnabled(false);
				frame.confirmPassword.setEnabled(false);
				frame.email.setEnabled(false);
			}
		} catch (Exception e) {
		}
	}
}
