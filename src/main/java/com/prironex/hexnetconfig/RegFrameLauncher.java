/*
 * Builds a RegFrame with a null argument and shows it, printing any exception instead of throwing
 * it.
 */
package com.prironex.hexnetconfig;

final class RegFrameLauncher implements Runnable {

	@Override
	public final void run() {
		try {
			RegFrame regFrame = new RegFrame(null);
			regFrame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
