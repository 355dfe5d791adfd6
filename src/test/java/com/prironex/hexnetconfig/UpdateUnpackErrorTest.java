package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.hid4java.SimulatedHexNet;
import org.junit.Test;

/** A file that can't be written on the interface's card: the update reports it and leaves the DS version. */
public class UpdateUnpackErrorTest {
	@Test
	public void reportsTheErrorAndKeepsTheDsVersion() throws Exception {
		UpdateDownloadTest.startServer();
		SimulatedHexNet sim = UpdateDownloadTest.sim;
		// A fresh empty card, so that only the directory created below stands in the way.
		sim.sdCard = Files.createTempDirectory("hexnet-sd");
		// A directory at the file's path makes writing data/version.txt fail.
		Files.createDirectories(sim.sdCard.resolve("data/version.txt"));
		UpdateFrame update = UpdateDownloadTest.download();
		Gui.until(120, () -> "Error code -12".equals(update.errorLabel.getText()));
		// The failed unpack must leave the DS version at its earlier 0x00010002.
		assertEquals(0x00010002, sim.dsVersion);
		assertFalse(Gui.texts(update.getContentPane()).toString().contains("Update successful"));
		UpdateDownloadTest.server.stop();
	}
}
