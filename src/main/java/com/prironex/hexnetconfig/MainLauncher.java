package com.prironex.hexnetconfig;

import javax.swing.UIManager;

/**
 * Sets the system look and feel, then opens the main window and prints any error raised while building it.
 */
final class MainLauncher implements Runnable {

	@Override
	public final void run() {
		try {
			// A failed look-and-feel change is caught here on its own, so the default look is kept
			// and the window still opens.
			try {
				// Set System L&F
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			HexNetConfigMain frame = new HexNetConfigMain();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
