/*
 * Reuses WifiConfigTest's start and helpers and shares its main window and interface, running in
 * name order on the same profile bytes. Scan on the mode choice, or Profile wizard on the list,
 * opens ProfileWizardFrame. The tests wait until it holds the three networks the interface reports
 * before they click a row. Advanced config opens ManualWifiConfig for the selected profile.
 * setProfile writes an SSID, security and mode straight into the profile bytes so a test starts
 * from known contents, and the checks read those bytes back after the frames have written them.
 */
package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.hid4java.SimulatedHexNet;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Adding a network with the wizard and editing a profile by hand, on one simulated interface. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WizardAndManualConfigTest {
	static HexNetConfigMain main;
	static SimulatedHexNet sim;

	@BeforeClass
	public static void start() throws Exception {
		WifiConfigTest.start();
		main = WifiConfigTest.main;
		sim = WifiConfigTest.sim;
	}

	@After
	public void backToMain() throws Exception {
		Gui.window(HexNetConfigMain.class);
	}

	static ProfileSelectFrame openProfile(int profile) throws Exception {
		ProfileSelectFrame profiles = WifiConfigTest.openProfiles();
		WifiConfigTest.select(profiles, profile);
		return profiles;
	}

	static ProfileWizardFrame wizardWithNetworks() throws Exception {
		ProfileWizardFrame wizard = Gui.window(ProfileWizardFrame.class);
		// The wizard's list is only clicked once all three scanned networks are in it.
		Gui.until(20, () -> wizard.list.getModel().getSize() == 3);
		return wizard;
	}

	static void setProfile(int p, String ssid, int security, int mode) {
		// Bytes 0-31 hold the SSID and are zeroed first so a shorter name leaves no tail of the
		// old one. Callers pass names of at most 32 ASCII bytes.
		Arrays.fill(sim.profiles[p], 0, 32, (byte) 0);
		byte[] s = ssid.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(s, 0, sim.profiles[p], 0, s.length);
		// Byte 46 is the security and byte 32 the mode; the manual config test reads 3 in byte 32
		// after choosing AP.
		sim.profiles[p][46] = (byte) security;
		sim.profiles[p][32] = (byte) mode;
	}

	@Test
	public void scanInWifiSelectWritesAnOpenNetworkAndMakesItCurrent() throws Exception {
		WifiSelectFrame wifi = WifiConfigTest.openWifiSelect();
		Gui.click(Gui.button(wifi.getContentPane(), "Scan"));
		ProfileWizardFrame wizard = wizardWithNetworks();
		// Here Scan from the mode choice targets profile 8. The next test shows that when profiles
		// 2-8 are all configured, it asks before overwriting one.
		assertEquals(8, wizard.profileNumber);
		assertTrue(wizard.list.getModel().getElementAt(0).toString().startsWith("HomeNet "));
		assertTrue(wizard.list.getModel().getElementAt(1).toString().startsWith("CoffeeShop "));
		// CoffeeShop is an open network, so clicking it writes it without asking for a key and
		// returns to main.
		Gui.mouseOnRow(wizard.list, MouseEvent.MOUSE_CLICKED, 1);
		Gui.until(20, () -> main.isShowing() && Gui.texts(main.getContentPane()).contains("SSID: CoffeeShop"));
		assertEquals("CoffeeShop", sim.ssid(8));
		assertEquals(0, sim.profiles[8][46]);
		// The written profile gets the top priority, 7, and becomes current.
		assertEquals(7, sim.profiles[8][141]);
		assertEquals(8, sim.current);
	}

	@Test
	public void scanAsksBeforeOverwritingAConfiguredProfile() throws Exception {
		for (int p = 2; p <= 8; p++)
			setProfile(p, "Net" + p, 0, 0);
		WifiSelectFrame wifi = WifiConfigTest.openWifiSelect();
		Gui.click(Gui.button(wifi.getContentPane(), "Scan"));
		// Priority 1 is the lowest, and the profile holding it is the one the question offers to
		// overwrite.
		String lowest = "Net" + Arrays.asList(2, 3, 4, 5, 6, 7, 8).stream().filter(p -> sim.profiles[p][141] == 1).findFirst().get();
		assertEquals("All profiles are in use. Overwrite the profile " + lowest + "?", Gui.answerDialog("No"));
		assertTrue(wifi.isShowing());
		// closing the warning is no consent either
		Gui.click(Gui.button(wifi.getContentPane(), "Scan"));
		JDialog warning = Gui.window(JDialog.class);
		// The warning is closed with a WINDOW_CLOSING event instead of a button. The empty onEdt
		// call that follows acts as a pause behind that event before the frame is checked.
		Gui.onEdt(() -> warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING)));
		Gui.onEdt(() -> {});
		assertTrue(wifi.isShowing());
		Gui.click(Gui.button(wifi.getContentPane(), "Scan"));
		// Yes opens the wizard, which is cancelled so nothing is written. Profiles 2-8 are then
		// reset for the later tests.
		Gui.answerDialog("Yes");
		Gui.onEdt(Gui.button(wizardWithNetworks().getContentPane(), "Cancel")::doClick);
		Gui.onEdt(Gui.button(wifi.getContentPane(), "Go back")::doClick);
		for (int p = 2; p <= 8; p++)
			setProfile(p, "Not configured", 0, 0);
	}

	@Test
	public void wizardFromTheListRefusesBadKeysThenWritesTheSecuredNetwork() throws Exception {
		ProfileSelectFrame profiles = openProfile(3);
		Gui.onEdt(Gui.button(profiles.getContentPane(), "Profile wizard")::doClick);
		ProfileWizardFrame wizard = wizardWithNetworks();
		assertEquals(3, wizard.profileNumber);
		// Moving the mouse over a row selects it before any click.
		Gui.mouseOnRow(wizard.list, MouseEvent.MOUSE_MOVED, 2);
		Gui.until(5, () -> wizard.list.getSelectedIndex() == 2);

		Gui.mouseOnRow(wizard.list, MouseEvent.MOUSE_CLICKED, 2); // OldRouter, WEP
		// An empty key is refused, and a three-character key has the wrong length; neither attempt
		// writes profile 3.
		Gui.answerInput("");
		assertEquals("You must enter a key for this network.", Gui.answerDialog("OK"));
		Gui.mouseOnRow(wizard.list, MouseEvent.MOUSE_CLICKED, 2);
		Gui.answerInput("abc");
		assertEquals("The key has the wrong length.", Gui.answerDialog("OK"));
		assertFalse(sim.ssid(3).equals("OldRouter"));

		Gui.mouseOnRow(wizard.list, MouseEvent.MOUSE_CLICKED, 2);
		// A five-character key is accepted, stored as security 1 with the key at bytes 47-51.
		Gui.answerInput("k3y45");
		Gui.until(10, () -> profiles.isShowing() && profiles.list.getModel().toString().contains("Profile 3: OldRouter"));
		assertEquals(1, sim.profiles[3][46]);
		assertEquals("k3y45", new String(sim.profiles[3], 47, 5, StandardCharsets.US_ASCII));
		WifiConfigTest.goBack(profiles);
	}

	@Test
	public void wizardRescansAndCancelWritesNothing() throws Exception {
		ProfileSelectFrame profiles = openProfile(5);
		String before = sim.ssid(5);
		Gui.onEdt(Gui.button(profiles.getContentPane(), "Profile wizard")::doClick);
		ProfileWizardFrame wizard = wizardWithNetworks();
		sim.networks.add(new SimulatedHexNet.Network("Guest network with a long name32", 0, 60)); // 32 bytes, no NUL
		// While rescanning, the button reads Scanning... and Cancel is disabled, and both return
		// once the list has grown to four.
		Gui.onEdt(wizard.refreshButton::doClick);
		assertEquals("Scanning...", wizard.refreshButton.getText());
		assertFalse(wizard.cancelButton.isEnabled());
		Gui.until(20, () -> wizard.list.getModel().getSize() == 4 && wizard.refreshButton.isEnabled());
		assertEquals("Refresh", wizard.refreshButton.getText());
		// The added network shows in row 2 rather than at the end of the list.
		assertTrue(wizard.list.getModel().getElementAt(2).toString().startsWith("Guest network with a long name32 "));
		sim.networks.remove(3);
		assertTrue(HexNetController.getInstance().readWifiList(new byte[8]).isEmpty()); // no such interface

		// Cancel writes nothing, so profile 5 keeps the SSID it had before the wizard opened.
		Gui.onEdt(wizard.cancelButton::doClick);
		assertTrue(profiles.isShowing());
		assertEquals(before, sim.ssid(5));
		WifiConfigTest.goBack(profiles);
	}

	/**
	 * Finds a text field by its current contents, so a lookup also confirms that the frame shows
	 * that value; it throws AssertionError when no field matches.
	 */
	static JTextField field(ManualWifiConfig config, String text) {
		for (JTextField f : Gui.components(config.getContentPane(), JTextField.class))
			if (f.getText().equals(text))
				return f;
		throw new AssertionError("no field showing " + text);
	}

	@Test
	public void manualConfigShowsTheProfileAndApplyWritesIt() throws Exception {
		setProfile(4, "Office", 2, 0);
		sim.profiles[4][33] = 0; // static
		byte[] ip = { 10, 0, 0, 5, (byte) 255, 0, 0, 0, 10, 0, 0, 1 };
		System.arraycopy(ip, 0, sim.profiles[4], 34, 12);
		System.arraycopy("secretkey".getBytes(StandardCharsets.US_ASCII), 0, sim.profiles[4], 62, 9);
		ProfileSelectFrame profiles = openProfile(4);
		Gui.onEdt(Gui.button(profiles.getContentPane(), "Advanced config")::doClick);
		ManualWifiConfig config = Gui.window(ManualWifiConfig.class);
		field(config, "Office");
		field(config, "10.0.0.5");
		field(config, "255.0.0.0");
		field(config, "10.0.0.1");
		assertTrue(config.ipField.isEnabled());
		assertEquals(2, config.securityBox.getSelectedIndex());
		// With security 2, the key slot box is hidden.
		assertFalse(config.keySlotBox.isVisible());

		// Choosing DHCP disables the IP field, and security 0 hides the whole security panel.
		Gui.onEdt(() -> config.ipModeBox.setSelectedIndex(1)); // DHCP
		assertFalse(config.ipField.isEnabled());
		Gui.onEdt(() -> config.securityBox.setSelectedIndex(0));
		assertFalse(config.securityPanel.isVisible());
		@SuppressWarnings("unchecked")
		JComboBox<String> mode = Gui.components(config.getContentPane(), JComboBox.class).stream().filter(b -> "Infrastructure".equals(b.getItemAt(0))).findFirst().get();
		Gui.onEdt(() -> mode.setSelectedIndex(2)); // AP
		assertEquals("192.168.0.1", config.ipField.getText());
		assertEquals("255.255.255.0", config.maskField.getText());
		Gui.onEdt(() -> field(config, "Office").setText("Lab"));
		// Apply writes SSID Lab, mode byte 3 for the AP choice at index 2, security 0 and an
		// address starting with 192 at byte 34, then returns to the list.
		Gui.onEdt(Gui.button(config.getContentPane(), "Apply")::doClick);

		assertEquals("Lab", sim.ssid(4));
		assertEquals(3, sim.profiles[4][32]);
		assertEquals(0, sim.profiles[4][46]);
		assertEquals((byte) 192, sim.profiles[4][34]);
		assertTrue(profiles.isShowing());
		assertTrue(profiles.list.getModel().toString().contains("Profile 4: Lab"));

		// a stored AP profile keeps its own addresses
		System.arraycopy(ip, 0, sim.profiles[4], 34, 12);
		// Selecting another profile and then 4 again makes the list pick up the restored address
		// bytes, which the next frame shows.
		WifiConfigTest.select(profiles, 2);
		WifiConfigTest.select(profiles, 4);
		Gui.onEdt(Gui.button(profiles.getContentPane(), "Advanced config")::doClick);
		ManualWifiConfig again = Gui.window(ManualWifiConfig.class);
		field(again, "10.0.0.5");
		Gui.onEdt(() -> field(again, "Lab").setText("Other"));
		// Cancel leaves Lab on the interface despite the edit to Other.
		Gui.onEdt(Gui.button(again.getContentPane(), "Cancel")::doClick);
		assertEquals("Lab", sim.ssid(4));
		WifiConfigTest.goBack(profiles);
	}
}
