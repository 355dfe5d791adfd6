/*
 * Creates and shows a profile selection frame with no parent window, printing any construction
 * error.
 */
package com.prironex.hexnetconfig;

final class ProfileSelectLauncher implements Runnable {
	@Override
	public final void run() {
		try {
			ProfileSelectFrame frame = new ProfileSelectFrame(null);
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
