/*
 * Creates a WifiSelectFrame with no device data and shows it, printing any construction exception.
 */
package com.prironex.hexnetconfig;

final class WifiSelectFrameLauncher implements Runnable {

	@Override
	public final void run() {
		try {
			WifiSelectFrame wsFrame = new WifiSelectFrame(null);
			wsFrame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
