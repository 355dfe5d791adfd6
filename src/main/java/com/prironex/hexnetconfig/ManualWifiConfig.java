package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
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
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Swing frame for editing one WiFi profile by hand; fields are filled from and written back to the
 * shared DeviceInterface config, while the constructor's config bytes are only used for the title
 * and when sending.
 */
public class ManualWifiConfig extends JFrame {

	//standalone entry point
 	public static void main(String[] args) {
		EventQueue.invokeLater(new LookAndFeelLauncher());
	}

	ProfileSelectFrame profileFrame = null;
	private JPanel contentPanel;		//content pane
	private JTextField ssidField;		//network name field
	JTextField ipField; 		//ip4 address field
	JTextField maskField;		//network mask field
	JTextField gatewayField;	//gateway field
	private JTextField keyField;		//network key field
	private byte [] config;			//config data
	private int profileNumber;		//profile identifier
	JPanel securityPanel;		//security panel
	JLabel securitySectionLabel;	//security panel label
	JLabel keyIndexLabel;
	JCheckBox showPasswordBox;
	JLabel maskLabel;
	JLabel gatewayLabel;
	JLabel ipLabel;
	JComboBox keySlotBox;
	JComboBox ipModeBox;
	JComboBox securityBox;
	JLabel securityTypeLabel;
	private JComboBox modeBox;
	
