package com.prironex.hexnetconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;

import org.hid4java.HidManager;
import org.hid4java.SimulatedHexNet;
import org.junit.Test;

import hexnetserver.UpdateServer;

/** Download update from the update window, as the main window opens it, against the stand-in server. */
public class UpdateDownloadTest {
	/**
	 * These are static so that the other update tests reuse startServer and download with the same
	 * server and interface.
	 */
	static UpdateServer server;
	static SimulatedHexNet sim;

	/** Starts the stand-in server and points the program at it. */
	static void startServer() throws Exception {
		System.setProperty("hexnet.server", "localhost");
		server = UpdateServer.start();
		// the stand-in can't hold the real server's private keys: the program gets the stand-in's public key
		System.arraycopy(server.publicKeyDer(), 0, Core.serverPublicKeyBytes, 0, 140);
		System.arraycopy(server.publicKeyDer(), 0, Core.server_sig_key_bin, 0, 140);
		// The first simulated interface is the one updated; its versions and its SD card are
		// checked afterwards.
		sim = HidManager.getHidServices().getSimulatedDevices().get(0);
	}

	/** Starts the program, checks for updates and downloads the offer, up to the dialog before the unpacking. */
	static UpdateFrame download() throws Exception {
		EventQueue.invokeLater(new MainLauncher());
		HexNetConfigMain main = Gui.window(HexNetConfigMain.class);
		Gui.clickWhenIdle(main, main.checkUpdatesButton);
		UpdateFrame update = Gui.window(UpdateFrame.class);
		Gui.until(30, () -> update.downloadButton.isEnabled() && Gui.texts(update.getContentPane()).toString().contains("Update found"));
		Thread.sleep(1000); // as a user reads the offer: the check's passthrough ends and releases the server connection
		Gui.onEdt(update.downloadButton::doClick);

		// Any showing JDialog ends the wait; the only one expected here is the notice before the
		// unpacking.
		Gui.until(120, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return true;
			return false;
		});
		assertTrue(Gui.answerDialog("OK").startsWith("The data is now written to the HEX-NET."));
		return update;
	}

	@Test
	public void updateAppliesTheOfferAndUnpacksTheSdCardData() throws Exception {
		startServer();
		UpdateFrame update = download();
		Gui.until(120, () -> "Done".equals(update.stageLabel.getText()));

		// The interface must now report exactly the five offered versions, CB through DS.
		assertArrayEquals(server.offer, sim.versions());
		assertTrue(Gui.texts(update.getContentPane()).toString().contains("Update successful"));
		for (String name : new String[] { "data/channels.csv", "data/version.txt", "labels/modules.csv" })
			assertArrayEquals(name, Files.readAllBytes(Paths.get("stubs/server/sd", name)), Files.readAllBytes(sim.sdCard.resolve(name)));
		server.stop();
	}
}
