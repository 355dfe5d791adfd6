/*
 * Main window: the constructor scans for devices and fills a selector with "HN<id>-<serial>" names
 * decoded from the first six bytes of each hardware handle. It then lays out a version panel and a
 * network panel, shows the first device and starts a daemon refresh loop. showDevice reads one
 * device's net info through the HexNetController singleton and fills the version, SSID, IP, mode
 * and security fields. It also enables or disables Configure Wifi after a timeout and version
 * check, recording the outcome in versionError. refreshDevices rescans and rebuilds the selector,
 * keeping its indices aligned with the devices list, and shows the selected entry. The busy and
 * waiting flags, set from outside, keep Configure Wifi disabled.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.Cursor;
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
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HexNetConfigMain extends JFrame implements ConfigWindow
{
	private static int retryCount = 0;

	/* 4200 is 42.00 */
	private static int minCbVersion = 4200;
	static int requiredVersion = 0x2000E;

	private JPanel contentPanel;

	/* scanned hardware devices */
	ArrayList devices;
	/* currently loaded hardware info */
	HexNetInfo info = null;
	boolean configuring = false;
	/**
	 * When busy or waiting is true, showDevice disables Configure Wifi and shows the please-wait
	 * text even if the version check passes.
	 */
	boolean busy = false, waiting = false, updating = false;
	/** Set while the shown interface timed out or is below the minimum version; keeps Configure Wifi off. */
	boolean versionError = false;

	/**
	 * Entry i of this selector names devices.get(i); refreshDevices relies on this to map the
	 * selected index back to a handle.
	 */
	JComboBox hexnetSelector;

	private JTextField hexnetIdField;
	private JTextField cbVersionField;
	private JTextField fwVersionField;
	private JLabel ipLabel;
	private JTextField ssidField;
	private JTextField securityField;
	private JTextField modeField;
	JTextField macField;
	JButton configWifiButton;
	JButton checkUpdatesButton;
	private JButton extraButton;
	JButton registrationButton;

	/**
	 * entry point, sets up the frame on the event thread
	 */
	public static void main(String[] args)
	{
		// MainLauncher runs on the event dispatch thread, so the frame is built where Swing
		// expects it.
		EventQueue.invokeLater(new MainLauncher());
	}

	/**
	 * Create the frame.
	 */
	public HexNetConfigMain() 
	{
		/* sets the window icon */
		setIconImage(Toolkit.getDefaultToolkit().getImage(HexNetConfigMain.class.getResource("/res/vcds.png")));

		// A key missing from the bundle shows up as the key wrapped in exclamation marks, because
		// of how Messages.getMessage handles it.
		setTitle(Messages.getMessage("HexNetConfigMain.title"));
		// Closing this window ends the JVM, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 410);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu(Messages.getMessage("HexNetConfigMain.file"));
		menuBar.add(mnFile);

		JMenuItem mntmRefresh = new JMenuItem(Messages.getMessage("HexNetConfigMain.refresh"));
		mntmRefresh.addActionListener(new MainRefreshListener(this));
		mnFile.add(mntmRefresh);

		JMenuItem mntmExit = new JMenuItem(Messages.getMessage("HexNetConfigMain.quit"));
		// Quit is created before About but added after it, so About comes first in the File menu.
		mntmExit.addActionListener(new MainCloseListener(this));

		JMenuItem mntmAbout = new JMenuItem(Messages.getMessage("HexNetConfigMain.about"));
		mntmAbout.addActionListener(new MainAboutListener(this));
		mnFile.add(mntmAbout);
		mnFile.add(mntmExit);

		contentPanel = new JPanel();
		contentPanel.setBackground(new Color(208, 224, 224));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);

		/* scan for devices */
		HexNetController hnc = HexNetController.getInstance();
		// This enumerated list is only printed; the handles the window actually uses come from
		// scanDevices.
		ArrayList d = hnc.enumerateDevices();
		System.out.println("Found " + d.size() + " hexnets");
		for (int j = 0; j < d.size(); j++)
		{
			System.out.println(((HidDeviceInfoWrapper) d.get(j)).toString());
		}
		System.out.println("\n");

		/* save the handles */
		devices = hnc.scanDevices();

		/** contains strings to identify selector entries */
		ArrayList<String> idstrings = new ArrayList<String>();

		/* build selector strings from the hardware ids */
		for (int i = 0; i < devices.size(); i++)
		{
			byte[] hwbytes = (byte[]) devices.get(i);

			// The & 0xFF masks stop a negative byte from sign-extending before the shift. Example:
			// handle bytes 00 03 00 00 30 39 give hexnetId 3 and serial 0x3039 = 12345, so idtxt
			// is "HN3-012345".
			int hexnetId = ((hwbytes[0] & 0xFF) << 8) | (hwbytes[1] & 0xFF);
			int serial = ((hwbytes[2] & 0xFF) << 24) | ((hwbytes[3] & 0xFF) << 16) |
					((hwbytes[4] & 0xFF) << 8) | (hwbytes[5] & 0xFF); 

			// The serial is zero-padded to at least six digits; a top bit set in byte 2 makes serial
			// negative.
			String idtxt = String.format("HN%d-%06d", hexnetId, serial);

			// Logs the raw handle as hex, ended by the newline printed below.
			for (int j = 0; j < hwbytes.length; j++) System.out.printf("%02X", hwbytes[j]);
			
			// Added in the same order as devices, so selector index i matches handle i.
			idstrings.add(idtxt);
			System.out.print("\n");
		}
		
		configWifiButton = new JButton(Messages.getMessage("HexNetConfigMain.configwifi"));	//$NON-NLS-1$
		configWifiButton.addActionListener(new MainWifiListener(this));

		final JButton refreshButton = new JButton(Messages.getMessage("HexNetConfigMain.refresh2"));
		refreshButton.addActionListener(new MainRefreshButtonListener(this));

		hexnetSelector = new JComboBox();
		hexnetSelector.addActionListener(new MainSelectionListener(this));
		
		JLabel lblSelectAHexnet = new JLabel(Messages.getMessage("HexNetConfigMain.select"));
		hexnetSelector.setEditable(false);
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < idstrings.size(); i++)
			model.addElement(idstrings.get(i));
		// A DefaultComboBoxModel selects the first element added, so when devices exist the
		// selector starts on entry 0. That is the same device the constructor shows below.
		hexnetSelector.setModel(model);
		configWifiButton.setFont(new Font("Dialog", Font.BOLD, 10));

		checkUpdatesButton = new JButton(Messages.getMessage("HexNetConfigMain.checkupdates"));	//$NON-NLS-1$
		checkUpdatesButton.addActionListener(new MainUpdateFrameListener(this));
		checkUpdatesButton.setFont(new Font("Dialog", Font.BOLD, 10));

		final JPanel versionPanel = new JPanel();
		versionPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		versionPanel.setBackground(new Color(208, 224, 224));

		hexnetIdField = new JTextField("");
		// Read-only, borderless and drawn on the panel colour, these fields look like labels while
		// their text can still be selected and copied.
		hexnetIdField.setEditable(false);
		hexnetIdField.setBorder(null);
		hexnetIdField.setDisabledTextColor(Color.black);
		hexnetIdField.setBackground(new Color(208, 224, 224));

		cbVersionField = new JTextField("");
		cbVersionField.setEditable(false);
		cbVersionField.setBorder(null);
		cbVersionField.setDisabledTextColor(Color.black);
		cbVersionField.setBackground(new Color(208, 224, 224));
		cbVersionField.setFont(new Font("Dialog", Font.PLAIN, 10));

		fwVersionField = new JTextField("");
		fwVersionField.setEditable(false);
		fwVersionField.setBorder(null);
		fwVersionField.setDisabledTextColor(Color.black);
		fwVersionField.setBackground(new Color(208, 224, 224));
		fwVersionField.setFont(new Font("Dialog", Font.PLAIN, 10));

		final JPanel networkPanel = new JPanel();
		networkPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		networkPanel.setBackground(new Color(208, 224, 224));

		ipLabel = new JLabel("");
		ipLabel.setBorder(null);
		ipLabel.setBackground(new Color(208, 224, 224));
		ipLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		// The mouse listener makes the IP text clickable; showDevice adds the link styling and
		// hand cursor.
		ipLabel.addMouseListener(new MainAddressClickListener(this));

		// The not-found text stays until showDevice succeeds for a device.
		ssidField = new JTextField(Messages.getMessage("HexNetConfigMain.notfound"));
		ssidField.setEditable(false);
		ssidField.setBorder(null);
		ssidField.setDisabledTextColor(Color.black);
		ssidField.setBackground(new Color(208, 224, 224));

		securityField = new JTextField("");
		securityField.setEditable(false);
		securityField.setBorder(null);
		securityField.setDisabledTextColor(Color.black);
		securityField.setBackground(new Color(208, 224, 224));
		securityField.setFont(new Font("Dialog", Font.PLAIN, 12));

		modeField = new JTextField("");
		modeField.setEditable(false);
		modeField.setBorder(null);
		modeField.setDisabledTextColor(Color.black);
		modeField.setBackground(new Color(208, 224, 224));
		modeField.setFont(new Font("Dialog", Font.PLAIN, 12));

		macField = new JTextField("");
		macField.setEditable(false);
		macField.setBorder(null);
		macField.setDisabledTextColor(Color.black);
		macField.setBackground(new Color(208, 224, 224));

		extraButton = new JButton(Messages.getMessage("HexNetConfigMain.btnNewButton.text"));
		// GroupLayout by default treats invisible components as absent, so this hidden button and
		// spareButton take no space in the layout below.
		extraButton.setVisible(false);
		registrationButton = new JButton(Messages.getMessage("HexNetConfigMain.btnRegistration.text"));
		registrationButton.addActionListener(new MainRegFrameListener(this));

		JButton spareButton = new JButton("");
		spareButton.setVisible(false);
		final GroupLayout groupLayout = new GroupLayout(contentPanel);
		// Horizontal layout, one row per nested group: the network panel; the selector with
		// Configure Wifi beside it, or the version panel, next to a column of Check Updates, extra
		// and spare buttons; and the refresh button or select label beside the registration
		// button. Sizes are minimum, preferred and maximum, and Short.MAX_VALUE lets a component
		// stretch.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(7)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(networkPanel, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
							.addGap(146))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(hexnetSelector, 0, 162, Short.MAX_VALUE)
									.addGap(13)
									.addComponent(configWifiButton, GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE)
									.addGap(4))
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(versionPanel, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)
									.addGap(125)))
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(checkUpdatesButton, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
								.addComponent(extraButton, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
								.addComponent(spareButton, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(refreshButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addGap(198))
								.addComponent(lblSelectAHexnet, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(registrationButton, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE)))
					.addGap(38))
		);
		// Vertical order from the top: the refresh button above the select label, level with the
		// registration button; then the selector, Configure Wifi and Check Updates on one row;
		// then the version panel above the network panel, level with the extra and spare buttons.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(7)
							.addComponent(refreshButton, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
							.addGap(4)
							.addComponent(lblSelectAHexnet, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
							.addContainerGap()
							.addComponent(registrationButton)))
					.addGap(4)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(hexnetSelector, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
						.addComponent(configWifiButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(checkUpdatesButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGap(4)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(versionPanel, GroupLayout.DEFAULT_SIZE, 59, Short.MAX_VALUE)
							.addGap(4)
							.addComponent(networkPanel, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
							.addGap(78))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(extraButton)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(spareButton)
							.addContainerGap())))
		);

		// Stacks the five network fields in one left-aligned column, with fixed gaps between rows.
		final GroupLayout gl_networkPanel = new GroupLayout(networkPanel);
		gl_networkPanel.setHorizontalGroup(
			gl_networkPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_networkPanel.createSequentialGroup()
					.addGap(11)
					.addGroup(gl_networkPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(ssidField, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
						.addComponent(ipLabel, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
						.addComponent(modeField, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
						.addComponent(securityField, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
						.addComponent(macField, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE))
					.addGap(67))
		);
		gl_networkPanel.setVerticalGroup(
			gl_networkPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_networkPanel.createSequentialGroup()
					.addGap(11)
					.addComponent(ssidField, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(3)
					.addComponent(ipLabel, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(3)
					.addComponent(modeField, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(1)
					.addComponent(securityField, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(1)
					.addComponent(macField, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(20))
		);
		networkPanel.setLayout(gl_networkPanel);
		// Stacks the id, CB version and firmware version fields in one column inside the version
		// panel.
		final GroupLayout gl_versionPanel = new GroupLayout(versionPanel);
		gl_versionPanel.setHorizontalGroup(
			gl_versionPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_versionPanel.createSequentialGroup()
					.addGap(3)
					.addGroup(gl_versionPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(hexnetIdField, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
						.addComponent(cbVersionField, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
						.addComponent(fwVersionField, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE))
					.addGap(55))
		);
		gl_versionPanel.setVerticalGroup(
			gl_versionPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_versionPanel.createSequentialGroup()
					.addGap(1)
					.addComponent(hexnetIdField, GroupLayout.DEFAULT_SIZE, 14, Short.MAX_VALUE)
					.addGap(2)
					.addComponent(cbVersionField, GroupLayout.PREFERRED_SIZE, 12, Short.MAX_VALUE)
					.addGap(2)
					.addComponent(fwVersionField, GroupLayout.PREFERRED_SIZE, 12, Short.MAX_VALUE)
					.addGap(14))
		);
		versionPanel.setLayout(gl_versionPanel);
		// The content panel gets its layout only after the nested panels have theirs.
		contentPanel.setLayout(groupLayout);

		if (devices.size() > 0)
		{
			// macField is set only here in this class, so it keeps the first device's MAC even
			// after showDevice or refreshDevices switch to another device.
			String macstr = hnc.readMacAddress((byte[]) devices.get(0));
			macField.setText(Messages.getMessage("HexNetConfigMain.mac") + macstr);	//$NON-NLS-1$
		}

		if (devices.size() > 0)
		{
			// Shows entry 0, matching the selector's initial selection.
			byte[] singleDevice = (byte[]) devices.get(0);
			showDevice(singleDevice);
		}

		// Background refresh loop starts after the layout and first device display are in place. It is a
		// daemon, so Quit, which disposes this window, ends the program.
		Thread refreshLoop = new Thread(new MainRefreshLoop(this));
		refreshLoop.setDaemon(true);
		refreshLoop.start();
	}

	/** 
	 * Shows the hexnet info
	 * @param hwHandle hardware handle for a hexnet
	 */
	public final void showDevice(byte[] hwHandle)
	{
		try
		{
			// A null handle returns before any field is changed.
			if (hwHandle == null) return;

			int hexnetId = ((hwHandle[0] & 0xFF) << 8) | (hwHandle[1] & 0xFF);
			int serial = ((hwHandle[2] & 0xFF) << 24) | ((hwHandle[3] & 0xFF) << 16) |
					((hwHandle[4] & 0xFF) << 8) | (hwHandle[5] & 0xFF); 

			String idtxt = String.format("HN%d-%06d", hexnetId, serial);
			hexnetIdField.setText(idtxt);

			HexNetController hnc = HexNetController.getInstance();

			// Replaces info on every call, so it always holds the last device read.
			info = hnc.readNetInfo(hwHandle);

			// cbVersion packs the major version in the top byte, the minor in the middle 16 bits
			// and the API level in the low byte. Example: 0x02001A05 gives "CB: 2.26 API 5".
			int cbMajor = (info.cbVersion >>> 24) & 0xFF;
			int cbMinor = (info.cbVersion >> 8) & 0xFFFF;
			cbVersionField.setText(String.format("CB: %d.%d API %d", cbMajor, cbMinor, info.cbVersion & 0xFF));

			/* if only 2 digits, scale up for version check below */
			if (cbMinor < 100) cbMinor *= 100;

			/* same scaling for the minimum version */
			int minVersion = minCbVersion;
			// With minCbVersion at 4200 no scaling happens; the step only matters if the minimum
			// is set below 100.
			if (minVersion < 100) minVersion *= 100;

			// timedOut is controller state from the readNetInfo call just made. A major and minor
			// of zero stays zero after scaling, so it lands here, not in the version-error branch.
			if ((hnc.timedOut == true) || ((cbMajor == 0) && (cbMinor == 0)))
			{
				/* timed out or no version reported */
				JOptionPane.showMessageDialog(this, Messages.getMessage("HexNetConfigMain.timeout"), 
						Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);	//$NON-NLS-1$
				configWifiButton.setEnabled(false);
				versionError = true;
			}
			else if ((cbMajor > 0) || (cbMinor >= minVersion))
			{
				// Reached when the major is nonzero, or when the scaled minor is at least
				// minVersion. Example: 0.42 scales to 4200 and passes, while 0.41 becomes 4100 and
				// falls to the version-error branch.
				versionError = false;
				// A busy or waiting state overrides a passing version, keeping the button off with
				// the wait text.
				if ((busy == true) || (waiting == true))
				{
					configWifiButton.setEnabled(false);
					configWifiButton.setText(Messages.getMessage("HexNetConfigMain.pleasewait"));		//$NON-NLS-1$
				}
				else
				{
					configWifiButton.setEnabled(true);
					configWifiButton.setText(Messages.getMessage("HexNetConfigMain.configwifi"));		//$NON-NLS-1$
				}

			}
			else
			{
				// Only a zero major with a scaled minor below minVersion reaches this branch.
				JOptionPane.showMessageDialog(this, Messages.getMessage("HexNetConfigMain.versionerror"), 
						Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);	//$NON-NLS-1$
				configWifiButton.setEnabled(false);
				versionError = true;
			}

			/* patch up a missing low firmware version byte */
			if ((info.fwVersion & 0xFF) == 0) info.fwVersion |= 0x20;

			System.out.println(String.format("%08X", info.fwVersion));

			// fwVersion holds the major in byte 2, the minor in byte 1 and the patch in byte 0;
			// the top byte is ignored. Because the patch-up above changes info.fwVersion itself,
			// 0x00020100 becomes 0x00020120 and shows "FW: 2.1.32", while 0x00020105 shows "FW:
			// 2.1.5".
			int fwMajor = (info.fwVersion >> 16) & 0xFF;
			int fwMinor = (info.fwVersion >> 8) & 0xFF;
			int fwPatch  = info.fwVersion & 0xFF;

			fwVersionField.setText(String.format("FW: %d.%d.%d", fwMajor, fwMinor, fwPatch));

			ssidField.setText("SSID: " + info.ssid);

			/* Style for a hyperlink */
			ipLabel.setText("<html> IP: <a href=\"\">" + 
					String.format("%d.%d.%d.%d", (info.ipAddress[0] & 0xFF),
							(info.ipAddress[1] & 0xFF),
							(info.ipAddress[2] & 0xFF),
							(info.ipAddress[3] & 0xFF)) + " </a> </html>");
			// The hand cursor and anchor markup make the label look like a link; clicks go to
			// MainAddressClickListener.
			ipLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

			// A mode value other than 0, 1 or 3 leaves modeField with its earlier text.
			if (info.mode == 0) modeField.setText(Messages.getMessage("HexNetConfigMain.infra"));
			else if (info.mode == 1) modeField.setText(Messages.getMessage("HexNetConfigMain.adhoc"));
			else if (info.mode == 3) modeField.setText(Messages.getMessage("HexNetConfigMain.ap"));

			// A security type other than 0, 1 or 2 leaves securityField with its earlier text.
			if (info.securityType == 0) securityField.setText(Messages.getMessage("HexNetConfigMain.secnone"));
			else if (info.securityType == 1) securityField.setText(Messages.getMessage("HexNetConfigMain.secwep"));
			else if (info.securityType == 2) securityField.setText(Messages.getMessage("HexNetConfigMain.secwpa"));

		}
		catch (Exception e)
		{
			// An exception stops the update partway through; fields already set keep their new
			// values and the rest keep their old ones.
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes hexnet list from hardware
	 */
	public final void refreshDevices()
	{
		HexNetController hnc = HexNetController.getInstance();

		// devices is replaced, so the selector must be rebuilt from it before any index is used.
		devices = hnc.scanDevices();

		ArrayList<String> idstrings = new ArrayList<String>();

		/* build selector strings from the hardware ids */
		for (int i = 0; i < devices.size(); i++)
		{
			byte[] hwbytes = (byte[]) devices.get(i);

			int hexnetId = ((hwbytes[0] & 0xFF) << 8) | (hwbytes[1] & 0xFF);
			int serial = ((hwbytes[2] & 0xFF) << 24) | ((hwbytes[3] & 0xFF) << 16) |
					((hwbytes[4] & 0xFF) << 8) | (hwbytes[5] & 0xFF); 

			String idtxt = String.format("HN%d-%06d", hexnetId, serial);

			for (int j = 0; j < hwbytes.length; j++) System.out.printf("%02X", hwbytes[j]);
			
			idstrings.add(idtxt);
			System.out.print("\n");
		}

		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < idstrings.size(); i++)
			model.addElement(idstrings.get(i));
		// The fresh model selects its first entry, so after a refresh the first device is shown,
		// not the one picked before.
		hexnetSelector.setModel(model);

		// After this, -1 remains only when no devices were found. In that case nothing is shown
		// and the fields keep their previous text.
		if (hexnetSelector.getSelectedIndex() == -1 && idstrings.size() > 0) 
			hexnetSelector.setSelectedIndex(0);

		// The selected index maps straight into devices because both lists were built in the same
		// order.
		if (hexnetSelector.getSelectedIndex() != -1) showDevice((byte[]) devices.get(hexnetSelector.getSelectedIndex()));
	}

	/**
	 * BackListener calls this on the parent window when a child frame closes.
	 */
	@Override
	public final void setBusy(boolean busy)
	{
		// The rescan runs first, because showDevice inside it can re-enable Configure Wifi. The
		// disables that follow must come after it to stay in effect.
		refreshDevices();
		this.busy = true;
		configWifiButton.setEnabled(false);
		checkUpdatesButton.setEnabled(false);
		registrationButton.setEnabled(false);
	}
}
