package com.prironex.hexnetconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.List;

import org.hid4java.HidManager;
import org.hid4java.SimulatedHexNet;
import org.junit.Test;

/** The minimum-version check of the main window: an old interface, then one that stops answering. */
public class MainVersionCheckTest {
	@Test
	public void oldOrSilentInterfaceGetsAnErrorAndNoWifiConfig() throws Exception {
		System.setProperty("hexnet.sim.count", "2");
		List<SimulatedHexNet> sims = HidManager.getHidServices().getSimulatedDevices();
		// cbMinor 4100 on the first interface triggers the minimum-version dialog at startup.
		sims.get(0).cbMinor = 4100;
		EventQueue.invokeLater(new MainLauncher());
		String text = Gui.answerDialog("OK");
		assertTrue(text, text.startsWith("HEX-NET version is less than the minimum version"));
		HexNetConfigMain main = Gui.window(HexNetConfigMain.class);
		assertFalse(main.configWifiButton.isEnabled());
		Thread.sleep(4000); // a pass of the background loop keeps it off
		assertFalse(main.configWifiButton.isEnabled());

		// silent makes the second interface stop answering, so selecting it must bring up the
		// timeout dialog.
		sims.get(1).silent = true;
		EventQueue.invokeLater(() -> main.hexnetSelector.setSelectedIndex(1));
		text = Gui.answerDialog("OK");
		assertTrue(text, text.startsWith("HEX-NET timeout."));
		// Only 1 s is allowed: the button must already be off once the dialog is answered.
		Gui.until(1, () -> !main.configWifiButton.isEnabled());
	}
}
