/*
 * Main window that lists connected devices by an HN id in a combo box and shows the selected
 * device's versions and network settings. The constructor reads raw device IDs from the
 * DeviceInterface singleton and keeps them in macList. The combo model is filled in the same
 * order, so combo row i matches macList entry i. showDevice parses one device's config into
 * currentConfig, decodes the codebase and firmware versions and decides whether the Wi-Fi button
 * is usable. refreshList rebuilds the ID list and combo the same way, setBusy refreshes before it
 * updates the busy flag and buttons, and a StatusPollTask thread is started once construction
 * finishes.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HexNetConfigMain extends JFrame implements ConfigWindow {
	private static int retries = 0;
	/**
	 * Lowest accepted codebase minor version; showDevice scales both it and the device minor by
	 * 100 when under 100, so 42 would count as 4200.
	 */
	private static int minFirmware = 4200;
	private JPanel contentPane;
	/**
	 * Raw 6-byte device IDs from getDeviceIds; the combo model is built from them in the same
	 * order, so a combo index selects the matching entry here.
	 */
	ArrayList macList;
	/**
	 * Config of the device last shown; each showDevice call replaces it, and it stays null until
	 * the first call.
	 */
	ConfigData currentConfig = null;
	boolean updating = false;
	/**
	 * Either written or busy being set keeps the Wi-Fi button disabled and labelled as waiting in
	 * showDevice; busy is changed through setBusy.
	 */
	boolean written = false;
	boolean busy = false;
	boolean checking = false;
	JComboBox hexnetCombo;
	private JTextField hexnetIdField;
	private JTextField cbVersionField;
	private JTextField firmwareField;
	private JTextField ipField;
	private JTextField ssidField;
	private JTextField securityField;
	private JTextField modeField;
	JTextField macField;
	JButton configWifiButton;
	JButton checkUpdatesButton;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The launcher runs on the Swing event dispatch thread rather than on the main thread.
		EventQueue.invokeLater(new MainLauncher());
	}

	/**
	 * Create the frame.
	 */
	public HexNetConfigMain() {
		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(HexNetConfigMain.class.getResource("/res/vcds.png")));
		this.setTitle(Messages.getMessage("HexNetConfigMain.title"));
		// Closing this window ends the whole program.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 410);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu(Messages.getMessage("HexNetConfigMain.file"));
		menuBar.add(mnFile);

		final JMenuItem mntmRefresh = new JMenuItem(Messages.getMessage("HexNetConfigMain.refresh"));
		mntmRefresh.addActionListener(new RefreshListener(this));
		mnFile.add(mntmRefresh);

		final JMenuItem mntmQuit = new JMenuItem(Messages.getMessage("HexNetConfigMain.quit"));
		mntmQuit.addActionListener(new ExitListener(this));
		
		final JMenuItem mntmAbout = new JMenuItem(Messages.getMessage("HexNetConfigMain.about"));
		mntmAbout.addActionListener(new AboutListener(this));
		mnFile.add(mntmAbout);
		
		// Quit is created before About but added after it, so the menu reads Refresh, About, Quit.
		mnFile.add(mntmQuit);

		contentPane = new JPanel();
		contentPane.setBackground(new Color(208, 224, 224));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		// get a reference to the configuration interface
		DeviceInterface dev = DeviceInterface.getInstance();
		// list all found hexnets
		ArrayList found = dev.listDevices();
		// Enumerated devices are only logged; the combo is filled from getDeviceIds below.
		System.out.println("Found " + found.size() + " hexnets");
		for (int i = 0; i < found.size(); i++) {
			OpenableDeviceInfo info = (OpenableDeviceInfo) found.get(i);
			System.out.println(info.toString());
		}

		// get a list of all of our connected hexnets
		System.out.println("\n");
		ArrayList ids = dev.getDeviceIds();
		this.macList = ids;
		ArrayList hexNetIds = new ArrayList();
		
		// generate their hexnet ids for choosing from
		for (int i = 0; i < ids.size(); i++) {
			byte[] mac = (byte[]) ids.get(i);
			// The first two bytes form b4 and the last four form b5, both big-endian. For bytes 00
			// 1A 00 01 E2 40, b4 is 26, b5 is 123456 and the id is HN26-123456; b5 is zero-padded
			// to six digits and printed in full when it is larger.
			int b4 = (mac[0] & 0xff);
			b4 = (b4 << 8) | (mac[1] & 0xff);
			int b5 = (mac[2] & 0xff);
			b5 = (b5 << 8) | (mac[3] & 0xff);
			b5 = (b5 << 8) | (mac[4] & 0xff);
			b5 = (b5 << 8) | (mac[5] & 0xff);
			String mac8 = String.format("HN%d-%06d", b4, b5);
			// Logs the raw ID as uppercase hex on one console line.
			for (int j = 0; j < mac.length; j++) {
				System.out.printf("%02X", mac[j]);
			}
			hexNetIds.add(mac8);
			System.out.print("\n");
		}
		
		// build the GUI
		configWifiButton = new JButton(Messages.getMessage("HexNetConfigMain.configwifi"));
		configWifiButton.addActionListener(new ConfigWifiListener(this));
		JButton refreshButton = new JButton(Messages.getMessage("HexNetConfigMain.refresh2"));
		refreshButton.addActionListener(new ReloadListener(this));
		this.hexnetCombo = new JComboBox();
		this.hexnetCombo.addActionListener(new ProfileComboListener(this));
		JLabel lblSelect = new JLabel(Messages.getMessage("HexNetConfigMain.select"));
		this.hexnetCombo.setEditable(false);
		// Each row holds the HN id at the same index as its raw ID in macList; adding the first
		// element also makes it the selected item.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < hexNetIds.size(); i++)
			model.addElement(hexNetIds.get(i));
		this.hexnetCombo.setModel(model);
		configWifiButton.setFont(new Font("Dialog", Font.BOLD, 10));
		
		this.checkUpdatesButton = new JButton(Messages.getMessage("HexNetConfigMain.checkupdates"));
		this.checkUpdatesButton.addActionListener(new CheckUpdatesListener(this));
		this.checkUpdatesButton.setFont(new Font("Dialog", Font.BOLD, 10));
		JPanel panel = new JPanel();
		panel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		panel.setBackground(new Color(208, 224, 224));

		// The info fields act as read-only labels: they cannot be edited, have no border and use
		// the panel's background colour.
		this.hexnetIdField = new JTextField("");
		this.hexnetIdField.setEditable(false);
		this.hexnetIdField.setBorder(null);
		this.hexnetIdField.setDisabledTextColor(Color.black);
		this.hexnetIdField.setBackground(new Color(208, 224, 224));

		this.cbVersionField = new JTextField("");
		this.cbVersionField.setEditable(false);
		this.cbVersionField.setBorder(null);
		this.cbVersionField.setDisabledTextColor(Color.black);
		this.cbVersionField.setBackground(new Color(208, 224, 224));
		this.cbVersionField.setFont(new Font("Dialog", Font.PLAIN, 10));

		this.firmwareField = new JTextField("");
		this.firmwareField.setEditable(false);
		this.firmwareField.setBorder(null);
		this.firmwareField.setDisabledTextColor(Color.black);
		this.firmwareField.setBackground(new Color(208, 224, 224));
		this.firmwareField.setFont(new Font("Dialog", Font.PLAIN, 10));

		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		panel_1.setBackground(new Color(208, 224, 224));

		this.ipField = new JTextField("");
		this.ipField.setEditable(false);
		this.ipField.setBorder(null);
		this.ipField.setDisabledTextColor(Color.black);
		this.ipField.setBackground(new Color(208, 224, 224));
		this.ipField.setFont(new Font("Dialog", Font.PLAIN, 12));

		// SSID starts with the not-found message, and the other fields start empty until
		// showDevice fills them.
		this.ssidField = new JTextField(Messages.getMessage("HexNetConfigMain.notfound"));
		this.ssidField.setEditable(false);
		this.ssidField.setBorder(null);
		this.ssidField.setDisabledTextColor(Color.black);
		this.ssidField.setBackground(new Color(208, 224, 224));

		this.securityField = new JTextField("");
		this.securityField.setEditable(false);
		this.securityField.setBorder(null);
		this.securityField.setDisabledTextColor(Color.black);
		this.securityField.setBackground(new Color(208, 224, 224));
		this.securityField.setFont(new Font("Dialog", Font.PLAIN, 12));
		
		this.modeField = new JTextField("");
		this.modeField.setEditable(false);
		this.modeField.setBorder(null);
		this.modeField.setDisabledTextColor(Color.black);
		this.modeField.setBackground(new Color(208, 224, 224));
		this.modeField.setFont(new Font("Dialog", Font.PLAIN, 12));

		this.macField = new JTextField("");
		this.macField.setEditable(false);
		this.macField.setBorder(null);
		this.macField.setDisabledTextColor(Color.black);
		this.macField.setBackground(new Color(208, 224, 224));

		// In these addComponent calls, -1 is GroupLayout.DEFAULT_SIZE, -2 is PREFERRED_SIZE and
		// Short.MAX_VALUE lets a component stretch. The rows are, in order: the refresh button,
		// the label, the combo with both buttons, the version panel and the network panel.
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		gl_contentPane
				.setHorizontalGroup(gl_contentPane
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_contentPane
										.createSequentialGroup()
										.addGap(7)
										.addGroup(
												gl_contentPane
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addComponent(
																				refreshButton,
																				-1,
																				-1,
																				Short.MAX_VALUE)
																		.addGap(340))
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addComponent(
																				lblSelect,
																				-1,
																				283,
																				Short.MAX_VALUE)
																		.addGap(146))
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addComponent(
																				hexnetCombo,
																				0,
																				162,
																				Short.MAX_VALUE)
																		.addGap(13)
																		.addComponent(
																				configWifiButton,
																				-1,
																				108,
																				Short.MAX_VALUE)
																		.addGap(4)
																		.addComponent(
																				checkUpdatesButton,
																				-1,
																				142,
																				Short.MAX_VALUE))
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addComponent(
																				panel,
																				-1,
																				162,
																				Short.MAX_VALUE)
																		.addGap(267))
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addComponent(
																				panel_1,
																				-1,
																				283,
																				Short.MAX_VALUE)
																		.addGap(146)))
										.addGap(38)));
		// The vertical order matches the horizontal rows; the combo and the two buttons share one
		// parallel row.
		gl_contentPane.setVerticalGroup(gl_contentPane.createParallelGroup(
				Alignment.LEADING).addGroup(
				gl_contentPane
						.createSequentialGroup()
						.addGap(7)
						.addComponent(refreshButton, -1, 23, Short.MAX_VALUE)
						.addGap(4)
						.addComponent(lblSelect, -1, -1, Short.MAX_VALUE)
						.addGap(4)
						.addGroup(
								gl_contentPane
										.createParallelGroup(Alignment.LEADING)
										.addComponent(hexnetCombo, -1, 23,
												Short.MAX_VALUE)
										.addComponent(configWifiButton, -1, -1,
												Short.MAX_VALUE)
										.addComponent(checkUpdatesButton, -1, -1,
												Short.MAX_VALUE))
						.addGap(4)
						.addComponent(panel, -1, 59, Short.MAX_VALUE)
						.addGap(4)
						.addComponent(panel_1, -1, 121, Short.MAX_VALUE)
						.addGap(78)));
		// Network panel: SSID, IP, mode, security and MAC are stacked in one left-aligned column.
		GroupLayout gl_panel_1 = new GroupLayout(panel_1);
		gl_panel_1.setHorizontalGroup(gl_panel_1.createParallelGroup(
				Alignment.LEADING).addGroup(
				gl_panel_1
						.createSequentialGroup()
						.addGap(11)
						.addGroup(
								gl_panel_1
										.createParallelGroup(Alignment.LEADING)
										.addComponent(ssidField, -1, 203,
												Short.MAX_VALUE)
										.addComponent(ipField, -1, 203,
												Short.MAX_VALUE)
										.addComponent(modeField, -1, 203,
												Short.MAX_VALUE)
										.addComponent(securityField, -1, 203,
												Short.MAX_VALUE)
										.addComponent(macField, -1, 203,
												Short.MAX_VALUE)).addGap(67)));
		gl_panel_1.setVerticalGroup(gl_panel_1.createParallelGroup(
				Alignment.LEADING).addGroup(
				gl_panel_1
						.createSequentialGroup()
						.addGap(11)
						.addComponent(ssidField, -1, 16, Short.MAX_VALUE)
						.addGap(3)
						.addComponent(ipField, -1, 16, Short.MAX_VALUE)
						.addGap(3)
						.addComponent(modeField, -1, 16, Short.MAX_VALUE)
						.addGap(1)
						.addComponent(securityField, -1, 16, Short.MAX_VALUE)
						.addGap(1).addComponent(macField, -1, 16, Short.MAX_VALUE)
						.addGap(20)));
		panel_1.setLayout(gl_panel_1);
		// Version panel: the HN id, the codebase version and the firmware version are stacked in
		// one column.
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(gl_panel.createParallelGroup(
				Alignment.LEADING).addGroup(
				gl_panel
						.createSequentialGroup()
						.addGap(3)
						.addGroup(
								gl_panel.createParallelGroup(Alignment.LEADING)
										.addComponent(hexnetIdField, -1, 102,
												Short.MAX_VALUE)
										.addComponent(cbVersionField, -1, 102,
												Short.MAX_VALUE)
										.addComponent(firmwareField, -1, 102,
												Short.MAX_VALUE)).addGap(55)));
		gl_panel.setVerticalGroup(gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(
						gl_panel.createSequentialGroup()
								.addGap(1)
								.addComponent(hexnetIdField, -1, 14,
										Short.MAX_VALUE)
								.addGap(2)
								.addComponent(cbVersionField, -2, 12,
										Short.MAX_VALUE)
								.addGap(2)
								.addComponent(firmwareField, -2, 12,
										Short.MAX_VALUE)
								.addGap(14)));
		panel.setLayout(gl_panel);
		contentPane.setLayout(gl_contentPane);

		// update device MAC we show by default
		if (macList.size() > 0) {
			String str = dev.formatMac((byte[]) macList.get(0));
			macField.setText(Messages.getMessage("HexNetConfigMain.mac") + str);
		}

		// show data for the first MAC in the list by default
		if (macList.size() > 0) {
			showDevice((byte[]) macList.get(0));
		}

		// start polling for status changes
		Thread t = new Thread(new StatusPollTask(this));
		// Started only after the whole window is built, because the task is handed this frame.
		t.start();
	}

	/**
	 * Shows one device's id, versions and network settings. A null mac returns at once. Any
	 * exception, including one from an array shorter than six bytes, is printed, and fields
	 * already set stay updated.
	 */
	public final void showDevice(final byte[] mac) {
		try {
			if (mac == null) {
				return;
			}
			// Same HN id derivation as in the constructor.
			int b4 = (mac[0] & 0xff);
			b4 = (b4 << 8) | (mac[1] & 0xff);
			int b5 = (mac[2] & 0xff);
			b5 = (b5 << 8) | (mac[3] & 0xff);
			b5 = (b5 << 8) | (mac[4] & 0xff);
			b5 = (b5 << 8) | (mac[5] & 0xff);
			String mac8 = String.format("HN%d-%06d", b4, b5);
			hexnetIdField.setText(mac8);
	
			// get a reference to the configuration interface
			DeviceInterface dev = DeviceInterface.getInstance();
			// read hexnet configuration data for selected device
			currentConfig = dev.parseConfig(mac);
	
			// extract codebase version
			int major = currentConfig.sequence >>> 24;
			// Bits 24-31 give major, bits 8-23 minor and bits 0-7 revision. For example,
			// 0x00106803 gives major 0, minor 4200 and revision 3, shown as CB: 0.4200 API 3.
			int minor = (currentConfig.sequence >> 8) & 0xffff;
			int revision = currentConfig.sequence & 0xff; // aka API
			cbVersionField.setText(String.format("CB: %d.%d API %d", major, minor,
					revision));
			// test if hexnet needs update
			int m = minor;
			// A minor below 100 is scaled by 100 before the comparison, so 42 compares as 4200;
			// minFirmware gets the same scaling.
			if (minor < 100) {
				m = minor * 100;
			}
			int f = minFirmware;
			if (minFirmware < 100) {
				f = minFirmware * 100;
			}
			// If the interface has its error flag set, or both major and minor are zero, the
			// device is reported as timed out and the Wi-Fi button is disabled.
			if (!dev.hasError && (major != 0 || minor != 0)) {
				// Only major 0 is checked against the minimum: with minFirmware at 4200, minor
				// 4199 is rejected and 4200 is accepted. Any major of 1 or more passes without the
				// check.
				if (major <= 0 && m < f) {
					JOptionPane.showMessageDialog(
							this,
							Messages.getMessage("HexNetConfigMain.versionerror"),
							Messages.getMessage("HexNetConfigMain.error"),
							JOptionPane.ERROR_MESSAGE);
					configWifiButton.setEnabled(false);
				} else {
					// A supported device still gets a disabled button labelled as waiting while
					// written or busy is set.
					if (!written && !busy) {
						configWifiButton.setEnabled(true);
						configWifiButton.setText(Messages.getMessage("HexNetConfigMain.configwifi"));
					} else {
						configWifiButton.setEnabled(false);
						configWifiButton.setText(Messages.getMessage("HexNetConfigMain.pleasewait"));
					}
				}
	
			} else {
				JOptionPane.showMessageDialog(this, Messages.getMessage("HexNetConfigMain.timeout"),
						Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);
				configWifiButton.setEnabled(false);
			}
	
			// a zero lowest byte defaults to 0x20
			int fl = currentConfig.total & 0xFF;
			if (fl == 0) {
				currentConfig.total = currentConfig.total | 0x20;
			}
			System.out.println(String.format("%08X", currentConfig.total));
			// extract firmware version
			firmwareField.setText(String.format("FW: %d.%d.%d",
					(currentConfig.total >> 16) & 0xFF,
					(currentConfig.total >> 8) & 0xFF, currentConfig.total & 0xFF));
			ssidField.setText("SSID: " + currentConfig.name);
			// The IP comes from the first four bytes of key, each masked to 0-255.
			ipField.setText("IP: "
					+ String.format("%d.%d.%d.%d",
							currentConfig.key[0] & 0xFF, currentConfig.key[1] & 0xFF,
							currentConfig.key[2] & 0xFF, currentConfig.key[3] & 0xFF));
			// Only modes 0, 1 and 3 set text; any other value leaves whatever the field showed
			// before.
			if (currentConfig.mode == 0) {
				modeField.setText(Messages.getMessage("HexNetConfigMain.infra"));
			} else if (currentConfig.mode == 1) {
				modeField.setText(Messages.getMessage("HexNetConfigMain.adhoc"));
			} else if (currentConfig.mode == 3) {
				modeField.setText(Messages.getMessage("HexNetConfigMain.ap"));
			}
	
			// Only security values 0, 1 and 2 set text; any other value leaves the previous text
			// in place.
			if ((currentConfig.flags) == 0) {
				securityField.setText(Messages.getMessage("HexNetConfigMain.secnone"));
			} else if ((currentConfig.flags) == 1) {
				securityField.setText(Messages.getMessage("HexNetConfigMain.secwep"));
			} else if ((currentConfig.flags) == 2) {
				securityField.setText(Messages.getMessage("HexNetConfigMain.secwpa"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reload the list of available hexnet devices
	 */
	public final void refreshList() {
		// get a reference to the configuration interface
		DeviceInterface dev = DeviceInterface.getInstance();

		// get a list of all of our connected hexnets
		ArrayList ids = dev.getDeviceIds();
		// macList is replaced before the combo model, and both come from the same ids list, so
		// their indexes stay aligned.
		this.macList = ids;
		ArrayList hexNetIds = new ArrayList();

		// generate their hexnet ids for choosing from
		for (int i = 0; i < ids.size(); i++) {
			byte[] mac = (byte[]) ids.get(i);
			// Same HN id derivation as in the constructor.
			int b4 = (mac[0] & 0xff);
			b4 = (b4 << 8) | (mac[1] & 0xff);
			int b5 = (mac[2] & 0xff);
			b5 = (b5 << 8) | (mac[3] & 0xff);
			b5 = (b5 << 8) | (mac[4] & 0xff);
			b5 = (b5 << 8) | (mac[5] & 0xff);
			String mac8 = String.format("HN%d-%06d", b4, b5);
			for (int j = 0; j < mac.length; j++) {
				System.out.printf("%02X", mac[j]);
			}
			hexNetIds.add(mac8);
			System.out.print("\n");
		}

		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < hexNetIds.size(); i++) {
			model.addElement(hexNetIds.get(i));
		}
		this.hexnetCombo.setModel(model);

		// A model with elements normally already selects its first one when it is added; this sets
		// row 0 if nothing is selected.
		if (this.hexnetCombo.getSelectedIndex() == -1) {
			if (hexNetIds.size() > 0) {
				this.hexnetCombo.setSelectedIndex(0);
			}
		}
		// With an empty list, showDevice is not called and the fields keep the last device's data.
		if (this.hexnetCombo.getSelectedIndex() != -1) {
			byte[] mac = (byte[]) macList.get(this.hexnetCombo.getSelectedIndex());
			showDevice(mac);
		}
	}

	/**
	 * refreshList runs first, so showDevice still sees the old busy value. The two setEnabled
	 * calls after it then set the final button state from newBusy, and the check-updates button is
	 * disabled together with the Wi-Fi button.
	 */
	@Override
	public final void setBusy(final boolean newBusy) {
		refreshList();
		this.busy = newBusy;
		this.configWifiButton.setEnabled(!newBusy);
		this.checkUpdatesButton.setEnabled(!newBusy);
	}
}