	/**
	 * config may be null, giving a plain title; otherwise it must hold at least 6 bytes, read
	 * below as a device id and serial.
	 */
	public ManualWifiConfig(byte [] config, int profileNumber) {
		setIconImage(Toolkit.getDefaultToolkit().getImage(ManualWifiConfig.class.getResource("/res/vcds.png")));
		
		if (config == null) {
			setTitle(Messages.getMessage("HexNetConfigMain.manualwifi"));
			}
		else {
			// Bytes 0-1 form a big-endian 16-bit id; masking with 0xFF stops sign extension, so
			// bytes 0x01,0x02 give 258 rather than a negative value.
			int hexnetId = ((config[0] & 0xFF) << 8) | (config[1] & 0xFF); 
			// Bytes 2-5 form a big-endian serial; a top byte of 0x80 or more makes this int
			// negative, which the title then shows with a minus sign.
			int serial = ((config[2] & 0xFF) << 24) | ((config[3] & 0xFF) << 16) | ((config[4] & 0xFF) << 8) | (config[5] & 0xFF);
			// The serial is zero padded to at least six digits, so id 258 and serial 42 give
			// "HN258-000042".
			String hexnetText = String.format("HN%d-%06d", hexnetId, serial);
			setTitle(Messages.getMessage("HexNetConfigMain.manualwifi") + "  " + hexnetText + 
					Messages.getMessage("HexNetConfigMain.dprofile") + profileNumber);
			}
		this.config = config;
		this.profileNumber = profileNumber;
		
		setResizable(false);	//fixed size window
		// Closing this window ends the whole application, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		//exit after close
		setBounds(100, 100, 500, 410);
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu fileMenu = new JMenu(Messages.getMessage("HexNetConfigMain.file"));
		menuBar.add(fileMenu);
		JMenuItem quitItem = new JMenuItem(Messages.getMessage("HexNetConfigMain.quit"));	
		quitItem.addActionListener(new ExitListener(this));
		fileMenu.add(quitItem);

		//content pane
		contentPanel = new JPanel();
		contentPanel.setBackground(new Color(208, 224, 224));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// Null layout: every child below is placed by its own setBounds, so moving or resizing one
		// needs its coordinates changed by hand.
		contentPanel.setLayout(null);
		
		//WiFi network name panel
		JPanel ssidPanel = new JPanel();
		ssidPanel.setLayout(null);
		ssidPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		ssidPanel.setBackground(new Color(208, 224, 224));
		ssidPanel.setBounds(12, 30, 230, 131);
		contentPanel.add(ssidPanel);
		
		//SSID name label
		JLabel ssidLabel = new JLabel(Messages.getMessage("HexNetConfigMain.ssid"));
		ssidLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		ssidLabel.setBounds(12, 12, 38, 16);
		ssidPanel.add(ssidLabel);
		
		//security type label
		securityTypeLabel = new JLabel(Messages.getMessage("HexNetConfigMain.security"));
		securityTypeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		securityTypeLabel.setBounds(12, 100, 55, 16);
		ssidPanel.add(securityTypeLabel);
		
		//name field
		ssidField = new JTextField();
		ssidField.setBounds(45, 10, 170, 20);
		ssidPanel.add(ssidField);
		ssidField.setColumns(10);
		
		//IP network mode label
		JLabel ipModeLabel = new JLabel(Messages.getMessage("HexNetConfigMain.ipmode"));
		ipModeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		ipModeLabel.setBounds(12, 72, 55, 16);
		ssidPanel.add(ipModeLabel);
		
		//IP network mode list
		ipModeBox = new JComboBox();
		// The listener is added before setModel, so it can fire while the model is being installed
		// and the selection is set.
		ipModeBox.addActionListener(new IpModeListener(this));
		// Index order matters: populateFields and saveFields map ipMode values to these positions
		// as DHCP=0, AutoIP=1, Static=2.
		ipModeBox.setModel(new DefaultComboBoxModel(new String[] {Messages.getMessage("HexNetConfigMain.dhcp"), Messages.getMessage("HexNetConfigMain.autoip"), Messages.getMessage("HexNetConfigMain.static")}));
		ipModeBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		ipModeBox.setBounds(67, 68, 148, 25);
		ssidPanel.add(ipModeBox);
		
		//wifi network mode label
		JLabel modeLabel = new JLabel(Messages.getMessage("HexNetConfigMain.mode"));
		modeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		modeLabel.setBounds(28, 39, 38, 16);
		ssidPanel.add(modeLabel);
		
		//wifi mode selection list
		modeBox = new JComboBox();
		modeBox.addActionListener(new WifiOptionListener(this));
		// Index order matters: config mode values 0 and 1 are used as indexes directly, and config
		// value 3 maps to index 2.
		modeBox.setModel(new DefaultComboBoxModel (new String[] {Messages.getMessage("HexNetConfigMain.infrastructman"), 
				Messages.getMessage("HexNetConfigMain.adhocman"), Messages.getMessage("HexNetConfigMain.apman")}));
		modeBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		modeBox.setBounds(67, 35, 148, 25);
		
		ssidPanel.add(modeBox);
		
		//select box for security type
		securityBox = new JComboBox();
		securityBox.addActionListener(new WifiVisibilityListener(this));
		// The index is stored directly as securityType, so the order must stay None=0, WEP=1,
		// WPA=2.
		securityBox.setModel(new DefaultComboBoxModel(new String[] {Messages.getMessage("HexNetConfigMain.None"), 
				Messages.getMessage("HexNetConfigMain.wep"), Messages.getMessage("HexNetConfigMain.wpa")}));
		securityBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		securityBox.setBounds(67, 96, 148, 25);
		ssidPanel.add(securityBox);
		
		//ip panel
		JPanel ipPanel = new JPanel();
		ipPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		ipPanel.setBounds(256, 30, 226, 131);
		ipPanel.setBackground(new Color(208, 224, 224));
		contentPanel.add(ipPanel);
		ipPanel.setLayout(null);
		
		//ip address label
		ipLabel = new JLabel(Messages.getMessage("HexNetConfigMain.ip"));
		ipLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		ipLabel.setBounds(52, 12, 15, 16);
		ipPanel.add(ipLabel);
		
		//ip address field
		ipField = new JTextField();
		// IP fields start disabled; the ip mode listener is expected to enable them for static
		// addressing.
		ipField.setEnabled(false);
		ipField.setBounds(74, 10, 114, 20);
		ipPanel.add(ipField);
		ipField.setColumns(15);
		
		//netmask label
		maskLabel = new JLabel(Messages.getMessage("HexNetConfigMain.nm"));
		maskLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		maskLabel.setBounds(12, 40, 55, 16);
		ipPanel.add(maskLabel);
		
		//netmask field
		maskField = new JTextField();
		maskField.setEnabled(false);
		maskField.setBounds(74, 38, 114, 20);
		ipPanel.add(maskField);
		maskField.setColumns(15);
		
		//gateway label
		gatewayLabel = new JLabel(Messages.getMessage("HexNetConfigMain.gw"));
		gatewayLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		gatewayLabel.setBounds(17, 68, 50, 16);
		ipPanel.add(gatewayLabel);
		
		//gateway field
		gatewayField = new JTextField();
		gatewayField.setEnabled(false);
		gatewayField.setBounds(74, 66, 114, 20);
		ipPanel.add(gatewayField);
		gatewayField.setColumns(15);
		
		securityPanel = new JPanel();
		securityPanel.setLayout(null);
		securityPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		securityPanel.setBackground(new Color(208, 224, 224));
		securityPanel.setBounds(12, 188, 230, 101);
		contentPanel.add(securityPanel);
		
		//password field
		JLabel keyLabel = new JLabel(Messages.getMessage("HexNetConfigMain.key"));
		keyLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		keyLabel.setBounds(44, 12, 30, 16);
		securityPanel.add(keyLabel);
		
		// A password field, so the key text is masked; getText still returns it as plain text.
		keyField = new JPasswordField();
		keyField.setColumns(15);
		
		keyField.setBounds(74, 10, 114, 20);
		securityPanel.add(keyField);
		
		//key slot label
		keyIndexLabel = new JLabel(Messages.getMessage("HexNetConfigMain.keyindex"));
		keyIndexLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		keyIndexLabel.setBounds(12, 40, 62, 16);
		securityPanel.add(keyIndexLabel);
		
		//key slot select
		keySlotBox = new JComboBox();
		// The selected index, 0-3, is stored as config.security.
		keySlotBox.setModel(new DefaultComboBoxModel(new String[] {Messages.getMessage("HexNetConfigMain.slot1"), 
				Messages.getMessage("HexNetConfigMain.slot2"), Messages.getMessage("HexNetConfigMain.slot3"), 
				Messages.getMessage("HexNetConfigMain.slot4")}));
		keySlotBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		keySlotBox.setBounds(74, 36, 114, 25);
		securityPanel.add(keySlotBox);
		
		//key format checkbox, hidden
		showPasswordBox = new JCheckBox(Messages.getMessage("HexNetConfigMain.pass"));
		showPasswordBox.setBackground(new Color(208, 224, 224));
		// Hidden checkbox, but it still carries the ASCII/hex key format state that populateFields
		// sets and saveFields reads.
		showPasswordBox.setSelected(true);
		showPasswordBox.setFont(new Font("Dialog", Font.PLAIN, 12));
		showPasswordBox.setBounds(74, 69, 114, 24);
		securityPanel.add(showPasswordBox);
		showPasswordBox.setVisible(false);
		
		//section labels
		JLabel netsetLabel = new JLabel(Messages.getMessage("HexNetConfigMain.networksettings"));
		netsetLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		netsetLabel.setForeground(new Color(0, 0, 204));
		netsetLabel.setBounds(12, 12, 230, 16);
		contentPanel.add(netsetLabel);
		
		JLabel ipsetLabel = new JLabel(Messages.getMessage("HexNetConfigMain.ipsettings"));
		ipsetLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		ipsetLabel.setBounds(256, 12, 101, 16);
		ipsetLabel.setForeground(new Color(0, 0, 204));
		contentPanel.add(ipsetLabel);
		
		securitySectionLabel = new JLabel(Messages.getMessage("HexNetConfigMain.secsettings"));
		securitySectionLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		securitySectionLabel.setBounds(12, 170, 230, 16);
		securitySectionLabel.setForeground(new Color(0, 0, 204));
		contentPanel.add(securitySectionLabel);
		
		//cancel button
		JButton cancelButton = new JButton(Messages.getMessage("HexNetConfigMain.cancel"));
		cancelButton.addActionListener(new ReturnToProfilesListener(this));
		cancelButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
		cancelButton.setBounds(108, 300, 101, 39);
		contentPanel.add(cancelButton);
				
		//ok button
		JButton okButton = new JButton(Messages.getMessage("HexNetConfigMain.apply"));
		okButton.addActionListener(new SaveAndReturnListener(this));
		okButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
		okButton.setBounds(296, 302, 101, 37);
		contentPanel.add(okButton);
		
		//set hidden fields
		securityPanel.setVisible(false);
		securitySectionLabel.setVisible(false);
		ipField.setEnabled(false);
		maskField.setEnabled(false);
		gatewayField.setEnabled(false);
		maskLabel.setEnabled(false);
		gatewayLabel.setEnabled(false);
		ipLabel.setEnabled(false);
		
		//prefill data; a standalone start has no interface to read
		if (config != null)
			populateFields();
		
		}

