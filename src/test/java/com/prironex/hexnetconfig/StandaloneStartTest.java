/*
 * Runs each frame's main method with an empty argument array, then disposes the window of that
 * class that Gui.window returns. Each test covers one frame, and the dispose keeps that frame's
 * window from being found by a later test.
 */
package com.prironex.hexnetconfig;

import org.junit.Test;

/** The standalone starts that the frames carry open their frames. */
public class StandaloneStartTest {
	@Test
	public void wifiSelectFrame() throws Exception {
		WifiSelectFrame.main(new String[0]);
		Gui.window(WifiSelectFrame.class).dispose();
	}

	@Test
	public void profileSelectFrame() throws Exception {
		ProfileSelectFrame.main(new String[0]);
		Gui.window(ProfileSelectFrame.class).dispose();
	}

	@Test
	public void profileWizardFrame() throws Exception {
		ProfileWizardFrame.main(new String[0]);
		Gui.window(ProfileWizardFrame.class).dispose();
	}

	@Test
	public void updateFrame() throws Exception {
		UpdateFrame.main(new String[0]);
		Gui.window(UpdateFrame.class).dispose();
	}

	@Test
	public void regFrame() throws Exception {
		RegFrame.main(new String[0]);
		Gui.window(RegFrame.class).dispose();
	}

	@Test
	public void manualWifiConfig() throws Exception {
		ManualWifiConfig.main(new String[0]);
		Gui.window(ManualWifiConfig.class).dispose();
	}
}
