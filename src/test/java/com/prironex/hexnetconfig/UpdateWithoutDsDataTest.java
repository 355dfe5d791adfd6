package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** An offer without DS data, on an interface that asks for its rods: the data is unpacked, the DS version kept. */
public class UpdateWithoutDsDataTest {
	@Test
	public void keepsTheInstalledDsVersion() throws Exception {
		UpdateDownloadTest.startServer();
		// Index 4 of the offer is DS; 0 makes the offer carry no DS data.
		UpdateDownloadTest.server.offer[4] = 0;
		UpdateDownloadTest.sim.rodsNeeded = 1;
		UpdateFrame update = UpdateDownloadTest.download();
		Gui.until(120, () -> "Done".equals(update.stageLabel.getText()));
		assertTrue(Files.exists(UpdateDownloadTest.sim.sdCard.resolve("data/version.txt")));
		// Without DS data in the offer, the installed DS version 0x00010002 must remain.
		assertEquals(0x00010002, UpdateDownloadTest.sim.dsVersion);
		UpdateDownloadTest.server.stop();
	}
}