	//parse SSID, IP config, security, etc. data from config and prefill in ui fields
	private void populateFields() {
		
		// All values come from the shared singleton config, not from the config bytes passed to
		// the constructor.
		HexNetController device = HexNetController.getInstance();
		
		//paste SSID into ui field
		ssidField.setText(device.netInfo.ssid);
		
		//set correct wifi mode
		byte mode = device.netInfo.mode;
		//config value 3 is shown at select box index 2
		if (mode == (byte) 3)
			mode = 2;	//AP Mode -> select box index 2
		// Any mode other than 0, 1 or 3 (after mapping) is out of range here and makes
		// setSelectedIndex throw.
		// Set before the addresses, since choosing AP mode fills in the default addresses.
		modeBox.setSelectedIndex(mode);
		
		//paste IP address into UI field
		ipField.setText(String.format("%d.%d.%d.%d", device.netInfo.ipAddress[0] & 0xFF, device.netInfo.ipAddress[1] 
				& 0xFF, device.netInfo.ipAddress[2] & 0xFF, device.netInfo.ipAddress[3] & 0xFF));
		
		//paste mask into UI field
		maskField.setText(String.format("%d.%d.%d.%d", device.netInfo.subnetMask[0] & 0xFF, device.netInfo.subnetMask[1] 
				& 0xFF, device.netInfo.subnetMask[2] & 0xFF, device.netInfo.subnetMask[3] & 0xFF));
		
		//paste gateway address into UI field
		gatewayField.setText(String.format("%d.%d.%d.%d", device.netInfo.gateway[0] & 0xFF, device.netInfo.gateway[1] 
				& 0xFF, device.netInfo.gateway[2] & 0xFF, device.netInfo.gateway[3] & 0xFF));
		
		//select IP mode
		if (device.netInfo.ipMode == 0) {		//static IP
			// Channel values 1 and 3 both show as DHCP; on save DHCP is always written back as 1.
			ipModeBox.setSelectedIndex(2);
			}
		else if (device.netInfo.ipMode == 1) {		//DHCP
			ipModeBox.setSelectedIndex(0);
			}
		else if ((device.netInfo.ipMode == 2)) {	//AutoIP
			ipModeBox.setSelectedIndex(1);
			}
		else if ((device.netInfo.ipMode == 3)) {	//DHCP
			ipModeBox.setSelectedIndex(0);
			}
		
		//select security type from config
		if (device.netInfo.securityType == 0) {		//no security
			securityBox.setSelectedIndex(0);
			}
		else if (device.netInfo.securityType == 1) {	//WEP security
			securityBox.setSelectedIndex(1);
			
			//prefill password/key data
			String key = "";
			
			//keys of 5 or 13 bytes are taken as ASCII, all others as hex
			if (device.netInfo.key.length != 5 && device.netInfo.key.length != 13) {	
				//hex key
				device.netInfo.passphrase = false;
				}
			else {
				// WEP keys of 5 or 13 bytes (40/104-bit) are treated as ASCII text; any other
				// length is shown as hex.
				device.netInfo.passphrase = true;
			}
			
			if (device.netInfo.passphrase == true) {		//ASCII password
				for (int idx = 0; idx < device.netInfo.key.length; idx++)
					key = key +(char) device.netInfo.key[idx];
				showPasswordBox.setSelected(true);
				}
			else {		//hex password bytes
				for (int idx = 0; idx < device.netInfo.key.length; idx++)
					key = key + String.format("%02X", device.netInfo.key[idx] & 0xFF);
				showPasswordBox.setSelected(false);
				}
			// Runs before the range check below, so a security value outside 0-3 throws here for
			// WEP profiles.
			keySlotBox.setSelectedIndex(device.netInfo.keyIndex);
			keyField.setText(key);			
			}
		
		else if (device.netInfo.securityType == 2) {		//WPA security
			securityBox.setSelectedIndex(2);		//set "wpa" in security box
			
			//set password into ui field
			String key = "";
			for (int idx = 0; idx < device.netInfo.key.length; idx++)
				key = key +(char) device.netInfo.key[idx];
			keyField.setText(key);
			}
		// Index 0 is left at the box default; values 1-3 select that slot.
		if (device.netInfo.keyIndex > 0 && device.netInfo.keyIndex < 4)
			keySlotBox.setSelectedIndex(device.netInfo.keyIndex);
	}
		
