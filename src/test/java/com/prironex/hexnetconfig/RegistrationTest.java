/*
 * Runs the program against a local UpdateServer, with hexnet.server set to localhost and three
 * simulated interfaces, opening registration the way a user does. Tests run in name order on one
 * main window. They cover a new interface, a customer request with a new account, a request
 * already pending, and an account name already taken by the first interface.
 */
package com.prironex.hexnetconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import hexnetserver.UpdateServer;

/** Registration from the main window, as a user clicks it, through the simulated interfaces and the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {
	static HexNetConfigMain main;
	static UpdateServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("hexnet.sim.count", "3");
		System.setProperty("hexnet.server", "localhost");
		server = UpdateServer.start();
		EventQueue.invokeLater(new MainLauncher());
		main = Gui.window(HexNetConfigMain.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Waits for all three interfaces, selects one, and clicks Registration once the main window is
	 * idle. It then waits up to 30 s for the load to show the form and the buttons.
	 */
	static RegFrame openRegistration(int index) throws Exception {
		Gui.until(20, () -> main.hexnetSelector.getItemCount() == 3);
		Gui.onEdt(() -> main.hexnetSelector.setSelectedIndex(index));
		Gui.clickWhenIdle(main, main.registrationButton);
		RegFrame reg = Gui.window(RegFrame.class);
		Gui.until(30, () -> reg.formPanel.isVisible() && reg.bottomPanel.isVisible());
		Thread.sleep(1000); // as a user reads the form: the load's passthrough ends and releases the server connection
		return reg;
	}

	/**
	 * Back returns with the main window shown again, ready for the next test's openRegistration.
	 */
	static void goBack(RegFrame reg) throws Exception {
		Gui.onEdt(reg.backButton::doClick);
		assertTrue(main.isShowing());
	}

	static void account(RegFrame reg, String user, String password, String confirm) throws Exception {
		Gui.onEdt(() -> {
			reg.username.setText(user);
			reg.email.setText(user + "@example.com");
			reg.password.setText(password);
			reg.confirmPassword.setText(confirm);
		});
	}

	@Test
	public void a_newInterfaceOpensTheEmptyCustomerFormAndAccountFields() throws Exception {
		RegFrame reg = openRegistration(0);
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
	public void b_customerRequestIsCheckedThenSentBeforeTheNewAccount() throws Exception {
		RegFrame reg = openRegistration(0);
		Gui.onEdt(() -> {
			reg.address.setText("1 Main Street");
			reg.city.setText("Springfield");
			reg.postalCode.setText("12345");
			// Index 1 of the country list is "US", the code later found in the stored request.
			reg.country.setSelectedIndex(1);
		});
		account(reg, "alice", "secret", "secret");
		Gui.click(reg.registerButton);
		// With the name still empty the check refuses, and nothing reaches the server.
		assertEquals("Please fill in the required info.", Gui.answerDialog("OK"));
		assertNull(server.registrations.get("0002000030390102"));

		Gui.onEdt(() -> reg.customerName.setText("Alice Smith"));
		Gui.click(reg.registerButton);
		assertEquals("Registration request submitted successfully", Gui.answerDialog("OK"));
		assertEquals("Cloud registration successful", Gui.answerDialog("OK"));
		UpdateServer.Registration r = server.registrations.get("0002000030390102");
		assertEquals(1, r.state);
		// Unfilled fields arrive as empty strings, in form order: name, company, address,
		// address2, city, state, postal code, country, phone, email.
		assertArrayEquals(new String[] { "Alice Smith", "", "1 Main Street", "", "Springfield", "", "12345", "US", "", "alice@example.com" }, r.customer);
		assertEquals("alice", r.account);
		Gui.until(10, () -> reg.registerButton.isEnabled() && reg.successPanel.isVisible());
		goBack(reg);
	}

	@Test
	public void c_pendingRequestShowsThePendingView() throws Exception {
		UpdateServer.Registration pending = new UpdateServer.Registration();
		pending.state = 1;
		// Stored with state 1 before the window opens, so the load finds a pending request for the
		// second interface.
		server.registrations.put("00020000303A0102", pending);
		RegFrame reg = openRegistration(1);
		assertTrue(reg.submitted);
		assertTrue(reg.successPanel.isVisible());
		assertEquals("Request submitted successfully, request pending...", reg.statusLabel.getText());
		assertFalse(reg.customerName.isVisible());
		goBack(reg);
	}

	@Test
	public void d_sameUserNameFromAnotherInterfaceIsRefused() throws Exception {
		UpdateServer.Registration customer = new UpdateServer.Registration();
		customer.customerId = "C-1003";
		// A customer id but no account for the third interface; "alice" is already the first
		// interface's account from test b, so this test relies on b.
		server.registrations.put("00020000303B0102", customer);
		RegFrame reg = openRegistration(2);
		assertFalse(reg.formEnabled);
		account(reg, "alice", "other", "other");
		Gui.click(reg.registerButton);
		assertEquals("Username not available", Gui.answerDialog("OK"));
		// No account is stored for this interface after the refusal.
		assertEquals("", customer.account);
		goBack(reg);
	}
}
