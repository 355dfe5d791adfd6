/*
 * Applies the platform look and feel, keeping the default if that fails, then builds and shows a
 * configuration window with a null frame argument and 0.
 */
package com.prironex.hexnetconfig;

import javax.swing.UIManager;

final class LookAndFeelLauncher implements Runnable {

	public final void run() {
		try {
			try {
				// Set System L&F
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			ManualWifiConfig manualwifiwindow = new ManualWifiConfig(null,0);
			manualwifiwindow.setVisible(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
