/*
 * Exercises the Wifi screens against the first SimulatedHexNet that HidManager lists, and reads or
 * sets its state directly through sim. In sim, current is the active profile and profiles[p] holds
 * the bytes of profile p. These tests use bytes 0-31 as the SSID, 33 as the IP mode, 34 onward as
 * the addresses, 46 as the security and 141 as the priority. The tests run in name order and share
 * one main window and one interface, so priorities and the current profile left by one test are
 * what the next one sees. The helpers open the mode choice or, through Advanced, the profile list,
 * and they click on the event thread.
 */
package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.nio.charset.StandardCharsets;

import javax.swing.ListModel;

import org.hid4java.HidManager;
import org.hid4java.SimulatedHexNet;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
/** Configure Wifi from the main window: the mode choice and the profile list, on one simulated interface. */
public class WifiConfigTest {
	static HexNetConfigMain main;
	static SimulatedHexNet sim;

	@BeforeClass
	public static void start() throws Exception {
		sim = HidManager.getHidServices().getSimulatedDevices().get(0);
		EventQueue.invokeLater(new MainLauncher());
		main = Gui.window(HexNetConfigMain.class);
	}

	@After
	public void backToMain() throws Exception {
		// Looks up the main window again after each test; the returned window is not used.
		Gui.window(HexNetConfigMain.class);
	}

	static WifiSelectFrame openWifiSelect() throws Exception {
		Gui.clickWhenIdle(main, main.configWifiButton);
		return Gui.window(WifiSelectFrame.class);
	}

	static ProfileSelectFrame openProfiles() throws Exception {
		WifiSelectFrame wifi = openWifiSelect();
		Gui.onEdt(Gui.button(wifi.getContentPane(), "Advanced")::doClick);
		ProfileSelectFrame profiles = Gui.window(ProfileSelectFrame.class);
		// The profile list keeps the mode choice that opened it as its parent.
		assertSame(wifi, profiles.parent);
		return profiles;
	}

	static void select(ProfileSelectFrame profiles, int profile) throws Exception {
		// selectProfile takes a profile number, not a list row, so select(profiles, 5) picks
		// profile 5 wherever its priority has placed it.
		Gui.onEdt(() -> profiles.selectProfile(profile));
	}

	static void goBack(ProfileSelectFrame profiles) throws Exception {
		Gui.onEdt(Gui.button(profiles.getContentPane(), "Go back")::doClick);
	}

	static String row(ProfileSelectFrame profiles, int index) {
		// Rows are in display order, so the row index is not the profile number.
		return (String) profiles.list.getModel().getElementAt(index);
	}

	@Test
	public void modeButtonsSwitchTheCurrentProfileAndGoBack() throws Exception {
		WifiSelectFrame wifi = openWifiSelect();
		// The mode choice opens over exactly the main window's bounds.
		assertEquals(main.getBounds(), wifi.getBounds());
		// The button for the mode already in use is disabled. Choosing Infrastructure makes
		// profile 2 current and closes the frame, and choosing AP below makes profile 1 current.
		assertFalse(Gui.button(wifi.getContentPane(), "Access Point (AP) mode").isEnabled());
		Gui.onEdt(Gui.button(wifi.getContentPane(), "Infrastructure mode")::doClick);
		assertEquals(2, sim.current);
		assertFalse(wifi.isDisplayable());
		assertTrue(Gui.texts(main.getContentPane()).contains("Mode: Infrastructure"));

		wifi = openWifiSelect();
		assertFalse(Gui.button(wifi.getContentPane(), "Infrastructure mode").isEnabled());
		Gui.onEdt(Gui.button(wifi.getContentPane(), "Access Point (AP) mode")::doClick);
		assertEquals(1, sim.current);
		assertTrue(Gui.texts(main.getContentPane()).contains("Mode: Access Point"));
	}

	@Test
	public void goBackRescansAndQuitClosesTheFrame() throws Exception {
		WifiSelectFrame wifi = openWifiSelect();
		// A second interface attached while the mode choice is open is picked up when Go back
		// rescans, which gives two selector entries. It is then detached and refreshDevices is run
		// so that later tests see one interface again.
		SimulatedHexNet added = new SimulatedHexNet(1);
		HidManager.getHidServices().attach(added);
		Gui.onEdt(Gui.button(wifi.getContentPane(), "Go back")::doClick);
		assertTrue(main.isShowing());
		assertEquals(2, main.hexnetSelector.getItemCount());
		HidManager.getHidServices().detach(added);
		Gui.onEdt(main::refreshDevices);

		wifi = openWifiSelect();
		// The first item of the first menu closes the frame without showing main, so main is made
		// visible again by hand.
		Gui.onEdt(wifi.getJMenuBar().getMenu(0).getItem(0)::doClick);
		assertFalse(wifi.isDisplayable());
		Gui.onEdt(() -> main.setVisible(true));
	}

