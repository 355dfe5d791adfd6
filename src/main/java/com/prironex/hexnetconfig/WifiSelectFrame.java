/*
 * Window for choosing access point mode (mode 1), infrastructure mode (mode 2), a new profile
 * through a scan, or the advanced profile list. On construction it reads the current profile into
 * status and enables only the mode button that would change it. The mode listeners set mode and
 * call saveMode, which writes it to the device data through HexNetController and copies it into
 * status. The mode and back buttons then leave through goBack, which hands control to the main
 * window.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WifiSelectFrame extends JFrame implements ConfigWindow {
	/**
	 * Main window shown again by goBack; it must be assigned before any path reaches goBack, which
	 * dereferences it.
	 */
	HexNetConfigMain mainFrame;
	private JPanel panel;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new WifiSelectFrameLauncher());
	}

	/**
	 * Device configuration bytes passed to every HexNetController call and to the frames opened
	 * from here; the launcher passes null.
	 */
	byte[] data;
	/**
	 * Profile reported by readCurrentProfile, where 1 means access point mode; saveMode overwrites
	 * it with mode.
	 */
	int status;
	/**
	 * Profile number that saveMode writes: 1 or 2 from the mode listeners, or a slot above 1
	 * chosen by ScanListener.
	 */
	int mode;

	/**
	 * Create the frame.
	 */
	public WifiSelectFrame(byte[] data) {
		this.data = data;
		// Closing the window from the title bar ends the program, while the Quit menu item only
		// disposes this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(HexNetConfigMain.class.getResource("/res/vcds.png")));
		setTitle(Messages.getMessage("HexNetConfigMain.wifiselect"));
		setBounds(100, 100, 500, 432);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu(Messages.getMessage("HexNetConfigMain.file"));
		menuBar.add(mnFile);

		JMenuItem mntmClose = new JMenuItem(Messages.getMessage("HexNetConfigMain.quit"));
		mntmClose.addActionListener(new QuitListener(this));
		mnFile.add(mntmClose);

		panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.setBackground(new Color(208, 224, 224));
		setContentPane(panel);

		JButton btnBack = new JButton(Messages.getMessage("HexNetConfigMain.goback"));
		btnBack.addActionListener(new GoBackListener(this));
		btnBack.setFont(new Font("Tahoma", Font.PLAIN, 14));

		final JButton btnApMode = new JButton(Messages.getMessage("HexNetConfigMain.apmode"));
		btnApMode.setBackground(new Color(240, 240, 240));
		btnApMode.addActionListener(new ApModeListener(this));
		btnApMode.setFont(btnApMode.getFont().deriveFont(18.0f));

		final JButton btnInfraMode = new JButton(Messages.getMessage("HexNetConfigMain.infromode"));
		btnInfraMode.addActionListener(new InfraModeListener(this));
		btnInfraMode.setFont(new Font("Tahoma", Font.PLAIN, 18));

		JButton btnScan = new JButton(Messages.getMessage("HexNetConfigMain.scan"));
		btnScan.addActionListener(new ScanListener(this));
		btnScan.setFont(new Font("Tahoma", Font.PLAIN, 14));

		JButton btnAdvanced = new JButton(Messages.getMessage("HexNetConfigMain.advanced"));
		btnAdvanced.setFont(new Font("Tahoma", Font.PLAIN, 14));
		btnAdvanced.addActionListener(new AdvancedListener(this));
		// The two mode buttons share the top row and stretch with the window; scan and advanced
		// keep a fixed 41-pixel height, and the back button sits near the centre below.
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_panel.createSequentialGroup()
						.addGroup(gl_panel.createParallelGroup(Alignment.TRAILING)
								.addGroup(Alignment.LEADING, gl_panel.createSequentialGroup().addGap(188)
										.addComponent(btnBack, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
										.addGap(165))
								.addGroup(gl_panel.createSequentialGroup().addGap(5)
										.addComponent(btnApMode, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
										.addGap(38)
										.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
												.addComponent(btnScan, Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
												.addComponent(btnInfraMode, Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
												.addComponent(btnAdvanced, GroupLayout.DEFAULT_SIZE, 213,
														Short.MAX_VALUE))))
						.addGap(5)));
		gl_panel.setVerticalGroup(gl_panel.createParallelGroup(Alignment.LEADING).addGroup(
				gl_panel.createSequentialGroup().addGap(6)
						.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
								.addComponent(btnApMode, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
								.addComponent(btnInfraMode, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE))
						.addGap(11).addComponent(btnScan, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
						.addGap(11).addComponent(btnAdvanced, GroupLayout.PREFERRED_SIZE, 41,
								GroupLayout.PREFERRED_SIZE)
						.addGap(50).addComponent(btnBack, GroupLayout.PREFERRED_SIZE, 17, Short.MAX_VALUE).addGap(6)));
		panel.setLayout(gl_panel);
		HexNetController controller = HexNetController.getInstance();
		// Check access point or infrastructure
		status = controller.readCurrentProfile(this.data);
		// Only one mode button stays enabled: the AP button when the device is not in mode 1, and
		// the infrastructure button when it is.
		if (status == 1) {
			// disable AP
			btnApMode.setEnabled(false);
		} else {
			// disable Infrastructure
			btnInfraMode.setEnabled(false);
		}
	}

	public final void goBack() {
		mainFrame.setLocation(getLocation());
		mainFrame.setVisible(true);
		// The frame is disposed before the main window refreshes its device list; the main window
		// is then marked busy with its three action buttons disabled.
		dispose();
		mainFrame.refreshDevices();
		mainFrame.busy = true;
		mainFrame.configWifiButton.setEnabled(false);
		mainFrame.checkUpdatesButton.setEnabled(false);
		mainFrame.registrationButton.setEnabled(false);
	}

	/**
	 * Used by both mode listeners and by setBusy; it relies on mode having been set first.
	 */
	public final void saveMode() {
		HexNetController controller = HexNetController.getInstance();

		controller.setCurrentProfile(data, mode);
		status = mode;
	}

	/**
	 * When busy is true, the profile for the current mode has its priority raised by 7 minus its
	 * priority (priority 2 gives 5) before the mode is saved.
	 */
	@Override
	public final void setBusy(boolean busy) {
		HexNetController controller = HexNetController.getInstance();

		if (busy) {
			HexNetInfo currentConfig = controller.readWifiProfile(data, mode);
			controller.changePriority(data, mode, 7 - currentConfig.priority);
			saveMode();
		}

		// The 4.2-second sleep runs whether or not busy is true and blocks the calling thread
		// before timedOut is cleared and the frame returns to the main window.
		try {
			Thread.sleep(4200);
		} catch (Exception e) {
		}

		controller.timedOut = false;

		goBack();
	}
}
