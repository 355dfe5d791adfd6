package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.EventQueue;

import org.hid4java.HidManager;
import org.hid4java.SimulatedHexNet;
import org.junit.Test;

/** The main window's background loop: it picks up an attached interface and waits for an IP. */
public class MainRefreshLoopTest {
	@Test
	public void findsAnAttachedInterfaceAndWaitsForItsAddress() throws Exception {
		System.setProperty("hexnet.sim.count", "0");
		EventQueue.invokeLater(new MainLauncher());
		HexNetConfigMain main = Gui.window(HexNetConfigMain.class);
		assertEquals(0, main.hexnetSelector.getItemCount());

		SimulatedHexNet sim = new SimulatedHexNet(0);
		HidManager.getHidServices().attach(sim);
		// Attached after launch, the interface is found by the loop, not by a click, within 10 s.
		Gui.until(10, () -> main.hexnetSelector.getItemCount() == 1);
		Gui.until(10, () -> main.configWifiButton.isEnabled());

		// the interface joins a DHCP network and has no address yet
		sim.current = 2;
		sim.leasedIp = new byte[4];
		// After this the button reads Please wait, and it reads Configure Wifi again only at the
		// end, once the address is shown.
		Gui.onEdt(() -> main.setBusy(true));
		Gui.until(10, () -> "Please wait".equals(main.configWifiButton.getText()));
		Gui.until(25, () -> main.updating);
		assertFalse(main.checkUpdatesButton.isEnabled());
		sim.leasedIp = new byte[] { (byte) 192, (byte) 168, 1, 100 };
		Gui.until(30, () -> Gui.texts(main.getContentPane()).toString().contains("192.168.1.100"));
		Gui.until(10, () -> main.configWifiButton.isEnabled() && main.checkUpdatesButton.isEnabled());
		assertEquals("Configure Wifi", main.configWifiButton.getText());
	}
}