	//called from save button listener - saves all fields to config
	public final void saveFields() {
		//get deviceinterface to get config data
		HexNetController device = HexNetController.getInstance();
		
		//set SSID name from UI text field
		device.netInfo.ssid = ssidField.getText();
		
		//parse IP address from UI to byte array and load into config
		Scanner inputScanner = new Scanner(ipField.getText());
		// Each address is parsed as four dot-separated integers; text that is empty, non-numeric
		// or has fewer parts makes nextInt throw, and the save stops before anything is sent.
		inputScanner.useDelimiter("\\.");
		byte ip[] = new byte[4];
		// The cast keeps only the low 8 bits, so 256 is stored as 0 and 300 as 44, with no range
		// error.
		ip[0] = (byte) inputScanner.nextInt();
		ip[1] = (byte) inputScanner.nextInt();
		ip[2] = (byte) inputScanner.nextInt();
		ip[3] = (byte) inputScanner.nextInt();
		device.netInfo.ipAddress = ip;
		
		//parse netmask from UI to byte array and load into config
		Scanner maskScanner = new Scanner(maskField.getText());
		maskScanner.useDelimiter("\\.");
		byte mask[] = new byte[4];
		mask[0] = (byte) maskScanner.nextInt();
		mask[1] = (byte) maskScanner.nextInt();
		mask[2] = (byte) maskScanner.nextInt();
		mask[3] = (byte) maskScanner.nextInt();
		device.netInfo.subnetMask = mask;
		
		//parse gateway from UI to byte and load it into config
		Scanner gatewayScanner = new Scanner(gatewayField.getText());
		gatewayScanner.useDelimiter("\\.");
		byte gateway[] = new byte[4];
		gateway[0] = (byte) gatewayScanner.nextInt();
		gateway[1] = (byte) gatewayScanner.nextInt();
		gateway[2] = (byte) gatewayScanner.nextInt();
		gateway[3] = (byte) gatewayScanner.nextInt();
		device.netInfo.gateway = gateway;
		
		//set mode to config
		byte mode = (byte) modeBox.getSelectedIndex();
		// Reverse of the mapping in populateFields: AP mode shown at index 2 is stored as 3.
		if (mode == (byte) 2)	//AP mode at index 2 is stored as 3
			mode = 3;
		device.netInfo.mode = mode;
		
		//write IP mode to config
		if (ipModeBox.getSelectedIndex() == 2) //static selected
			device.netInfo.ipMode = 0;
		else if (ipModeBox.getSelectedIndex() == 1) //AutoIP
			device.netInfo.ipMode = 2;
		else if (ipModeBox.getSelectedIndex() == 0) //DHCP
			device.netInfo.ipMode = 1;
		
		//write security mode to config
		device.netInfo.securityType = (byte) securityBox.getSelectedIndex();
				
		//write key slot selection to config
		device.netInfo.keyIndex = (byte) keySlotBox.getSelectedIndex();
		
		//write password to config
		device.netInfo.key = keyField.getText().getBytes();
		
		//write key format flag to config
		if (showPasswordBox.getSelectedObjects() == null)		//null when the checkbox is not selected
			device.netInfo.passphrase = false;
				else		//checkbox selected
					device.netInfo.passphrase = true;
		// This length rule overrides the checkbox value set just above, so only the key length
		// decides the format flag.
		if (device.netInfo.key.length != 5 && device.netInfo.key.length != 13) {
			//hex key
			device.netInfo.passphrase = false;
			}	
		else {
			device.netInfo.passphrase = true;
				}
		
		//write config data to device
		device.writeNetInfo(config, profileNumber);		//send WiFi config fields
		// sendConfig writes the fields, then the profile number the device returns is compared
		// with the one edited.
		int result = device.readCurrentProfile(config);
		
		//save the profile if the device returns the same profile number
		if (result == profileNumber) 
			device.setCurrentProfile(config, profileNumber);
		
	}
	

}
