package com.prironex.hexnetconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import hexnetserver.UpdateServer;

/** Registration from the main window: the window loads the interface's registration through the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationLoadTest {
	static HexNetConfigMain main;
	static UpdateServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("hexnet.server", "localhost");
		server = UpdateServer.start();
		EventQueue.invokeLater(new MainLauncher());
		main = Gui.window(HexNetConfigMain.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static RegFrame openRegistration() throws Exception {
		Gui.clickWhenIdle(main, main.registrationButton);
		RegFrame reg = Gui.window(RegFrame.class);
		Gui.until(30, () -> reg.formPanel.isVisible() && reg.bottomPanel.isVisible());
		return reg;
	}

	static void goBack(RegFrame reg) throws Exception {
		Gui.onEdt(reg.backButton::doClick);
		assertTrue(main.isShowing());
	}

	@Test
	public void a_newInterfaceOpensTheEmptyCustomerFormAndAccountFields() throws Exception {
		RegFrame reg = openRegistration();
		assertTrue(reg.formEnabled && reg.cloudMode && !reg.submitted);
		assertTrue(reg.customerName.isEnabled() && reg.customerName.getText().isEmpty());
		assertTrue(reg.username.isEnabled() && reg.username.getText().isEmpty());
		assertTrue(reg.address.isShowing() && reg.confirmPassword.isShowing() && reg.registerButton.isShowing());
		assertEquals(Color.RED, reg.nameLabel.getForeground());
		assertEquals(Color.RED, reg.usernameLabel.getForeground());
		assertFalse(reg.successPanel.isVisible());
		goBack(reg);
	}

	@Test
	public void b_pendingRequestShowsThePendingView() throws Exception {
		server.registrations.put("0002000030390102", new UpdateServer.Registration());
		RegFrame reg = openRegistration();
		assertTrue(reg.submitted);
		assertTrue(reg.successPanel.isVisible());
		assertEquals("Request submitted successfully, request pending...", reg.statusLabel.getText());
		assertFalse(reg.customerName.isVisible());
		goBack(reg);
	}
}
