/*
 * Swing window that lists HEX-NET devices found over HID, shows the selected device's serial,
 * versions and Wi-Fi settings, and opens a Wi-Fi profile frame or an update frame for it. main
 * loads the native HID library, then builds the frame on the event thread. The constructor and
 * refresh_device_list both ask the HexNetCore singleton for raw serials, store them in
 * hex_net_serials and rebuild the combo box in the same order, so a combo index is also a list
 * index. set_overview_data reads one device's overview and fills the labels. A background poll
 * thread rescans while the do_refresh/next_refresh flags are set or no device is listed, and it
 * reads loading_window and version_error to decide when to scan and which buttons to enable.
 */
package com.prironex.hexnetconfig;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDeviceInfo;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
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
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HexNetConfigMain extends JFrame {

	/**
	 * Minimum supported CB version, checked in set_overview_data; the minor value 40 is compared
	 * after scaling to 4000.
	 */
	static int MIN_VERSION_MAJOR = 0;
	static int MIN_VERSION_MINOR = 40;
	private JPanel contentPane;

	/**
	 * Raw serial byte arrays, indexed in parallel with the combo box entries; the constructor and
	 * refresh_device_list replace this list and the combo model together, so the indexes stay
	 * aligned.
	 */
	ArrayList<byte[]> hex_net_serials;


	/**
	 * Overview last read for the shown device; each set_overview_data call replaces it and may
	 * also modify its fw_version.
	 */
	OverviewInfo overview = null;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// If loading the native HID library fails, the error is only printed and startup
		// continues.
		try {

            ClassPathLibraryLoader.loadNativeHIDLibrary();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The frame is created on the Swing event thread, and the system look-and-feel is set
		// before any component is built so that they all use it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					try {
					    // Set System L&F
				        UIManager.setLookAndFeel(
				            UIManager.getSystemLookAndFeelClassName());
				    } 
				    catch (Exception ex) {
				        ex.printStackTrace();
				    }
					HexNetConfigMain frame = new HexNetConfigMain();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * True only while a child frame is being opened, so the poll thread skips scanning during the
	 * handoff.
	 */
	boolean loading_window = false;
	/**
	 * While either flag is set, the poll thread keeps both action buttons disabled and scans. A
	 * scan that runs with do_refresh set leaves next_refresh set, so exactly one more scan follows
	 * before both flags are clear.
	 */
	boolean do_refresh = false;
	boolean next_refresh = false;
	// set while the shown device is below the minimum version or timed out; keeps Configure Wifi off
	boolean version_error = false;
	JComboBox list;
	JTextField lblSerial;
	JTextField lblCbVersion;
	JTextField lblFwVersion;
	JTextField lblIpAddress;
	JTextField lblSsid;
	JTextField lblEncryption;
	JTextField lblMode;
	private JTextField lbl_mac;
	JButton btnConfigureWifi;
	JButton btnCheckForUpdates;
	/**
	 * Create the frame.
	 */
	public HexNetConfigMain() {
        setIconImage(Toolkit.getDefaultToolkit().getImage(HexNetConfigMain.class.getResource("/res/vcds.png")));
		setTitle("HEX-NET Configuration Utility V1.957");
		setResizable(false);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 410);
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		JMenuItem mntmRefreshDeviceList = new JMenuItem("Refresh Device List");
		mntmRefreshDeviceList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh_device_list();
			}
		});
		mnFile.add(mntmRefreshDeviceList);
		
		JMenuItem mntmQuit = new JMenuItem("Quit");
		mntmQuit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				dispose();
			}});		

		JMenuItem mntmAbout = new JMenuItem("About");
		mntmAbout.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				JOptionPane.showMessageDialog(HexNetConfigMain.this, 
						"HexNetConfig V1.957\n" + 
				        "Copyright (C) 2014 Example Tools, LLC\n" + 
						"Author: John Sample", 
						"About",
						JOptionPane.INFORMATION_MESSAGE);
			}});		
		mnFile.add(mntmAbout);
		
		mnFile.add(mntmQuit);
		contentPane = new JPanel();
		contentPane.setBackground(new Color(208, 224, 224));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		
		// The startup scan: the device infos are only printed, and the serial list is what fills
		// the combo box and the labels.
		HexNetCore core = HexNetCore.getInstance();
		ArrayList<HIDDeviceInfo> devlist = core.get_all_hexnet_infos();
		System.out.println("Found " + devlist.size() + " hexnets");
		for (int i = 0; i < devlist.size(); i++) {
			System.out.println(devlist.get(i).toString());
		}
		
		System.out.println("\n");
		ArrayList<byte[]> serials = core.get_all_hexnet_serials();
		hex_net_serials = serials;
		
		ArrayList<String> str_serials = new ArrayList<String>();
		
		for (int i = 0; i < serials.size();i++) {
			byte[] buf = serials.get(i);
			
			String str="";
			// Bytes 0–1 are read as a big-endian OEM code and bytes 2–5 as a big-endian serial
			// number; masking with 0xFF stops sign extension. For example, bytes 00 01 00 00 30 39
			// give "HN1-012345". Each array needs at least six bytes.
			int oem_code = (int)(((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF));
			int ser_num = (int)(((buf[2] & 0xFF) << 24) | ((buf[3] & 0xFF) << 16) | ((buf[4] & 0xFF) << 8) | ((buf[5]) & 0xFF));
			
			str = String.format("HN%d-%06d", oem_code, ser_num);
			for(int j=0;j<buf.length;j++) {
				System.out.printf("%02X", buf[j]);
			}
			str_serials.add(str);
			System.out.print("\n");			
		}
		
		JButton btnRefreshList = new JButton("Refresh List");
		btnRefreshList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				refresh_device_list();
				
			}
		});
		btnRefreshList.setBounds(12, 4, 126, 26);
		contentPane.add(btnRefreshList);
		
		JLabel lblSelectInterfaceTo = new JLabel("Select interface:");
		lblSelectInterfaceTo.setBounds(12, 42, 186, 16);
		contentPane.add(lblSelectInterfaceTo);
		
		list = new JComboBox();
		// Choosing an entry reloads the overview and the MAC address for the device at the same
		// index in hex_net_serials.
		list.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				@SuppressWarnings("unchecked")
				JComboBox cb = (JComboBox)ev.getSource();
				byte[] ser = hex_net_serials.get(cb.getSelectedIndex());
				set_overview_data(ser);

				HexNetCore core = HexNetCore.getInstance();
				String mac = core.get_mac_address(ser);
				lbl_mac.setText("MAC: "+mac);
			}});
		list.setEditable(false);
		list.setBounds(12, 58, 167, 26);
		contentPane.add(list);
		
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < str_serials.size(); i++) {
			model.addElement(str_serials.get(i));
		}
		list.setModel(model);
		
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		panel.setBackground(new Color(208, 224, 224));
		panel.setBounds(12, 96, 142, 64);
		contentPane.add(panel);
		
		lblSerial = new JTextField("");
		lblSerial.setEditable(false);
		lblSerial.setBorder(null);
		lblSerial.setDisabledTextColor(Color.black);
		lblSerial.setBackground(new Color(208, 224, 224));
		lblSerial.setBounds(4, 2, 102, 16);
		panel.add(lblSerial);

		lblCbVersion = new JTextField("");
		lblCbVersion.setEditable(false);
		lblCbVersion.setBorder(null);
		lblCbVersion.setDisabledTextColor(Color.black);
		lblCbVersion.setBackground(new Color(208, 224, 224));
		lblCbVersion.setFont(new Font("Dialog", Font.PLAIN, 10));
		lblCbVersion.setBounds(4, 14, 102, 16);
		panel.add(lblCbVersion);
		
		lblFwVersion = new JTextField("");
		lblFwVersion.setEditable(false);
		lblFwVersion.setBorder(null);
		lblFwVersion.setDisabledTextColor(Color.black);
		lblFwVersion.setBackground(new Color(208, 224, 224));
		lblFwVersion.setFont(new Font("Dialog", Font.PLAIN, 10));
		lblFwVersion.setBounds(4, 26, 102, 16);
		panel.add(lblFwVersion);
		
		JPanel panel_1 = new JPanel();
		panel_1.setLayout(null);
		panel_1.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		panel_1.setBackground(new Color(208, 224, 224));
		panel_1.setBounds(12, 172, 227, 121);
		contentPane.add(panel_1);
		
		lblIpAddress = new JTextField("");
		lblIpAddress.setEditable(false);
		lblIpAddress.setBorder(null);
		lblIpAddress.setDisabledTextColor(Color.black);
		lblIpAddress.setBackground(new Color(208, 224, 224));
		lblIpAddress.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblIpAddress.setBounds(12, 31, 203, 16);
		panel_1.add(lblIpAddress);
		
		lblSsid = new JTextField("No HEX-NET found");
		lblSsid.setEditable(false);
		lblSsid.setBorder(null);
		lblSsid.setDisabledTextColor(Color.black);
		lblSsid.setBackground(new Color(208, 224, 224));
		lblSsid.setBounds(12, 12, 203, 16);
		panel_1.add(lblSsid);
		
		lblEncryption = new JTextField("");
		lblEncryption.setEditable(false);
		lblEncryption.setBorder(null);
		lblEncryption.setDisabledTextColor(Color.black);
		lblEncryption.setBackground(new Color(208, 224, 224));
		lblEncryption.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblEncryption.setBounds(12, 67, 203, 16);
		panel_1.add(lblEncryption);
		
		lblMode = new JTextField("");
		lblMode.setEditable(false);
		lblMode.setBorder(null);
		lblMode.setDisabledTextColor(Color.black);
		lblMode.setBackground(new Color(208, 224, 224));
		lblMode.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblMode.setBounds(12, 50, 203, 16);
		panel_1.add(lblMode);
		
		lbl_mac = new JTextField("");
		lbl_mac.setEditable(false);
		lbl_mac.setBorder(null);
		lbl_mac.setDisabledTextColor(Color.black);
		lbl_mac.setBackground(new Color(208, 224, 224));
		lbl_mac.setBounds(12, 84, 203, 16);
		panel_1.add(lbl_mac);
		
		// DefaultComboBoxModel selects the first element it is given, so the MAC shown at startup
		// belongs to entry 0.
		if (hex_net_serials.size() > 0) {
			
			// get mac address
			String mac = core.get_mac_address(hex_net_serials.get(0));
			lbl_mac.setText("MAC: "+mac);
		}

		
		btnConfigureWifi = new JButton("Configure Wifi");
		// Passes the selected serial to ProfileSelectFrame, gives that frame this window as
		// parent_window, then hides this window. Because the poll loop skips scanning while this
		// frame is hidden, scanning stays paused until the child shows it again, and
		// loading_window covers the moment before it is hidden.
		btnConfigureWifi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				byte[] ser = hex_net_serials.get(list.getSelectedIndex());
				loading_window = true;
				ProfileSelectFrame profsel = new ProfileSelectFrame(ser);
				profsel.parent_window = HexNetConfigMain.this;
				profsel.setLocation(getLocation());
				profsel.setVisible(true);
				setVisible(false);
				loading_window = false;
			}
		});
		btnConfigureWifi.setFont(new Font("Dialog", Font.BOLD, 10));
		btnConfigureWifi.setBounds(190, 58, 113, 26);
		contentPane.add(btnConfigureWifi);
		
		btnCheckForUpdates = new JButton("Check for Updates");
		// The same handoff as Configure Wifi, but it opens UpdateFrame for the selected serial.
		btnCheckForUpdates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				byte[] ser = hex_net_serials.get(list.getSelectedIndex());
				loading_window = true;
				UpdateFrame update = new UpdateFrame(ser);
				update.parent_window = HexNetConfigMain.this;
				update.setLocation(getLocation());
				update.setVisible(true);
				setVisible(false);
				loading_window = false;
			}
		});
		btnCheckForUpdates.setFont(new Font("Dialog", Font.BOLD, 10));
		btnCheckForUpdates.setBounds(313, 60, 142, 23);
		contentPane.add(btnCheckForUpdates);

		// With no device found, the labels stay empty except lblSsid, which keeps "No HEX-NET
		// found".
		if (hex_net_serials.size() > 0) {
			set_overview_data(hex_net_serials.get(0));
		}

		// Background poll about every 3 seconds. It only scans when no device is listed or a
		// refresh was requested, and never while a child frame is loading, this frame is hidden,
		// or the combo popup is open, so the list is not swapped under the user. A daemon, so Quit
		// ends the program.
		Thread poll = new Thread(new Runnable() {

			@Override
			public void run() {
				HexNetCore.getInstance();
				ArrayList<byte[]> last_serials = null;
				while (true) {
					try {
						Thread.sleep(3025);
						// Button state is set on every tick: both buttons stay off while a refresh
						// is pending, and otherwise Configure Wifi follows version_error.
						if (do_refresh || next_refresh) {
							btnConfigureWifi.setEnabled(false);
							btnCheckForUpdates.setEnabled(false);
						} else {
							btnConfigureWifi.setEnabled(!version_error);
							btnCheckForUpdates.setEnabled(true);
						}
						synchronized(HexNetConfigMain.this) {
							if ((!do_refresh && !next_refresh && hex_net_serials.size() != 0)
									|| loading_window || !isVisible() || list.isPopupVisible()) {
								System.out.println("vis: "+isVisible()+ " popup: "+list.isPopupVisible());
								continue;
							}
						}
						System.out.println("scan");
						HexNetCore core = HexNetCore.getInstance();
						ArrayList<byte[]> serials = core.get_all_hexnet_serials();
						// A scan whose device count differs from the previous scan's is only
						// remembered, and the flags are left untouched, so the next tick scans
						// again. The list is refreshed only when two scans in a row agree, or on
						// the first scan. Example: the previous scan found 1 device and this one
						// finds 0, so nothing is shown yet; the next tick finds 0 again and
						// refreshes.
						if (last_serials != null && last_serials.size() != serials.size()) {
							last_serials = serials;
							continue;
							
						} else {
							last_serials = serials;
							refresh_device_list();
							// Flag sequence: when do_refresh is set, this scan sets next_refresh
							// and clears do_refresh. The following tick scans again and then
							// clears next_refresh.
							if(next_refresh) {
								next_refresh = false;
							}
							if (do_refresh) {
								next_refresh = true;
							}
							do_refresh = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}});
		poll.setDaemon(true);
		poll.start();
	}
	
	/**
	 * Shows the serial label, reads the overview from the device, applies the version or timeout
	 * check, which sets version_error and the Configure Wifi state, then fills the firmware and
	 * Wi-Fi labels. A null serial changes nothing. An exception is printed and leaves the labels
	 * partly updated.
	 */
	public void set_overview_data(byte[] serial) {
		try {
			
		if (serial != null) {
			String str = "";
			int oem_code = (int)(((serial[0] & 0xFF) << 8) | (serial[1] & 0xFF));
			int ser_num = (int)(((serial[2] & 0xFF) << 24) | ((serial[3] & 0xFF) << 16) | ((serial[4] & 0xFF) << 8) | ((serial[5]) & 0xFF));
			str = String.format("HN%d-%06d", oem_code, ser_num);
			lblSerial.setText(str);
			
			HexNetCore core = HexNetCore.getInstance();
			overview = core.get_overview_info(serial);
			
			// cb_version layout: bits 24–31 hold the major version, bits 8–23 the minor, and bits
			// 0–7 the API. For example, 0x00002805 shows as "CB: 0.40 API 5".
			int cb_ver_major = (overview.cb_version>>24)&0xFF;
			int cb_ver_minor = (overview.cb_version>>8)&0xFFFF;
			
			lblCbVersion.setText(String.format("CB: %d.%d API %d", cb_ver_major, cb_ver_minor, overview.cb_version & 0xFF));
			//if minor is in this format 34 then it will be less than 100 and need to *= 100
			int cb_ver_minor_tmp = cb_ver_minor;
			if (cb_ver_minor_tmp < 100) {
				cb_ver_minor_tmp *=100;
			}

			// Worked case: a device minor of 39 scales to 3900, which is below the 4000 minimum
			// and gives an error. A minor of 40 scales to 4000 and passes. A minor of 3999 is not
			// scaled, so it is also below 4000.
			int min_ver_minor_tmp = MIN_VERSION_MINOR;
			//if minor is in this format 34 then it will be less than 100 and need to *= 100
			if (min_ver_minor_tmp < 100) {
				min_ver_minor_tmp *=100;
			}
			
			//check min version
			if (!core.receive_timeout && (cb_ver_major != 0 || cb_ver_minor != 0)) {
				// A device fails only when its major version is at most MIN_VERSION_MAJOR and its
				// scaled minor is below the minimum, so with a minimum major of 0, any major of 1
				// or more passes.
				if (cb_ver_major <= MIN_VERSION_MAJOR && cb_ver_minor_tmp < min_ver_minor_tmp) {
					JOptionPane.showMessageDialog(this, 
			                "HEX-NET version is less than the minimum version\n"
			                + "supported by this config utility.\n"
			                + "Please use an older version of the utility.", 
			                "Error:", 
			                JOptionPane.ERROR_MESSAGE);
					btnConfigureWifi.setEnabled(false);
					version_error = true;
				} else {
					version_error = false;
					// When the check passes, Configure Wifi stays disabled while a refresh is
					// pending, which matches the poll loop's rule.
					if (do_refresh || next_refresh) {
						btnConfigureWifi.setEnabled(false);
					} else {
						btnConfigureWifi.setEnabled(true);
					}
				}
			} else {
				JOptionPane.showMessageDialog(this, 
		                "HEX-NET timeout.\nIf the HEX-NET is on and not in use, try rebooting it.", 
		                "Error:", 
		                JOptionPane.ERROR_MESSAGE);
				btnConfigureWifi.setEnabled(false);
				version_error = true;
			}

			// a zero patch byte is reported as 0x20
			if ((overview.fw_version & 0xFF) == 0) {
				overview.fw_version |= 0x20;
			}
			
			System.out.println(String.format("%08X", overview.fw_version));
			// Bits 16–23, 8–15 and 0–7 are shown as the three parts of the version, and the top
			// byte is ignored.
			lblFwVersion.setText(String.format("FW: %d.%d.%d", (overview.fw_version>>16)&0xFF, (overview.fw_version>>8)&0xFF, (overview.fw_version&0xFF)));
			
			
			lblSsid.setText("SSID: "+overview.ssid);
			// Each address byte is masked so it prints in the range 0–255 instead of as a negative
			// value.
			lblIpAddress.setText("IP: "+String.format("%d.%d.%d.%d", overview.ip_address[0]&0xFF, overview.ip_address[1]&0xFF, overview.ip_address[2]&0xFF, overview.ip_address[3]&0xFF));
			
			// A mode or encryption code outside the listed values leaves the label showing the
			// text from the previously shown device.
			if (overview.mode == 0) {
				lblMode.setText("Mode: Infrastructure");
			} else if (overview.mode == 1) {
				lblMode.setText("Mode: Ad-Hoc");
			}
			
			if (overview.encrypt_type == 0) {
				lblEncryption.setText("Security: None");
			} else if (overview.encrypt_type == 1) {
				lblEncryption.setText("Security: WEP");
			} else if (overview.encrypt_type == 2) {
				lblEncryption.setText("Security: WPA/WPA2");
			}
		}
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Called from the menu item, the Refresh List button and the poll thread. It rescans, replaces
	 * hex_net_serials, rebuilds the combo model in the same order, and reloads the overview for
	 * the selection.
	 */
	public void refresh_device_list() {
		HexNetCore core = HexNetCore.getInstance();
		ArrayList<byte[]> serials = core.get_all_hexnet_serials();
		hex_net_serials = serials;
		
		ArrayList<String> str_serials = new ArrayList<String>();
		
		for (int i = 0; i < serials.size();i++) {
			byte[] buf = serials.get(i);
			
			String str="";
			int oem_code = (int)(((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF));
			int ser_num = (int)(((buf[2] & 0xFF) << 24) | ((buf[3] & 0xFF) << 16) | ((buf[4] & 0xFF) << 8) | ((buf[5]) & 0xFF));
			
			str = String.format("HN%d-%06d", oem_code, ser_num);
			for(int j=0;j<buf.length;j++) {
				System.out.printf("%02X", buf[j]);
			}
			str_serials.add(str);
			System.out.print("\n");			
		}
		
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < str_serials.size(); i++) {
			model.addElement(str_serials.get(i));
		}
		// The earlier selection is not carried over: the new model starts on its first entry, and
		// index 0 is set explicitly only if nothing ended up selected.
		list.setModel(model);
		if (list.getSelectedIndex() == -1 && str_serials.size() > 0) {
			list.setSelectedIndex(0);
		}
		
		// With an empty list, nothing is selected and the labels keep the previous device's
		// values.
		if (list.getSelectedIndex() != -1) {
			byte[] ser = hex_net_serials.get(list.getSelectedIndex());
			set_overview_data(ser);
		}
		

	}
}
