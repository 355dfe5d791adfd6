/*
 * Starts the program through MainLauncher over two simulated interfaces and checks one shared main
 * window. It covers the listed serials, each interface's details, rescans from the button, the
 * menu and setBusy, the About dialog and Quit.
 */
package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.List;

import javax.swing.JMenu;

import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.SimulatedHexNet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main window on two simulated interfaces, started as the program starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
	/**
	 * Shared by all tests. NAME_ASCENDING runs them alphabetically, so windowClosesOnQuit, which
	 * disposes this window, comes last.
	 */
	static HexNetConfigMain main;
	static HidServices bus;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("hexnet.sim.count", "2");
		bus = HidManager.getHidServices();
		// Set before launch; the window shows this interface as Mode: Infrastructure, against
		// Access Point for the first.
		bus.getSimulatedDevices().get(1).current = 2;
		EventQueue.invokeLater(new MainLauncher());
		main = Gui.window(HexNetConfigMain.class);
	}

	static List<String> shown() {
		return Gui.texts(main.getContentPane());
	}

	static JMenu fileMenu() {
		return main.getJMenuBar().getMenu(0);
	}

	@Test
	public void aboutShowsVersionCopyrightAndAuthor() throws Exception {
		// Clicked without waiting, since About opens a modal dialog that would hold up a waiting
		// call.
		Gui.click(fileMenu().getItem(1));
		String text = Gui.answerDialog("OK");
		assertTrue(text, text.contains("HexNetConfig V2.014\nCopyright (C) 2014 Example Tools, LLC\nAuthor: John Sample"));
	}

	@Test
	public void choosingTheOtherInterfaceShowsItsDataAndMac() throws Exception {
		Gui.onEdt(() -> main.hexnetSelector.setSelectedIndex(1));
		assertTrue(shown().contains("HN2-012346"));
		assertTrue(shown().contains("Mode: Infrastructure"));
		assertTrue(shown().contains("MAC: AB:CD:12:34:56:79"));
		// Selecting the first interface again leaves it shown for
		// listsBothInterfacesAndShowsTheFirst, which runs next.
		Gui.onEdt(() -> main.hexnetSelector.setSelectedIndex(0));
		assertTrue(shown().contains("MAC: AB:CD:12:34:56:78"));
	}

	@Test
	public void listsBothInterfacesAndShowsTheFirst() throws Exception {
		assertEquals(2, main.hexnetSelector.getItemCount());
		assertEquals("HN2-012345", main.hexnetSelector.getItemAt(0));
		assertEquals("HN2-012346", main.hexnetSelector.getItemAt(1));
		List<String> shown = shown();
		for (String text : new String[] { "HN2-012345", "CB: 0.4300 API 0", "FW: 4.1.3", "SSID: HEX-NET", "Mode: Access Point", "Security: None", "MAC: AB:CD:12:34:56:78" })
			assertTrue(text + " in " + shown, shown.contains(text));
		assertTrue(shown.toString(), shown.toString().contains("192.168.0.1"));
	}

	@Test
	public void refreshRescansTheBus() throws Exception {
		SimulatedHexNet added = new SimulatedHexNet(2);
		bus.attach(added);
		Gui.onEdt(Gui.button(main.getContentPane(), "Refresh List")::doClick);
		assertEquals("HN2-012347", main.hexnetSelector.getItemAt(2));
		bus.detach(added);
		// File menu item 0 rescans as well; after the detach the list is back to two.
		Gui.onEdt(fileMenu().getItem(0)::doClick);
		assertEquals(2, main.hexnetSelector.getItemCount());
	}

	@Test
	public void setBusyRescansAndDisablesTheButtons() throws Exception {
		SimulatedHexNet added = new SimulatedHexNet(3);
		bus.attach(added);
		Gui.onEdt(() -> main.setBusy(false));
		assertEquals(3, main.hexnetSelector.getItemCount());
		assertFalse(main.configWifiButton.isEnabled());
		assertFalse(main.checkUpdatesButton.isEnabled());
		// Detached so later rescans see only the two start-up interfaces.
		bus.detach(added);
	}

	@Test
	public void windowClosesOnQuit() throws Exception {
		Gui.onEdt(fileMenu().getItem(2)::doClick);
		assertFalse(main.isDisplayable());
	}
}
