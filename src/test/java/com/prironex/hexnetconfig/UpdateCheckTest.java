/*
 * Drives Check for Updates from the main window twice and relies on name order. Test a_ runs
 * before any update server is started on localhost, so the update window must report the
 * connection error. Test b_ starts UpdateServer, so the window must list the offered versions. The
 * main window is opened once in start and shared, and openUpdateWindow opens a new UpdateFrame for
 * each test.
 */
package com.prironex.hexnetconfig;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import hexnetserver.UpdateServer;

/** Check for Updates from the main window, first with no update server, then with the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateCheckTest {
	static HexNetConfigMain main;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the launch is queued, so the property is already in place when the program
		// starts.
		System.setProperty("hexnet.server", "localhost");
		EventQueue.invokeLater(new MainLauncher());
		main = Gui.window(HexNetConfigMain.class);
	}

	static UpdateFrame openUpdateWindow() throws Exception {
		Gui.clickWhenIdle(main, main.checkUpdatesButton);
		return Gui.window(UpdateFrame.class);
	}

	@Test
	public void a_withoutServerShowsTheConnectionErrorAndGoesBack() throws Exception {
		UpdateFrame update = openUpdateWindow();
		Gui.until(10, () -> update.errorLabel.getText().equals("Connection to the update server failed."));
		Gui.until(10, () -> update.backButton.isEnabled());
		Gui.onEdt(update.backButton::doClick);
		assertTrue(main.isShowing());
		assertTrue(!update.isDisplayable());
	}

	@Test
	public void b_checkShowsTheOfferedVersionsAndEnablesDownload() throws Exception {
		UpdateServer server = UpdateServer.start();
		try {
			UpdateFrame update = openUpdateWindow();
			Gui.until(30, () -> update.downloadButton.isEnabled() && update.newVersionsPanel.isVisible());
			Gui.until(10, () -> Gui.texts(update.getContentPane()).toString().contains("Update found"));
			List<String> shown = Gui.texts(update.getContentPane());
			// The first offered version block must match one shown text exactly, while the second
			// only has to appear somewhere in the joined texts.
			assertTrue(shown.toString(), shown.contains("CB:  0.4400\nFW:  4.2\nCFB: 2.8\nBL:  1.6\nDS:  00010003\n"));
			assertTrue(shown.toString(), shown.toString().contains("CB:  0.4300\nFW:  4.1\nCFB: 2.7\nBL:  1.5\nDS:  00010002\n"));
		} finally {
			// Stopped in finally so that a failed assertion still closes TCP 11000 and HTTP 80 for
			// tests that start the server again.
			server.stop();
		}
	}
}
