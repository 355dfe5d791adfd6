/*
 * Swing window for editing one WiFi profile of a device identified by a six-byte serial. The
 * constructor builds three bordered panels (network, IP, security) with fixed coordinates. It
 * wires combo-box listeners that enable or hide the dependent fields, then calls
 * load_wifi_settings to fill every control from the overview record held by the HexNetCore
 * singleton. Apply runs save_wifi_settings, which parses the controls back into that same record,
 * pushes it to the device with set_wifi_profile and returns to parent_window. Selecting a combo
 * item from code also runs its listener, so the order in which settings are loaded decides which
 * listener side effects survive.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Scanner;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ManualWifiConfig extends JFrame {

	private JPanel contentPane;
	ProfileSelectFrame parent_window = null;
	private JTextField ssidtext;
	private JTextField iptextField;
	private JTextField nmtextField;
	private JTextField gwtextField;
	private JTextField keytextField;
	/**
	 * Device serial given to the constructor; null when the frame is launched from main. It is
	 * passed unchanged to every HexNetCore profile call.
	 */
	byte[] cur_serial;
	/**
	 * Profile number shown in the title, written by set_wifi_profile and compared with the
	 * device's current profile after saving.
	 */
	int profile;
	/**
	 * Holds the key field, key index combo and passphrase box; it is shown only while the
	 * encryption combo is on WEP or WPA/WPA2.
	 */
	JPanel encpanel;
	JLabel lblSecuritySettings;
	JLabel lblKeyIndex;
	JCheckBox chckbxPassphrase;
	JLabel lblNetmask;
	JLabel lblGateway;
	JLabel lblIp;
	JComboBox kicomboBox;
	JComboBox ipmcomboBox;
	JComboBox enccomboBox;
	JLabel lblSecurity;
	JComboBox modecomboBox;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the Swing event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {

					try {
						// If the system look and feel cannot be set, the error is only printed and
						// the frame opens with the default look.
						UIManager.setLookAndFeel(UIManager
								.getSystemLookAndFeelClassName());
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// A null serial gives the plain title; profile 0 is used.
					ManualWifiConfig frame = new ManualWifiConfig(null, 0);
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public ManualWifiConfig(byte[] serial, int profile) {

		setIconImage(Toolkit.getDefaultToolkit().getImage(
				ManualWifiConfig.class.getResource("/res/vcds.png")));
		if (serial == null) {
			setTitle("Manual Wifi Config");
		} else {
			String str = "";
			// The first two bytes form a 16-bit number and the next four a 32-bit number, masked
			// so bytes above 127 do not sign-extend. For example, bytes 00 05 00 00 30 39 give
			// oem_code 5 and ser_num 12345, so the title reads HN5-012345.
			int oem_code = (((serial[0] & 0xFF) << 8) | (serial[1] & 0xFF));
			int ser_num = (((serial[2] & 0xFF) << 24)
					| ((serial[3] & 0xFF) << 16) | ((serial[4] & 0xFF) << 8) | ((serial[5] & 0xFF)));
			str = String.format("HN%d-%06d", oem_code, ser_num);
			setTitle("Manual Wifi Config  " + str + " - Profile " + profile);
		}

		this.cur_serial = serial;
		this.profile = profile;
		setResizable(false);
		// Closing from the title bar ends the whole process, while Cancel and Apply return to the
		// parent window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 410);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		JMenuItem mntmQuit = new JMenuItem("Quit");
		mntmQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
				System.exit(0);
			}
		});
		mnFile.add(mntmQuit);

		contentPane = new JPanel();
		contentPane.setBackground(new Color(208, 224, 224));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// Null layout: each component appears only where its setBounds call places it.
		contentPane.setLayout(null);

		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		panel.setBackground(new Color(208, 224, 224));
		panel.setBounds(12, 30, 230, 131);
		contentPane.add(panel);

		JLabel lblSsid = new JLabel("SSID:");
		lblSsid.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblSsid.setBounds(12, 12, 38, 16);
		panel.add(lblSsid);

		lblSecurity = new JLabel("Security:");
		lblSecurity.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblSecurity.setBounds(12, 100, 55, 16);
		panel.add(lblSecurity);

		ssidtext = new JTextField();
		ssidtext.setBounds(45, 10, 170, 20);
		panel.add(ssidtext);
		ssidtext.setColumns(10);

		JLabel lblIpMode = new JLabel("IP mode:");
		lblIpMode.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblIpMode.setBounds(12, 72, 55, 16);
		panel.add(lblIpMode);

		ipmcomboBox = new JComboBox();
		// DHCP and AutoIP both disable the static address fields and their labels, while Static
		// enables them. This also runs when the mode listener or load_wifi_settings selects an
		// index from code.
		ipmcomboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				JComboBox cb = (JComboBox) ev.getSource();
				int ind = cb.getSelectedIndex();
				if (ind == 0) { // DHCP
					iptextField.setEnabled(false);
					nmtextField.setEnabled(false);
					gwtextField.setEnabled(false);
					lblNetmask.setEnabled(false);
					lblGateway.setEnabled(false);
					lblIp.setEnabled(false);
				} else if (ind == 1) { // AutoIP
					iptextField.setEnabled(false);
					nmtextField.setEnabled(false);
					gwtextField.setEnabled(false);
					lblNetmask.setEnabled(false);
					lblGateway.setEnabled(false);
					lblIp.setEnabled(false);
				} else if (ind == 2) { // Static
					iptextField.setEnabled(true);
					nmtextField.setEnabled(true);
					gwtextField.setEnabled(true);
					lblNetmask.setEnabled(true);
					lblGateway.setEnabled(true);
					lblIp.setEnabled(true);
				}
			}
		});
		ipmcomboBox.setModel(new DefaultComboBoxModel(new String[] { "DHCP",
				"AutoIP", "Static" }));
		ipmcomboBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		ipmcomboBox.setBounds(67, 68, 148, 25);
		panel.add(ipmcomboBox);

		JLabel lblMode = new JLabel("Mode:");
		lblMode.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblMode.setBounds(28, 39, 38, 16);
		panel.add(lblMode);

		modecomboBox = new JComboBox();
		// Each mode forces related choices. Infrastructure resets the IP mode to DHCP and
		// re-enables security. Ad-Hoc forces AutoIP and no encryption. Access Point forces DHCP,
		// no encryption and the default addresses.
		modecomboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				JComboBox cb = (JComboBox) ev.getSource();
				int ind = cb.getSelectedIndex();
				if (ind == 0) { // Infrastructure
					ipmcomboBox.setSelectedIndex(0);
					enccomboBox.setEnabled(true);
					lblSecurity.setEnabled(true);
				} else if (ind == 1) { // Ad-Hoc
					encpanel.setVisible(false);
					lblSecuritySettings.setVisible(false);
					ipmcomboBox.setSelectedIndex(1); // AutoIP
					// Selecting None here also runs the encryption listener, which hides encpanel
					// again.
					enccomboBox.setSelectedIndex(0); // None
					enccomboBox.setEnabled(false);
					lblSecurity.setEnabled(false);
				} else if (ind == 2) { // Access Point

					encpanel.setVisible(false);
					lblSecuritySettings.setVisible(false);
					ipmcomboBox.setSelectedIndex(0); // DHCP
					enccomboBox.setSelectedIndex(0); // None
					enccomboBox.setEnabled(false);
					lblSecurity.setEnabled(false);
					// The fields stay disabled because DHCP is selected. save_wifi_settings still
					// reads their text, so these defaults are what gets stored.
					iptextField.setText("192.168.0.1");
					nmtextField.setText("255.255.255.0");
					gwtextField.setText("192.168.0.1");
				}
			}
		});
		modecomboBox.setModel(new DefaultComboBoxModel(new String[] {
				"Infrastructure", "Ad-Hoc", "Access Point (AP)" }));
		modecomboBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		modecomboBox.setBounds(67, 35, 148, 25);
		panel.add(modecomboBox);

		enccomboBox = new JComboBox();
		// None hides the whole security area. WEP shows it with the key index. WPA/WPA2 shows only
		// the key field and also hides the passphrase box.
		enccomboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				JComboBox cb = (JComboBox) ev.getSource();
				int ind = cb.getSelectedIndex();
				if (ind == 0) { // None
					encpanel.setVisible(false);
					lblSecuritySettings.setVisible(false);
				} else if (ind == 1) { // WEP
					encpanel.setVisible(true);
					lblSecuritySettings.setVisible(true);
					lblKeyIndex.setVisible(true);
					kicomboBox.setVisible(true);

				} else if (ind == 2) { // WPA/WPA2
					encpanel.setVisible(true);
					lblSecuritySettings.setVisible(true);
					lblKeyIndex.setVisible(false);
					kicomboBox.setVisible(false);
					chckbxPassphrase.setVisible(false);
				}
			}
		});
		enccomboBox.setModel(new DefaultComboBoxModel(new String[] { "None",
				"WEP", "WPA/WPA2" }));
		enccomboBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		enccomboBox.setBounds(67, 96, 148, 25);
		panel.add(enccomboBox);

		JPanel ip_panel = new JPanel();
		ip_panel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		ip_panel.setBounds(256, 30, 226, 131);
		ip_panel.setBackground(new Color(208, 224, 224));
		contentPane.add(ip_panel);
		ip_panel.setLayout(null);

		lblIp = new JLabel("IP:");
		lblIp.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblIp.setBounds(52, 12, 15, 16);
		ip_panel.add(lblIp);

		iptextField = new JTextField();
		iptextField.setEnabled(false);
		iptextField.setBounds(74, 10, 114, 20);
		ip_panel.add(iptextField);
		iptextField.setColumns(15);

		lblNetmask = new JLabel("Netmask:");
		lblNetmask.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblNetmask.setBounds(12, 40, 55, 16);
		ip_panel.add(lblNetmask);

		nmtextField = new JTextField();
		nmtextField.setEnabled(false);
		nmtextField.setBounds(74, 38, 114, 20);
		ip_panel.add(nmtextField);
		nmtextField.setColumns(15);

		lblGateway = new JLabel("Gateway:");
		lblGateway.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblGateway.setBounds(17, 68, 50, 16);
		ip_panel.add(lblGateway);

		gwtextField = new JTextField();
		gwtextField.setEnabled(false);
		gwtextField.setBounds(74, 66, 114, 20);
		ip_panel.add(gwtextField);
		gwtextField.setColumns(15);

		encpanel = new JPanel();
		encpanel.setLayout(null);
		encpanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		encpanel.setBackground(new Color(208, 224, 224));
		encpanel.setBounds(12, 188, 230, 101);
		contentPane.add(encpanel);

		JLabel lblKey = new JLabel("Key:");
		lblKey.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblKey.setBounds(44, 12, 30, 16);
		encpanel.add(lblKey);

		// Declared as a JTextField but built as a password field, so the typed key is masked while
		// getText and setText still work on it.
		keytextField = new JPasswordField();
		keytextField.setColumns(15);
		keytextField.setBounds(74, 10, 114, 20);
		encpanel.add(keytextField);

		lblKeyIndex = new JLabel("Key Index:");
		lblKeyIndex.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblKeyIndex.setBounds(12, 40, 62, 16);
		encpanel.add(lblKeyIndex);

		kicomboBox = new JComboBox();
		kicomboBox.setModel(new DefaultComboBoxModel(new String[] { "Slot 1",
				"Slot 2", "Slot 3", "Slot 4" }));
		kicomboBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		kicomboBox.setBounds(74, 36, 114, 25);
		encpanel.add(kicomboBox);

		chckbxPassphrase = new JCheckBox("Passphrase");
		chckbxPassphrase.setBackground(new Color(208, 224, 224));
		chckbxPassphrase.setSelected(true);
		chckbxPassphrase.setFont(new Font("Dialog", Font.PLAIN, 12));
		chckbxPassphrase.setBounds(74, 69, 114, 24);
		encpanel.add(chckbxPassphrase);
		// Starts hidden.
		chckbxPassphrase.setVisible(false);

		JLabel lblNetworkSettings = new JLabel("Network settings:");
		lblNetworkSettings.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblNetworkSettings.setForeground(new Color(0, 0, 204));
		lblNetworkSettings.setBounds(12, 12, 230, 16);
		contentPane.add(lblNetworkSettings);

		JLabel lblIpSettings = new JLabel("IP settings:");
		lblIpSettings.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblIpSettings.setBounds(256, 12, 101, 16);
		lblIpSettings.setForeground(new Color(0, 0, 204));
		contentPane.add(lblIpSettings);

		lblSecuritySettings = new JLabel("Security settings:");
		lblSecuritySettings.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblSecuritySettings.setBounds(12, 170, 230, 16);
		lblSecuritySettings.setForeground(new Color(0, 0, 204));
		contentPane.add(lblSecuritySettings);

		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Returns without saving: the parent is moved to this window's position and shown,
				// then this frame is disposed.
				parent_window.setLocation(getLocation());
				parent_window.setVisible(true);
				dispose();
			}
		});
		btnCancel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		btnCancel.setBounds(108, 300, 101, 39);
		contentPane.add(btnCancel);

		JButton btnApply = new JButton("Apply");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The settings are saved before the parent is shown again. update_priority_list
				// runs last, after this frame is disposed.
				save_wifi_settings();
				parent_window.setLocation(getLocation());
				parent_window.setVisible(true);
				dispose();

				parent_window.update_priority_list();
			}
		});
		btnApply.setFont(new Font("Tahoma", Font.PLAIN, 14));
		btnApply.setBounds(296, 302, 101, 37);
		contentPane.add(btnApply);

		// Default state before loading: no security area, static fields disabled. The listeners
		// fired by load_wifi_settings then adjust this state to match the stored values.
		encpanel.setVisible(false);
		lblSecuritySettings.setVisible(false);
		iptextField.setEnabled(false);
		nmtextField.setEnabled(false);
		gwtextField.setEnabled(false);
		lblNetmask.setEnabled(false);
		lblGateway.setEnabled(false);
		lblIp.setEnabled(false);

		// Runs last because the combo selections it makes trigger listeners that use components
		// created above.
		load_wifi_settings();
	}

	/**
	 * Copies the shared core.overview record into the controls. The IP mode and encryption are
	 * selected after the mode, so the stored values replace the defaults the mode listener forces.
	 */
	public void load_wifi_settings() {
		HexNetCore core = HexNetCore.getInstance();

		ssidtext.setText(core.overview.ssid);
		// The stored mode value 3 maps to combo index 2. The save path maps it back. Set before
		// the addresses, since choosing Access Point fills in the default addresses.
		int m_ind = core.overview.mode;
		if (m_ind == 3)
			m_ind = 2;
		modecomboBox.setSelectedIndex(m_ind);
		// Each byte is masked to 0-255 before formatting, so a stored byte of -64 is shown as 192.
		iptextField.setText(String.format("%d.%d.%d.%d",
				core.overview.ip_address[0] & 0xFF,
				core.overview.ip_address[1] & 0xFF,
				core.overview.ip_address[2] & 0xFF,
				core.overview.ip_address[3] & 0xFF));
		nmtextField.setText(String.format("%d.%d.%d.%d",
				core.overview.nm_address[0] & 0xFF,
				core.overview.nm_address[1] & 0xFF,
				core.overview.nm_address[2] & 0xFF,
				core.overview.nm_address[3] & 0xFF));
		gwtextField.setText(String.format("%d.%d.%d.%d",
				core.overview.gw_address[0] & 0xFF,
				core.overview.gw_address[1] & 0xFF,
				core.overview.gw_address[2] & 0xFF,
				core.overview.gw_address[3] & 0xFF));

		// Choose IP mode combo box setting
		if (core.overview.ip_mode == 0) {
			ipmcomboBox.setSelectedIndex(2); // Static
		} else if (core.overview.ip_mode == 1 || core.overview.ip_mode == 3) {
			ipmcomboBox.setSelectedIndex(0); // DHCP
		} else if (core.overview.ip_mode == 2) {
			ipmcomboBox.setSelectedIndex(1); // AutoIP
		}

		if (core.overview.encrypt_type == 0) {
			enccomboBox.setSelectedIndex(0); // None
		} else if (core.overview.encrypt_type == 1) {
			enccomboBox.setSelectedIndex(1); // WEP
			String key = "";
			// A WEP key of 5 or 13 bytes is treated as text and shown character by character. Any
			// other length is shown as hex pairs, so bytes 0x1A 0x2B appear as "1A2B". This rule
			// also rewrites the stored passphrase flag.
			if (core.overview.key.length == 5 || core.overview.key.length == 13)
				core.overview.passphrase = true;
			else
				core.overview.passphrase = false;

			if (core.overview.passphrase) {
				for (int i = 0; i < core.overview.key.length; i++) {
					key += (char) core.overview.key[i];
				}
				chckbxPassphrase.setSelected(true);
			} else {
				for (int i = 0; i < core.overview.key.length; i++) {
					key += String.format("%02X", core.overview.key[i] & 0xFF);
				}
				chckbxPassphrase.setSelected(false);
			}
			// wep_index must be 0 to 3 here, since JComboBox rejects an index outside its four
			// items.
			kicomboBox.setSelectedIndex(core.overview.wep_index);
			keytextField.setText(key);
		} else if (core.overview.encrypt_type == 2) {
			enccomboBox.setSelectedIndex(2); // WPA/WPA2
			String key = "";
			// For WPA/WPA2, each key byte is shown as one character with no hex form.
			for (int i = 0; i < core.overview.key.length; i++) {
				key += (char) core.overview.key[i];
			}
			keytextField.setText(key);
		}

		// Runs for every encryption type, so the key slot is set even when WEP is not selected.
		// Index 0 needs no call because it is the combo's default.
		if (core.overview.wep_index > 0 && core.overview.wep_index < 4) {
			kicomboBox.setSelectedIndex(core.overview.wep_index);
		}

	}

	/**
	 * Writes the controls back into core.overview, then pushes that record as this profile.
	 * Non-numeric or incomplete address text makes nextInt throw before any HexNetCore call, after
	 * the SSID has already been stored.
	 */
	public void save_wifi_settings() {
		HexNetCore core = HexNetCore.getInstance();

		// Get the SSID from the GUI
		core.overview.ssid = ssidtext.getText();

		// Get the IP address from the GUI
		Scanner scanner = new Scanner(iptextField.getText());
		scanner.useDelimiter("\\.");
		byte[] ipb = new byte[4];
		ipb[0] = (byte) scanner.nextInt();
		ipb[1] = (byte) scanner.nextInt();
		ipb[2] = (byte) scanner.nextInt();
		ipb[3] = (byte) scanner.nextInt();
		core.overview.ip_address = ipb;

		// Get the Netmask from the GUI
		scanner = new Scanner(nmtextField.getText());
		scanner.useDelimiter("\\.");
		ipb = new byte[4];
		ipb[0] = (byte) scanner.nextInt();
		ipb[1] = (byte) scanner.nextInt();
		ipb[2] = (byte) scanner.nextInt();
		ipb[3] = (byte) scanner.nextInt();
		core.overview.nm_address = ipb;

		// Get the Gateway address from the GUI
		scanner = new Scanner(gwtextField.getText());
		scanner.useDelimiter("\\.");
		ipb = new byte[4];
		ipb[0] = (byte) scanner.nextInt();
		ipb[1] = (byte) scanner.nextInt();
		ipb[2] = (byte) scanner.nextInt();
		ipb[3] = (byte) scanner.nextInt();
		core.overview.gw_address = ipb;

		// Get the Mode from the GUI
		byte mode = (byte) modecomboBox.getSelectedIndex();
		// Inverse of the load mapping: combo index 2 (Access Point) is stored as mode 3, and the
		// other indexes are stored as they are.
		if (mode == 2)
			mode = 3; // for AP choice
		core.overview.mode = mode;

		// Get the IP mode from the GUI
		if (ipmcomboBox.getSelectedIndex() == 2) { // Static IP
			// Inverse of the load mapping: Static stores 0, AutoIP stores 2 and DHCP stores 1.
			core.overview.ip_mode = 0;
		} else if (ipmcomboBox.getSelectedIndex() == 1) { // AutoIP
			core.overview.ip_mode = 2;
		} else if (ipmcomboBox.getSelectedIndex() == 0) { // DHCP
			core.overview.ip_mode = 1;
		}

		// Get the encryption type from the GUI
		core.overview.encrypt_type = (byte) enccomboBox.getSelectedIndex();

		// Get the wep key index
		core.overview.wep_index = (byte) kicomboBox.getSelectedIndex();

		// Get the key from the GUI
		core.overview.key = keytextField.getText().getBytes();

		// Get the passphrase bit from the GUI
		if (chckbxPassphrase.getSelectedObjects() == null)
			core.overview.passphrase = false;
		else
			core.overview.passphrase = true;

		// This length rule replaces the checkbox result above, so passphrase is saved as true only
		// for keys of 5 or 13 bytes. For example, "abcde" gives true and a 10-character key gives
		// false.
		if (core.overview.key.length == 5 || core.overview.key.length == 13)
			core.overview.passphrase = true;
		else
			core.overview.passphrase = false;

		// Set the Wifi profile in operation
		core.set_wifi_profile(cur_serial, profile);

		// If this is the currently active profile then make it "active"
		int cur_prof = core.get_cur_profile(cur_serial);
		// The profile is re-selected only when it matches the device's current profile number, so
		// saving an inactive profile does not switch the active one.
		if (cur_prof == profile)
			core.set_cur_profile(cur_serial, profile);
	}

}
