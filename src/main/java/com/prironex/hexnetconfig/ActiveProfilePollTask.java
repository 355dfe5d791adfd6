/*
 * Polls the controller eight times, 500 ms apart, for the active profile and writes it into the
 * frame and its label. Any exception ends polling without a message.
 */
package com.prironex.hexnetconfig;

final class ActiveProfilePollTask implements Runnable {
	private ProfileSelectFrame frame;

	ActiveProfilePollTask(final ProfileSelectFrame profileSelectFrame) {
		this.frame = profileSelectFrame;
	}

	@Override
	public final void run() {
		try {
			for (int i = 0; i < 8; i++) {
				Thread.sleep(500);
				// check for Active profile update
				HexNetController dev = HexNetController.getInstance();
				this.frame.activeProfile = dev.readCurrentProfile(this.frame.configBytes);
				this.frame.activeProfileLabel.setText(this.frame.activeProfile + "");
			}
		} catch (Exception e) {
		}
	}
}