	@Test
	public void profileListShowsProfileOneThenByPriority() throws Exception {
		// Rows 1-7 follow priority from 7 downward (row = 8 - priority), so priority 7 puts
		// profile 5 in row 1 and priority 4 puts profile 2 in row 4.
		sim.profiles[5][141] = 7; // profile 5 first, profile 2 in its place
		sim.profiles[2][141] = 4;
		sim.profiles[5][33] = 0; // static IP 10.1.2.3, WPA
		sim.profiles[5][34] = 10;
		sim.profiles[5][35] = 1;
		sim.profiles[5][36] = 2;
		sim.profiles[5][37] = 3;
		// Security byte 2 is shown as WPA/WPA2.
		sim.profiles[5][46] = 2;
		ProfileSelectFrame profiles = openProfiles();
		ListModel<?> rows = profiles.list.getModel();
		// One row per profile, with profile 1 in row 0 whatever its priority.
		assertEquals(8, rows.getSize());
		assertEquals("Profile 1: HEX-NET (default AP mode)", row(profiles, 0));
		assertEquals("Profile 5: Not configured", row(profiles, 1));
		assertEquals("Profile 2: Not configured", row(profiles, 4));
		assertEquals("Profile 8: Not configured", row(profiles, 7));

		select(profiles, 5);
		assertTrue(Gui.texts(profiles.getContentPane()).containsAll(java.util.Arrays.asList("IP: 10.1.2.3", "Mode: Infrastructure", "Security: WPA/WPA2", "SSID: Not configured")));
		// Profile 5 is in row 1, the top movable row, so it can move down but not up. Profile 1 in
		// row 0 can neither be deleted nor moved.
		assertTrue(profiles.deleteButton.isEnabled());
		assertFalse(profiles.moveUpButton.isEnabled());
		assertTrue(profiles.moveDownButton.isEnabled());
		select(profiles, 3);
		assertTrue(Gui.texts(profiles.getContentPane()).contains("IP: DHCP"));
		assertTrue(profiles.moveUpButton.isEnabled());
		select(profiles, 8);
		assertFalse(profiles.moveDownButton.isEnabled());
		select(profiles, 1);
		assertFalse(profiles.deleteButton.isEnabled());
		assertFalse(profiles.moveUpButton.isEnabled());
		goBack(profiles);
	}

	@Test
	public void setActiveAndTheApToggleChangeTheCurrentProfile() throws Exception {
		ProfileSelectFrame profiles = openProfiles();
		select(profiles, 3);
		// Set active writes the selected profile as current, and the label shows it immediately.
		Gui.onEdt(Gui.button(profiles.getContentPane(), "Set active")::doClick);
		assertEquals(3, sim.current);
		assertEquals("3", profiles.activeProfileLabel.getText());
		sim.current = 4; // the interface changes it by itself: the label follows
		Gui.until(5, () -> "4".equals(profiles.activeProfileLabel.getText()));

		// The AP toggle sets current to 1 and relabels itself. Pressing it again goes to profile
		// 2, not back to 4.
		Gui.onEdt(profiles.useApButton::doClick);
		assertEquals(1, sim.current);
		assertEquals("Use profiles 2-8", profiles.useApButton.getText());
		Gui.onEdt(profiles.useApButton::doClick);
		assertEquals(2, sim.current);
		assertEquals("Use AP (profile 1)", profiles.useApButton.getText());
		goBack(profiles);
		Gui.window(HexNetConfigMain.class);
		// Puts current back to 1 for the tests that run after this one.
		sim.current = 1;
	}

	@Test
	public void priorityArrowsReorderTheList() throws Exception {
		ProfileSelectFrame profiles = openProfiles();
		String second = row(profiles, 2);
		// Each row reads "Profile N: ...", so character 8 is the one-digit profile number N.
		select(profiles, Integer.parseInt(second.substring(8, 9)));
		Gui.onEdt(profiles.moveUpButton::doClick);
		Gui.until(5, () -> row(profiles, 1).equals(second));
		// Moving up swaps the profile into row 1, which gives it priority 7.
		assertEquals(7, sim.profiles[Integer.parseInt(second.substring(8, 9))][141]);
		Gui.until(5, profiles.moveDownButton::isEnabled);
		Gui.onEdt(profiles.moveDownButton::doClick);
		Gui.until(5, () -> row(profiles, 2).equals(second));
		goBack(profiles);
	}

	@Test
	public void deleteAsksThenResetsTheProfile() throws Exception {
		// Profile 4 gets SSID Office in bytes 0-31, with the rest zeroed, and security 2, so the
		// delete has something to reset.
		byte[] office = "Office".getBytes(StandardCharsets.US_ASCII);
		java.util.Arrays.fill(sim.profiles[4], 0, 32, (byte) 0);
		System.arraycopy(office, 0, sim.profiles[4], 0, office.length);
		sim.profiles[4][46] = 2;
		ProfileSelectFrame profiles = openProfiles();
		select(profiles, 4);
		Gui.click(profiles.deleteButton);
		// Answering No leaves the SSID in place. Answering Yes resets the profile to Not
		// configured, with security 0 and IP mode byte 1.
		assertEquals("Delete profile 4", Gui.answerDialog("No"));
		assertEquals("Office", sim.ssid(4));
		Gui.click(profiles.deleteButton);
		Gui.answerDialog("Yes");
		Gui.until(5, () -> sim.ssid(4).equals("Not configured"));
		assertEquals(0, sim.profiles[4][46]);
		assertEquals(1, sim.profiles[4][33]);
		Gui.until(5, () -> profiles.list.getModel().toString().contains("Profile 4: Not configured"));
		goBack(profiles);
	}
}
