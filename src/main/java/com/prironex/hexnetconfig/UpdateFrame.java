/*
 * Builds a Swing window that shows the version numbers installed on a connected device and the
 * versions an update offers, and carries out that update. The constructor lays out the panels and
 * starts a refresh task on its own thread. checkVersions connects to the update server and fills
 * the version text through the device controller. performUpdate first blocks on a latch handed to
 * a load task and waits for the device to reappear. It then downloads numbered blocks, checks each
 * block's hash, decompresses it, and feeds the result to a SHA-256 digest and an RSA-PSS verifier
 * that is checked against the last block; after that it switches the device's USB mode, unpacks
 * the files onto the drive found by a new serial number, and writes dsVersion. The steps share
 * state through fields: the one-element read buffers, the offered version fields, latchResult,
 * percent, currentFile and the static deviceHandle and instance.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;

/**
 * Implements the firmware update dialog.  Users can check the current firmware
 * revisions, check for updates, and perform updates.
 */
public class UpdateFrame extends JFrame
{
	private JPanel mainPanel;
	private JLabel headerLabel;

	//the app I work for
	HexNetConfigMain mainApp;

	//the major text display area
	private String logText = "";
	/**
	 * Displays logText in full; appendLog rewrites the whole text on every call instead of
	 * appending to the area.
	 */
	private JTextArea logArea;

	//progress displays
	protected JLabel stageLabel;
	/**
	 * Overall stage progress; performUpdate sets it to 60, 65, 75 and finally 100 as it reaches
	 * each stage.
	 */
	protected JProgressBar stepProgress;
	/**
	 * Progress within the current stage, such as the percentage of blocks fetched or the 0 to 25
	 * and 25 to 100 ranges given to ProgressRamp.
	 */
	protected JProgressBar blockProgress;

	/**
	 * Filled by checkVersions with the versions read from the device.
	 */
	private JTextArea currentVersionsArea;

	/**
	 * One-element arrays serve as out-parameters for the controller's read calls, with the value
	 * in element 0. Versions are packed with the major number in the high 16 bits and the minor
	 * number in the low 16 bits, so 0x00020005 is shown as 2.5; dsBuffer is shown as eight hex
	 * digits instead.
	 */
	private int[] dsBuffer = new int[1];
	private int[] cbBuffer = new int[1];
	private int[] fwBuffer = new int[1];
	private byte[] statusBytes = new byte[1];
	private int[] blBuffer = new int[1];
	private int[] cfbBuffer = new int[1];
	/**
	 * Stays 0 until readRodsState in performUpdate reports a non-zero count; a value of 1 sends
	 * the update down the readRods path even when dsVersion matches.
	 */
	private int[] dsFlag = new int[1];

	//versions available in the update
	int cbVersion;
	/**
	 * Each offered version is 0 when the update has nothing for that part. showVersions leaves
	 * such entries out, and the final comparison in performUpdate skips them. These fields are
	 * package-private, so other classes in this package can set them.
	 */
	int fwVersion;
	int blVersion;
	int cfbVersion;
	/**
	 * Besides the version itself, dsVersion carries directory flags in bits 27 to 30, which
	 * performUpdate reads as (dsVersion >> 23) & 0xf0.
	 */
	int dsVersion;

	private JTextArea newVersionsArea;
	protected JPanel newVersionsPanel;
	/**
	 * Also used as a status line during the update, for example to show the block number being
	 * fetched or retried, not only to show errors.
	 */
	protected JLabel errorLabel;

	/**
	 * Static, so every frame shares the same handle and each new frame replaces it. performUpdate
	 * swaps in the equal handle returned by later device scans.
	 */
	static byte[] deviceHandle;
	/**
	 * Set only when readId returns at least one non-zero byte; while it is null, performUpdate
	 * stops before any download.
	 */
	private byte[] sessionId;

	private JScrollPane logScroll;

	/**
	 * Created fresh for each data download in performUpdate; both receive the decompressed bytes
	 * of every block except the last one, in block order.
	 */
	private Signature verifier;
	private MessageDigest hashDigest;
	/**
	 * percent and currentFile are updated by extractFiles for each file; ProgressTicker is given
	 * this frame while extractFiles runs.
	 */
	int percent = 0;
	String currentFile;
	JLabel remainingLabel;
	protected JButton downloadButton;
	JButton backButton;
	/**
	 * Checked once the latch opens; any negative value ends performUpdate and is reported as the
	 * error code.
	 */
	int latchResult = 0;
	/**
	 * Points to the most recently constructed frame.
	 */
	static UpdateFrame instance;
	/**
	 * Root of the device drive, found through the new serial number; moveDirectory builds all of
	 * its paths from it, so it must be set before moveDirectory is called.
	 */
	private String rootPath;


	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		// Builds the window on the Swing event thread rather than on the main thread.
		EventQueue.invokeLater(new UpdateFrameLauncher());
	}

	/**
	 * Create the frame.
	 */
	public UpdateFrame(byte[] handle)
	{
		// Written to a static field, so constructing a second frame changes the handle used by the
		// first one.
		deviceHandle = handle;
		instance = this;
		setIconImage(Toolkit.getDefaultToolkit().getImage(HexNetConfigMain.class.getResource("/res/vcds.png"))); //$NON-NLS-1$
		setTitle(Messages.getMessage("HexNetConfigMain.update")); //$NON-NLS-1$
		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 546);

		//content pane and bg color
		mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		mainPanel.setBackground(new Color(208, 224, 224));
		setContentPane(mainPanel);

		JPanel leftPanel = new JPanel();
		leftPanel.setBackground(new Color(208, 224, 224));


		JPanel currentPanel = new JPanel();
		currentPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		currentPanel.setBackground(new Color(208, 224, 224));

		JLabel lblCurrent = new JLabel(Messages.getMessage("HexNetConfigMain.curversions")); //$NON-NLS-1$
		lblCurrent.setFont(new Font("Tahoma", Font.PLAIN, 10)); //$NON-NLS-1$

		currentVersionsArea = new JTextArea();
		currentVersionsArea.setFont(new Font("Courier New", Font.PLAIN, 13)); //$NON-NLS-1$
		currentVersionsArea.setEditable(false);
		currentVersionsArea.setBackground(new Color(208, 224, 224));


		newVersionsPanel = new JPanel();
		newVersionsPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		newVersionsPanel.setBackground(new Color(208, 224, 224));

		JLabel lblNew = new JLabel(Messages.getMessage("HexNetConfigMain.newversions")); //$NON-NLS-1$

		newVersionsArea = new JTextArea();
		newVersionsArea.setFont(new Font("Courier New", Font.PLAIN, 13)); //$NON-NLS-1$
		newVersionsArea.setEditable(false);
		newVersionsArea.setBackground(new Color(208, 224, 224));

		downloadButton = new JButton(Messages.getMessage("HexNetConfigMain.downloadupdate")); //$NON-NLS-1$
		downloadButton.addActionListener(new UpdateFrameUpdateListener(this));
		downloadButton.setFont(new Font("Dialog", Font.BOLD, 10)); //$NON-NLS-1$

		logArea = new JTextArea();
		logArea.setWrapStyleWord(true);
		logArea.setLineWrap(true);
		logArea.setRows(20);
		logArea.setColumns(30);
		logArea.setEditable(false);
		logArea.setFont(new Font("Monospaced", Font.PLAIN, 11)); //$NON-NLS-1$
		logArea.setBounds(2, 2, 270, 338);


		logScroll = new JScrollPane(logArea);
		logScroll.setViewportBorder(null);
		logScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		JScrollBar sb = logScroll.getHorizontalScrollBar();
		sb.setValue(0);

		// Must run after logScroll exists, because appendLog scrolls logScroll's vertical bar; it
		// also starts the log with an empty line and sizes the window with pack.
		appendLog(""); //$NON-NLS-1$

		JPanel progressPanel = new JPanel();
		progressPanel.setBackground(new Color(208, 224, 224));

		headerLabel = new JLabel(""); //$NON-NLS-1$

		stageLabel = new JLabel(""); //$NON-NLS-1$

		errorLabel = new JLabel(""); //$NON-NLS-1$

		stepProgress = new JProgressBar();

		blockProgress = new JProgressBar();

		remainingLabel = new JLabel(""); //$NON-NLS-1$

		backButton = new JButton(Messages.getMessage("HexNetConfigMain.goback")); //$NON-NLS-1$
		backButton.addActionListener(new UpdateFrameBackListener(this));
		backButton.setFont(new Font("Dialog", Font.BOLD, 12)); //$NON-NLS-1$

		// The offered-versions panel stays hidden until other code shows it, usually after
		// showVersions has filled it.
		newVersionsPanel.setVisible(false); //update panel is not shown by default

		//disable download button by default
		downloadButton.setEnabled(false);

		// Places the left panel and the log side by side on top, the progress panel below them,
		// and the back button at the bottom, held near the middle by fixed gaps of 140 and 146.
		GroupLayout gl_mainPanel = new GroupLayout(mainPanel);
		gl_mainPanel.setHorizontalGroup(
			gl_mainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_mainPanel.createSequentialGroup()
					.addGap(5)
					.addComponent(leftPanel,GroupLayout.DEFAULT_SIZE,164,Short.MAX_VALUE)
					.addGap(10)
					.addComponent(logScroll,GroupLayout.DEFAULT_SIZE,290,Short.MAX_VALUE)
					.addGap(6))
				.addGroup(gl_mainPanel.createSequentialGroup()
					.addGap(5)
					.addComponent(progressPanel,GroupLayout.DEFAULT_SIZE,464,Short.MAX_VALUE)
					.addGap(5))
				.addGroup(gl_mainPanel.createSequentialGroup()
					.addGap(140)
					.addComponent(backButton,GroupLayout.DEFAULT_SIZE,188,Short.MAX_VALUE)
					.addGap(146))
		);
		gl_mainPanel.setVerticalGroup(
			gl_mainPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_mainPanel.createSequentialGroup()
					.addGap(6)
					.addGroup(gl_mainPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(leftPanel,GroupLayout.DEFAULT_SIZE,348,Short.MAX_VALUE)
						.addComponent(logScroll,GroupLayout.PREFERRED_SIZE,348,GroupLayout.PREFERRED_SIZE))
					.addGap(11)
					.addComponent(progressPanel,GroupLayout.DEFAULT_SIZE,94,Short.MAX_VALUE)
					.addGap(11)
					.addComponent(backButton,GroupLayout.PREFERRED_SIZE,24,Short.MAX_VALUE)
					.addGap(6))
		);

		// Within the progress panel, the header sits on its own row. The stage label shares a row
		// with stepProgress, errorLabel shares a row with blockProgress, and the remaining-time
		// label goes last.
		GroupLayout gl_progressPanel = new GroupLayout(progressPanel);
		gl_progressPanel.setHorizontalGroup(
			gl_progressPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_progressPanel.createSequentialGroup()
					.addGap(10)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(headerLabel,GroupLayout.PREFERRED_SIZE,444,GroupLayout.PREFERRED_SIZE)
						.addGroup(gl_progressPanel.createSequentialGroup()
							.addComponent(stageLabel,GroupLayout.PREFERRED_SIZE,151,GroupLayout.PREFERRED_SIZE)
							.addGap(10)
							.addComponent(stepProgress,GroupLayout.DEFAULT_SIZE,283,Short.MAX_VALUE))
						.addGroup(gl_progressPanel.createSequentialGroup()
							.addComponent(errorLabel,GroupLayout.PREFERRED_SIZE,151,GroupLayout.PREFERRED_SIZE)
							.addGap(10)
							.addComponent(blockProgress,GroupLayout.DEFAULT_SIZE,283,Short.MAX_VALUE))
						.addComponent(remainingLabel,GroupLayout.PREFERRED_SIZE,151,GroupLayout.PREFERRED_SIZE))
					.addGap(10))
		);
		gl_progressPanel.setVerticalGroup(
			gl_progressPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_progressPanel.createSequentialGroup()
					.addGap(10)
					.addComponent(headerLabel,GroupLayout.PREFERRED_SIZE,14,GroupLayout.PREFERRED_SIZE)
					.addGap(6)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING,false)
						.addComponent(stageLabel,GroupLayout.PREFERRED_SIZE,14,GroupLayout.PREFERRED_SIZE)
						.addComponent(stepProgress,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
					.addGap(6)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING,false)
						.addComponent(errorLabel,GroupLayout.PREFERRED_SIZE,14,GroupLayout.PREFERRED_SIZE)
						.addComponent(blockProgress,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
					.addGap(4)
					.addComponent(remainingLabel,GroupLayout.PREFERRED_SIZE,14,GroupLayout.PREFERRED_SIZE)
					.addGap(11))
		);
		progressPanel.setLayout(gl_progressPanel);

		// Stacks the current-versions panel, the offered-versions panel and the download button in
		// one column, all stretching to the column's width.
		GroupLayout gl_leftPanel = new GroupLayout(leftPanel);
		gl_leftPanel.setHorizontalGroup(
			gl_leftPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_leftPanel.createSequentialGroup()
					.addGap(10)
					.addGroup(gl_leftPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(currentPanel,GroupLayout.DEFAULT_SIZE,144,Short.MAX_VALUE)
						.addComponent(newVersionsPanel,GroupLayout.DEFAULT_SIZE,144,Short.MAX_VALUE)
						.addComponent(downloadButton,GroupLayout.DEFAULT_SIZE,144,Short.MAX_VALUE))
					.addGap(10))
		);
		gl_leftPanel.setVerticalGroup(
			gl_leftPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_leftPanel.createSequentialGroup()
					.addGap(11)
					.addComponent(currentPanel,GroupLayout.DEFAULT_SIZE,120,Short.MAX_VALUE)
					.addGap(31)
					.addComponent(newVersionsPanel,GroupLayout.DEFAULT_SIZE,140,Short.MAX_VALUE)
					.addGap(11)
					.addComponent(downloadButton,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
					.addGap(12))
		);
		
		GroupLayout gl_newVersionsPanel = new GroupLayout(newVersionsPanel);
		gl_newVersionsPanel.setHorizontalGroup(
			gl_newVersionsPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_newVersionsPanel.createSequentialGroup()
					.addGap(9)
					.addGroup(gl_newVersionsPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(lblNew,GroupLayout.PREFERRED_SIZE,92,GroupLayout.PREFERRED_SIZE)
						.addComponent(newVersionsArea,GroupLayout.PREFERRED_SIZE,124,GroupLayout.PREFERRED_SIZE)))
		);
		gl_newVersionsPanel.setVerticalGroup(
			gl_newVersionsPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_newVersionsPanel.createSequentialGroup()
					.addGap(10)
					.addComponent(lblNew)
					.addGap(11)
					.addComponent(newVersionsArea,GroupLayout.PREFERRED_SIZE,91,GroupLayout.PREFERRED_SIZE))
		);
		newVersionsPanel.setLayout(gl_newVersionsPanel);

		GroupLayout gl_currentPanel = new GroupLayout(currentPanel);
		gl_currentPanel.setHorizontalGroup(
			gl_currentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_currentPanel.createSequentialGroup()
					.addGap(9)
					.addGroup(gl_currentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(lblCurrent,GroupLayout.PREFERRED_SIZE,92,GroupLayout.PREFERRED_SIZE)
						.addComponent(currentVersionsArea,GroupLayout.PREFERRED_SIZE,124,GroupLayout.PREFERRED_SIZE)))
		);
		gl_currentPanel.setVerticalGroup(
			gl_currentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_currentPanel.createSequentialGroup()
					.addGap(10)
					.addComponent(lblCurrent,GroupLayout.PREFERRED_SIZE,14,GroupLayout.PREFERRED_SIZE)
					.addGap(11)
					.addComponent(currentVersionsArea,GroupLayout.PREFERRED_SIZE,73,GroupLayout.PREFERRED_SIZE))
		);
		currentPanel.setLayout(gl_currentPanel);
		
		leftPanel.setLayout(gl_leftPanel);
		mainPanel.setLayout(gl_mainPanel);

		// Started last, so every component already exists when the refresh task runs; because it
		// runs on its own thread, the constructor returns without waiting for the device or the
		// network.
		Thread t = new Thread(new UpdateFrameRefreshTask(this));
		t.start();

	}

	//read the versions and display them
	public final void checkVersions()
	{
		int res;
		// Connects to the update server first; with no connection, nothing is read from the
		// device.
		Core channel = Core.get_instance("updates.example", 12000); //$NON-NLS-1$

		res = channel.connect_as_hexnet(0);
		if (res != 0)
		{
			appendLog(Messages.getMessage("HexNetConfigMain.errconnfailed")); //$NON-NLS-1$
			errorLabel.setText(Messages.getMessage("HexNetConfigMain.errconnfailed")); //$NON-NLS-1$
			return;
		}

		// Each read fills element 0 of its buffer. The values shown below come from these reads,
		// not from the offered version fields.
		HexNetController controller = HexNetController.getInstance();
		controller.readVersions(deviceHandle, fwBuffer, statusBytes, blBuffer, cfbBuffer);
		controller.readCbVersion(deviceHandle, cbBuffer);
		controller.readDsVersion(deviceHandle, dsBuffer);
		// A bootloader value of 0 is treated as a failed device read: the channel is closed and
		// error -15 is shown instead of the versions.
		if (blBuffer[0] == 0)
		{
			channel.close();
			appendLog("Error code -15"); //$NON-NLS-1$
			errorLabel.setText("Error code -15"); //$NON-NLS-1$
			return;
		}

		String versions = ""; //$NON-NLS-1$
		// The shift yields the major number and the mask yields the minor number; for example,
		// 0x00030010 is shown as "3.16".
		versions += String.format("CB:  %d.%d\n", cbBuffer[0]>>16, cbBuffer[0]&0xffff); //$NON-NLS-1$
		versions += String.format("FW:  %d.%d\n", fwBuffer[0]>>16, fwBuffer[0]&0xffff); //$NON-NLS-1$
		versions += String.format("CFB: %d.%d\n", cfbBuffer[0]>>16, cfbBuffer[0]&0xffff); //$NON-NLS-1$
		versions += String.format("BL:  %d.%d\n", blBuffer[0]>>16, blBuffer[0]&0xffff); //$NON-NLS-1$
		versions += String.format("DS:  %08X\n", dsBuffer[0]); //$NON-NLS-1$

		System.out.println(versions);
		currentVersionsArea.setText(versions);
		// Resizes the window to fit the new text.
		pack();

		// Started only once the versions have been shown, so early returns above never start it.
		Thread worker = new Thread(new UpdateFrameErrorTask(this));
		worker.start();
	}

	//perform the firmware update
	public final void performUpdate()
	{
		// Blocks for minutes through sleeps, polling loops and network calls, so running it on the
		// Swing event thread would freeze the window for the whole update.
		int res;
		HexNetController controller = HexNetController.getInstance();
		Core channel = Core.get_instance("updates.example", 12000); //$NON-NLS-1$

		res = channel.connect_as_hexnet(0);
		if (res != 0)
		{
			appendLog(Messages.getMessage("HexNetConfigMain.errconnfailed")); //$NON-NLS-1$
			errorLabel.setText(Messages.getMessage("HexNetConfigMain.errconnfailed")); //$NON-NLS-1$
			return;
		}

		// The load task gets the latch; this thread waits until the latch is counted down. If the
		// wait is interrupted, the method goes on with whatever latchResult holds at that moment.
		CountDownLatch l = new CountDownLatch(1);
		Thread latchHolder = new Thread(new UpdateFrameLoadTask(this, l));
		latchHolder.start();

		try {
			l.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (latchResult < 0)
		{
			appendLog("Error code " + latchResult); //$NON-NLS-1$
			errorLabel.setText("Error code " + latchResult); //$NON-NLS-1$
			return;
		}

		errorLabel.setText(Messages.getMessage("HexNetConfigMain.settingup")); //$NON-NLS-1$
		blockProgress.setValue(0);
		stepProgress.setValue(60);

		
		// A ProgressRamp for the 0 to 25 range runs during a fixed 30-second wait and is then
		// stopped; the bar is then set to 25 directly, in case the ramp did not get there.
		Thread t = createProgressThread(30000, 0, 25);

		t.start();
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		t.stop();

		blockProgress.setValue(25);

		//wait up to 60 seconds for device to refresh
		ArrayList<byte[]> devices;
		// Polls every 100 ms for at most 600 tries, about 60 seconds, and stops at the first scan
		// that finds any device.
		int count = 0;
		do {
			count++;
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}

			devices = controller.scanDevices();
			if (devices.size() != 0) break;
		} 
		while (count < 600);

		if (count == 600) System.out.println("refresh timeout"); //$NON-NLS-1$
		// Swaps in the scanned array whose bytes equal the stored handle; if none match, the old
		// handle is kept.
		for (final byte[] handle : devices)
		{
			if (Arrays.equals(deviceHandle, handle))
			{
				deviceHandle = handle;
				break;
			}
		}
		
		int[] newDsVersion = new int[1];
		controller.readDsVersion(deviceHandle, newDsVersion);		
		// A zero read is ignored, so a failed read does not erase the installed value.
		if (newDsVersion[0] != 0) dsBuffer[0] = newDsVersion[0];


		// The 24-byte session buffer counts as read only if some byte is non-zero; an all-zero or
		// untouched buffer leaves sessionId unset.
		byte[][] sessionOutput = new byte[1][24];
		int[] sessionLen = new int[1];
		controller.readId(deviceHandle, sessionOutput, sessionLen);
		for (int n=0; n<sessionOutput[0].length; n++)
		{
			if (sessionOutput[0][n] != 0)
			{
				sessionId = sessionOutput[0];
				break;
			}
		}
		// No session id, as for any failed device read: nothing is downloaded.
		if (sessionId == null)
		{
			appendLog("Error code -15"); //$NON-NLS-1$
			errorLabel.setText("Error code -15"); //$NON-NLS-1$
			return;
		}

		System.out.println(new String(sessionId));

		//we've read the session id - if the network connection is down now is the time to realize it and bail.
		res = channel.connect_as_hexnet(0);
		if (res != 0)
		{
			appendLog(Messages.getMessage("HexNetConfigMain.errconnfailed")); //$NON-NLS-1$
			errorLabel.setText(Messages.getMessage("HexNetConfigMain.errconnfailed")); //$NON-NLS-1$
			return;
		}
		channel.send_server_key();

		int[] rodCount = new int[1];
		// The rods state is only asked for while dsFlag is still 0, and a zero count leaves the
		// flag unchanged.
		if (dsFlag[0] == 0)
		{
			controller.readRodsState(deviceHandle, rodCount);
			if (rodCount[0] != 0) dsFlag[0] = rodCount[0];
		}

		int[] rodVersion = new int[1];
		rodVersion[0] = 0;
		// Because && binds tighter than ||, this reads (dsBuffer differs from a non-zero
		// dsVersion) or (dsFlag is 1). For example, installed 0x10 with offered 0x12 qualifies;
		// dsVersion 0 with dsFlag 0 does not, and the method skips to the final version reads.
		if (dsBuffer[0] != dsVersion && dsVersion != 0 || dsFlag[0] == 1)
		{
			rodVersion[0] = controller.readRods(deviceHandle);
		}

		//new ROD and/or new disk data available
		if (dsBuffer[0] != dsVersion && dsVersion != 0 || (dsFlag[0] == 1 && rodVersion[0] >= 0))
		{
			Thread t2 = createProgressThread(30000, 25, 100);
			t2.start();

			int[] blockCount = new int[1];
			int[] fileCount = new int[1];
			
			int res2 = 0;
			
			// When dsVersion is 0 the update is only for rods, so the request is built from the
			// installed value in dsBuffer instead.
			if (dsVersion == 0)
			{
				res2 = channel.build_sd_update_pc(sessionId, dsBuffer[0], HexNetConfigMain.requiredVersion, blockCount, fileCount);
			}
			else
			{
				//update DS as needed
				res2 = channel.build_sd_update_pc(sessionId, dsVersion, HexNetConfigMain.requiredVersion, blockCount, fileCount);
			}

			t2.stop();

			// A negative result means the server could not build the update; blockCount and
			// fileCount are not used in that case.
			if (res2 < 0)
			{
				appendLog(Messages.getMessage("HexNetConfigMain.errneightdownloadfail")); //$NON-NLS-1$
				errorLabel.setText("Error code -8"); //$NON-NLS-1$
				return;
			}

			// The public key is parsed from a DER sequence holding the modulus and exponent. The
			// PSS parameters are SHA-256 with MGF1 over SHA-256, a salt length of 0 and trailer
			// field 1, and they must match the ones the server signed with. Any failure here is
			// reported as -4.
			try {
				verifier = Signature.getInstance("SHA256withRSA/PSS", "BC"); //$NON-NLS-1$ //$NON-NLS-2$
				hashDigest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		
				ASN1Sequence spk = (ASN1Sequence) ASN1Sequence.fromByteArray(Core.server_sig_key_bin);
				RSAPublicKeyStructure pk = new RSAPublicKeyStructure(spk);
				RSAPublicKeySpec ks = new RSAPublicKeySpec(pk.getModulus(),  pk.getPublicExponent());
				KeyFactory fact = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
				RSAPublicKey pub = (RSAPublicKey) fact.generatePublic(ks);
		
				PSSParameterSpec paramSpec = new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 0, 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				verifier.setParameter(paramSpec);
				verifier.initVerify(pub);
			} catch (Exception e) {
				e.printStackTrace();
				appendLog("Error code -4"); //$NON-NLS-1$
				errorLabel.setText("Error code -4"); //$NON-NLS-1$
				return;
			}

			
			appendLog(Messages.getMessage("HexNetConfigMain.downloadds")); //$NON-NLS-1$
			stageLabel.setText(Messages.getMessage("HexNetConfigMain.downloadds")); //$NON-NLS-1$
			stepProgress.setValue(65);
			blockProgress.setValue(0);
			
			// outputArray keeps each raw block for the checking pass below. finalBuffer collects
			// the decompressed data of all blocks in order, and extractFiles later splits it into
			// files.
			byte[][] outputArray = new byte[blockCount[0]][Core.UPDATE_BLOCK_SIZE];
			int[] length = new int[blockCount[0]];
			byte[] finalBuffer = new byte[blockCount[0] * Core.MAX_BLOCK_SIZE];
			int finalLength = 0;
			int i = 0;
			String sessionStr = new String(sessionId);
			long start = System.currentTimeMillis();

			// Blocks are numbered from 1 in the request. With 50 blocks, fetching block 10 sets
			// the bar to 20 percent.
			for (i=1; i <= blockCount[0]; i++)
			{
				String reqUrl = "http://" + channel.address + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + sessionStr + "&block=" + i + "&dldelay=5"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String headerStr = "hex-net " + sessionStr + " PC"; //$NON-NLS-1$ //$NON-NLS-2$
				
				errorLabel.setText(Messages.getMessage("HexNetConfigMain.gettingblock") + i); //$NON-NLS-1$
				int percent = i * 100 / blockCount[0];
				blockProgress.setValue(percent);
				
				String remaining = UpdateFrame.estimateRemaining(start, System.currentTimeMillis(), percent);
				// The remaining-time label changes only at percentages above 5 that are divisible
				// by 3, such as 6, 9 and 12, to limit how often it is redrawn.
				if (remaining != null && percent > 5 && (percent % 3) == 0)
				{
					remainingLabel.setText(Messages.getMessage("HexNetConfigMain.remaining") + remaining); //$NON-NLS-1$
				}

				byte[][] localOutput = new byte[1][Core.UPDATE_BLOCK_SIZE];
				res2 = channel.download_file_nh(reqUrl, headerStr, Core.UPDATE_BLOCK_SIZE, localOutput);
				outputArray[i-1] = localOutput[0];
				length[i-1] = res2;
			}
			remainingLabel.setText(""); //$NON-NLS-1$

			
			//process the downloads; the last block holds the signature
			int blknum;

			// The checking pass stops before the last block, since that block holds the signature.
			// retries counts failures since the last good block and is reset to 0 after each block
			// that decompresses.
			int chunkLen = Core.UPDATE_BLOCK_SIZE;
			int retries = 0;
			i = 1;
			while (i < blockCount[0])
			{
				byte[] buffer = outputArray[i-1];
				int blockSize = length[i-1];
				int percent = i * 100 / blockCount[0];
				blockProgress.setValue(percent);

				// The first two bytes hold the block number, high byte first; the bytes 0x01 0x02
				// give block 258. A mismatch means the server returned the wrong block.
				blknum = 256 * (buffer[0]&0xff) + (buffer[1]&0xff);
				if (blknum != i)
				{
					System.out.println(String.format("bn:%d - ubn:%d\n", blknum, i)); //$NON-NLS-1$
					if (retries < Core.MAX_BLOCK_RETRIES)
					{
						retries++;
						System.out.println("bad block, retrying"); //$NON-NLS-1$
						String url2 = "http://" + channel.address + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + sessionStr + "&block=" + i + "&dldelay=5"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						String hdr2 = "hex-net " + sessionStr + " PC"; //$NON-NLS-1$ //$NON-NLS-2$
						errorLabel.setText(Messages.getMessage("HexNetConfigMain.retryingblock") + i); //$NON-NLS-1$
						
						byte[][] bb = new byte[1][chunkLen];
						res2 = channel.download_file_nh(url2, hdr2, chunkLen, bb);
						outputArray[i-1] = bb[0];
						length[i-1] = res2;
						// Combined with the i++ at the bottom of the loop, this processes the same
						// block index again using the new download.
						i--;
					}
					else
					{
						System.out.println("Download failed, aborting"); //$NON-NLS-1$
						appendLog("Error code -5");//$NON-NLS-1$
						errorLabel.setText("Error code -5"); //$NON-NLS-1$
						return;
					}
				}
				else
				{
					//verify the block's integrity
					res2 = verifyBlock(buffer, blockSize-2);
					if (res2 < 0)
					{
						if (retries < Core.MAX_BLOCK_RETRIES)
						{
							retries++;
							System.out.println("bad block, retrying"); //$NON-NLS-1$
							String url2 = "http://" + channel.address + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + sessionStr + "&block=" + i + "&dldelay=5"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							String hdr2 = "hex-net " + sessionStr + " PC"; //$NON-NLS-1$ //$NON-NLS-2$
							errorLabel.setText(Messages.getMessage("HexNetConfigMain.retryingblock") + i); //$NON-NLS-1$

							byte[][] bb = new byte[1][chunkLen];
							res2 = channel.download_file_nh(url2, hdr2, chunkLen, bb);
							outputArray[i-1] = bb[0];
							length[i-1] = res2;
							i--;
						}
						else
						{
							System.out.println(Messages.getMessage("HexNetConfigMain.downloadfailed")); //$NON-NLS-1$
							appendLog("Error code -6"); //$NON-NLS-1$
							errorLabel.setText("Error code -6"); //$NON-NLS-1$
							return;
						}
					}
					else
					{
						byte[][] decompOutput = new byte[1][chunkLen];
						int[] decompLen = new int[1];
						decompLen[0] = chunkLen;
						
						byte[] inData = new byte[chunkLen];
						int inLen;
						
						//copy the block, excluding the first two [block number] bytes and the last 32 hash bytes
						System.arraycopy(buffer, 2, inData, 0, blockSize - 34);
						inLen = blockSize - 34;
						res2 = decompress(inData, inLen, decompOutput, decompLen);
						if (res2 < 0)
						{
							if (retries < Core.MAX_BLOCK_RETRIES)
							{
								retries++;
								System.out.println("bad block, retrying"); //$NON-NLS-1$
								String url2 = "http://" + channel.address + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + sessionStr + "&block=" + i + "&dldelay=5"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								String hdr2 = "hex-net " + sessionStr + " PC"; //$NON-NLS-1$ //$NON-NLS-2$
								errorLabel.setText(Messages.getMessage("HexNetConfigMain.retryingblock") + i); //$NON-NLS-1$

								byte[][] bb = new byte[1][chunkLen];
								int c = channel.download_file_nh(url2, hdr2, chunkLen, bb);
								outputArray[i-1] = bb[0];
								length[i-1] = c;
								i--;
	
							}
							else
							{
								System.out.println(Messages.getMessage("HexNetConfigMain.downloadfailed")); //$NON-NLS-1$
								appendLog("Error code -7"); //$NON-NLS-1$
								errorLabel.setText("Error code -7"); //$NON-NLS-1$
								return;
							}
						}
						else
						{
							// Each decompressed block is appended right after the previous one, so
							// the files come out in block order.
							System.arraycopy(decompOutput[0], 0, finalBuffer, finalLength, decompLen[0]);
							finalLength += decompLen[0];

							retries = 0;
							//update the verifier and hash
							try {
								byte[] outputCopy = decompOutput[0];
								int outLen = decompLen[0];
								// The digest and the verifier receive the same bytes; the digest
								// is only printed to the console, and the verifier decides whether
								// the update is accepted.
								hashDigest.update(outputCopy, 0, outLen);
								verifier.update(outputCopy, 0, outLen);
							}	catch (Exception e) {
								e.printStackTrace();
								appendLog("Error code -8"); //$NON-NLS-1$
								errorLabel.setText("Error code -8"); //$NON-NLS-1$
								return;
							}
						}
					}
				}
				i++;
			}
		
			//
			//validate signature
			//
			byte[] finalBytes = new byte[length[blockCount[0]-1]];
			System.arraycopy(outputArray[blockCount[0] - 1], 0, finalBytes, 0, length[blockCount[0]-1]);
			boolean ok = false;
			try {
				byte[] hashBytes = hashDigest.digest();
				System.out.print("hash: ");
				for (int n=0; n<32; n++)
				{
					System.out.print(String.format("%02X ", hashBytes[n]&0xff));
				}
				System.out.print("\n");
				ok = verifier.verify(finalBytes);
				if (!ok)
				{
					System.out.println("update signature failed, aborting"); //$NON-NLS-1$
					appendLog("Error code -9"); //$NON-NLS-1$
					errorLabel.setText("Error code -9"); //$NON-NLS-1$
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				appendLog("Error code -10"); //$NON-NLS-1$
				errorLabel.setText("Error code -10"); //$NON-NLS-1$
				return;
			}

			//dialog to warn not to unplug device
			JOptionPane.showMessageDialog(this, 
					Messages.getMessage("HexNetConfigMain.datawritewarning"), 
					Messages.getMessage("HexNetConfigMain.note"), 
					JOptionPane.INFORMATION_MESSAGE); 

			//
			//create the new serial number and assign it to the device
			//
			Random rnd = new Random();
			// The low 16 bits are random; handle byte 6 is ORed in at bit 20 and byte 7 at bit 16,
			// so their bits 20 to 23 overlap. With random low bits 0x1234 and handle bytes 0x01
			// and 0x02, the serial is 0x00121234. The handle must hold at least 8 bytes, and
			// findDrivePathById later uses this serial to find the drive.
			int newSerial = rnd.nextInt();
			newSerial = newSerial & 0xffff;
			newSerial = newSerial | ((deviceHandle[6]&0xff) << 20);
			newSerial = newSerial | ((deviceHandle[7]&0xff) << 16);
			controller.writeSerialNumber(deviceHandle, newSerial);
			try {
				Thread.sleep(3500);
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println("set mode");
			// Mode 1 is set after the serial is written and the device has had 3.5 seconds to
			// settle; mode 0 is restored further down, even when no drive is found.
			controller.setUsbMode(deviceHandle, (byte)0x01);
			
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//wait for device to rebound
			//wait up to 60 seconds for device to refresh
			System.out.println("reenum");
			// Polls once per second for at most 60 tries until readCbVersion returns a non-zero
			// value. An empty or failed scan hits continue, which in a do-while jumps to the loop
			// condition, so it still counts toward the limit.
			count = 0;
			int[] ver = new int[1];
			do {
				count++;
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				devices = new ArrayList<byte[]>();
				try {
					devices = controller.scanDevices();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			if (devices.size() == 0) continue;
				for (final byte[] handle : devices)
				{
					if (Arrays.equals(deviceHandle, handle))
					{
						deviceHandle = handle;
						break;
					}
				}
				controller.readCbVersion(deviceHandle, ver);
			}
			while (ver[0] == 0 && count < 60);

			
			//
			//catch the new volume
			//
			System.out.println("find root");
			// The drive is looked up by the new serial and polled once per second for up to 60
			// more tries; if it is never found, rootPath stays null.
			rootPath = HexNetController.findDrivePathById(newSerial);
			count = 0;
			while (rootPath == null && count < 60)
			{
				count++;
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				rootPath = HexNetController.findDrivePathById(newSerial);
			}

			// unpacked stays 0 when no drive was found; that case is reported as -11 further down,
			// after the USB mode has been restored.
			int unpacked = 0;
			if (rootPath != null)
			{
				System.out.println(rootPath);
				appendLog(Messages.getMessage("HexNetConfigMain.unpackingds")); //$NON-NLS-1$
				stageLabel.setText(Messages.getMessage("HexNetConfigMain.unpackingds")); //$NON-NLS-1$
				stepProgress.setValue(75);

				Thread tickT = new Thread(new ProgressTicker(this));
				tickT.start();

				
				// Only bits 27 to 30 of dsVersion survive the shift and the mask. For example,
				// 0x40000000 shifts to 0x80 and moves only /data aside; 0x18000000 gives 0x30,
				// which moves /labels and /fs.
				int dsFlags = dsVersion>>23;
				dsFlags &= 0xf0;

				if ((dsFlags&0xf0) != 0)
				{
					if ((dsFlags&0x80) == 0x80)
					{
						moveDirectory("/data");
					}
					if ((dsFlags&0x40) == 0x40)
					{
						moveDirectory("/rods");
					}
					if ((dsFlags&0x20) == 0x20)
					{
						moveDirectory("/labels");
					}
					if ((dsFlags&0x10) == 0x10)
					{
						moveDirectory("/fs");
					}
				}

				//unpack the files
				unpacked = extractFiles(finalBuffer, finalLength, rootPath, fileCount[0]);
				tickT.stop();
				remainingLabel.setText(""); //$NON-NLS-1$
			} 

			try {
				Thread.sleep(2200);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Mode 0 is restored before the error checks, so a missing drive or a failed unpack
			// still takes the device out of mode 1.
			controller.setUsbMode(deviceHandle, (byte)0x00);

			if (rootPath == null)
			{
				appendLog("Error code -11"); //$NON-NLS-1$
				errorLabel.setText("Error code -11"); //$NON-NLS-1$
				return;
			}
			// A file that could not be written leaves the data incomplete: the DS version is not written.
			if (unpacked < 0)
			{
				appendLog("Error code -12"); //$NON-NLS-1$
				errorLabel.setText("Error code -12"); //$NON-NLS-1$
				return;
			}


			//wait for reboot
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Waits for the reboot by polling every 200 ms for at most 300 tries, about 60
			// seconds, until readCbVersion returns a non-zero value.
			ver = new int[1];
			count = 0;
			do {
				count++;
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				devices = controller.scanDevices();
				
				if (devices.size() == 0) continue;
				for (final byte[] handle : devices)
				{
					if (Arrays.equals(deviceHandle, handle))
					{
						deviceHandle = handle;
						break;
					}
				}
				controller.readCbVersion(deviceHandle, ver);
			} 
			while (ver[0] == 0 && count < 300);

			if (count == 300) System.out.println("refresh timeout"); //$NON-NLS-1$


			//write new DS version and reset; an update without DS data keeps the installed DS version
			controller.writeDsVersion(deviceHandle, dsVersion != 0 ? dsVersion : dsBuffer[0]);
			controller.updateRodVersions(deviceHandle);

		}

		// Short pauses separate the three device reads; these reads run whether or not any data
		// was downloaded.
		try {
			Thread.sleep(20);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//read the settings from the unit
		controller.readVersions(deviceHandle, fwBuffer, statusBytes, blBuffer, cfbBuffer);

		try {
			Thread.sleep(20);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//read the remaining settings from the unit
		controller.readCbVersion(deviceHandle, cbBuffer);

		try {
			Thread.sleep(20);
		} catch (Exception e) {
			e.printStackTrace();
		}
		controller.readDsVersion(deviceHandle, dsBuffer);

		// Only parts the update offered, meaning non-zero fields, are compared. For example,
		// offered fw 0x00020001 against a read 0x00020000 logs a mismatch instead of success.
		if ((dsVersion != 0 && (dsVersion != dsBuffer[0]))
				|| (cbVersion != 0 && (cbVersion != cbBuffer[0]))
				|| (fwVersion != 0 && (fwVersion != fwBuffer[0]))
				|| (cfbVersion != 0 && (cfbVersion != cfbBuffer[0]))
				|| (blVersion != 0 && (blVersion != blBuffer[0]))) 
		{
			appendLog("Version mismatch detected.  Update may have failed."); //$NON-NLS-1$
		} 
		else
		{
			appendLog(Messages.getMessage("HexNetConfigMain.udpatesuccess")); //$NON-NLS-1$
		}
		
		stageLabel.setText(Messages.getMessage("HexNetConfigMain.done")); //$NON-NLS-1$
		stepProgress.setValue(100);
		blockProgress.setVisible(false);
		errorLabel.setVisible(false);
		
		channel.close();
	}

	/**
	 * Returns the thread unstarted, so the caller starts and stops it; the ramp is always given a
	 * duration of 30000.
	 */
	private Thread createProgressThread(int wanted, int start, int end) {
		Thread t = new Thread(new ProgressRamp(this, start, end, 30000));
		return t;
	}

	/*
	 * Estimate the remaining time
	 */
	public static String estimateRemaining(long startTime, long currentTime, int position)
	{
		// The total time is projected as elapsed * 100 / position, and the remaining time is that
		// total minus the elapsed time. For example, 60000 ms elapsed at position 20 projects
		// 300000 ms in total, leaving 240000 ms = 240 s = 4 minutes, which is above 3 and picks
		// the 4-minute message. The method returns null when position is 0 or when less than one
		// second remains.
		String remaining = null;
		long estimate  = 0;
		long speed = 0;
		long seconds;
		long minutes;
		
		if (position > 0)
		{
			speed  = (currentTime - startTime) * 100;
			speed = speed / position;
			estimate = speed - (currentTime-startTime);
		}

		seconds = estimate/1000;
		minutes = seconds/60;
		if (seconds > 0)
		{
			if (minutes > 110)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c2hours"); //$NON-NLS-1$
			}
			else if (minutes > 80)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c1.5hours"); //$NON-NLS-1$
			}
			else if (minutes > 50)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c1hour"); //$NON-NLS-1$
			}
			else if (minutes > 35)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c40min"); //$NON-NLS-1$
			}
			else if (minutes > 25)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c30min"); //$NON-NLS-1$
			}
			else if (minutes > 9)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c10min"); //$NON-NLS-1$
			}
			else if (minutes > 7)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c8min"); //$NON-NLS-1$
			}
			else if (minutes > 5)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c6min"); //$NON-NLS-1$
			}
			else if (minutes > 3)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c4min"); //$NON-NLS-1$
			}
			else if (seconds > 90)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c2min"); //$NON-NLS-1$
			}
			else if (seconds > 15)
			{
				remaining = Messages.getMessage("HexNetConfigMain.c1min"); //$NON-NLS-1$
			}
			else
			{
				remaining = Messages.getMessage("HexNetConfigMain.afewseconds"); //$NON-NLS-1$
			}

			// Near the end, the message is forced to a few seconds, whatever the projection says.
			if (position > 98)
			{
				remaining = Messages.getMessage("HexNetConfigMain.afewseconds"); //$NON-NLS-1$
			}
		}
		
		return remaining;
	}

	//Show the versions available in the update.
	public final void showVersions()
	{
		// Uses the same major.minor and hex formats as checkVersions, but leaves out each part
		// whose offered version is 0, so an empty update gives empty text.
		String s = ""; //$NON-NLS-1$
		if (cbVersion != 0) {
			s += String.format("CB:  %d.%d\n", cbVersion >> 16, cbVersion & 0xffff); //$NON-NLS-1$
		}
		if (fwVersion != 0) {
			s += String.format("FW:  %d.%d\n", fwVersion >> 16, fwVersion & 0xffff); //$NON-NLS-1$
		}
		if (cfbVersion != 0) {
			s += String.format("CFB: %d.%d\n", cfbVersion >> 16, cfbVersion & 0xffff); //$NON-NLS-1$
		}
		if (blVersion != 0) {
			s += String.format("BL:  %d.%d\n", blVersion >> 16, blVersion & 0xffff); //$NON-NLS-1$
		}
		if (dsVersion != 0) {
			s += String.format("DS:  %08X\n", dsVersion); //$NON-NLS-1$
		}

		newVersionsArea.setText(s);
	}
	
	/**
	 * Appends a line of text to the log view
	 */
	public final void appendLog(String text)
	{
		// Echoes each line to the console. It then moves the vertical bar to its maximum so the
		// newest line stays in view, and calls pack, which resizes the window on every call.
		System.out.println("add text:" + text); //$NON-NLS-1$
		logText += text + "\n"; //$NON-NLS-1$
		logArea.setText(logText);
		JScrollBar sb = logScroll.getVerticalScrollBar();
		sb.setValue(sb.getMaximum());
		pack();

	}

	/**
	 * Verify a block's hash.
	 */
	private static int verifyBlock(byte[] block, int bytesRead)
	{
		// The hash is taken from bytesRead - 30 for 32 bytes; with the caller's bytesRead of
		// blockSize - 2, these are the block's last 32 bytes. SHA-256 covers bytesRead - 32 bytes
		// starting at offset 2. For a 1000-byte block, bytes 2 to 967 are hashed and compared
		// against bytes 968 to 999. The method returns -1 if the block is too short or hashing
		// fails, and -2 on a mismatch.
		if (bytesRead < 32) {
			System.out.println("block is too small"); //$NON-NLS-1$
			return -1;
		}

		byte[] hash = new byte[32];
		System.arraycopy(block, bytesRead-30, hash, 0, 32); //grab the hash from the end
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			md.update(block, 2, bytesRead - 32);
			byte[] bHash = md.digest();

			for (int n=0; n<32; n++)
			{
				if (bHash[n] != hash[n])
				{
					System.out.println("block is corrupted"); //$NON-NLS-1$
					return -2;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}

	/**
	 * Decompress a block's data.
	 * 
	 * @param inData	The compressed data
	 * @param inLen		The number of compressed bytes
	 * @param output	Receives the decompressed data
	 * @param outLen	The available buffer space; receives the decompressed size
	 * @return	0 if successful, otherwise a negative error code
	 */
	private static int decompress(byte[] inData, int inLen, byte[][] output, int[] outLen)
	{
		// The unpacked length stored in the data is checked first: 0 marks bad data and a value
		// above outLen[0] means the output would not fit, so decompression is never tried in
		// either case.
		BlockDecompressor decompressor = new BlockDecompressor();
		int expected = decompressor.readUnpackedLength(inData);
		if (expected == 0)
		{
			System.out.println("Bad block data"); //$NON-NLS-1$
			return -1;
		}
		if (expected > outLen[0])
		{
			System.out.println("Not enough buffer space"); //$NON-NLS-1$
			return -2;
		}

		int size = decompressor.decompress(inData, inLen);
		// output[0] is replaced by the decompressor's buffer before the size check, so the
		// caller's array is no longer the one that holds the result.
		output[0] = decompressor.output;
		if (size == 0)
		{
			System.out.println("Decompression failed"); //$NON-NLS-1$
			return -3;
		}

		outLen[0] = size;
		System.out.println(String.format("Decompressed size:%d\n", size)); //$NON-NLS-1$
		System.out.println(String.format("Compression ratio:%f\n", (float) inLen / size)); //$NON-NLS-1$
		return 0;
	}

	/**
	 * Extract all files contained in the data stream
	 * 
	 * @param rawData	Array containing all file data and name markings
	 * @param len		The number of bytes in the rawData array
	 * @param outputRoot	The root path the files are written under
	 * @param targetCount	The expected file count, used for progress
	 * @return	0 if successful, otherwise a negative error code.
	 */
	private int extractFiles(byte[] rawData, 
			int len, 
			String outputRoot, int targetCount)
	{
		// The stream is laid out as a 15-byte marker, a file name, another marker, and then the
		// file contents up to the next marker or the end of the data. Each file's content ends at
		// the marker that begins the next name. targetCount is used as a divisor for percent, so
		// it must be non-zero once any file is found.
		FileOutputStream os = null;
		byte[] archFileMark;
		int next = 0;
		boolean more = true;
		String outFile;
		int ndx = 0;
		int ndx2 = 0;
		int nameEnd = 0;
		int count = 0;

		try 
		{
			//point marker buffer to the start of the file data
			archFileMark = "*#*#*#*#*#*#*#*".getBytes("ASCII");  //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		while (more)
		{
			//continue searching from the start of the next file
			if (next != 0) ndx = next;
			String current_filename = ""; //$NON-NLS-1$
			int iter = 0;
			// The inner search gives up after 1,000,000 iterations so that a long run of oversized
			// names cannot loop forever.
			while (iter < 1000000)
			{
				iter++;
				if (ndx >= len) 
				{
					more = false;
					break;
				}

				//find the first marker (indicating the start of the file name)
				ndx2 = findPattern(rawData, len, ndx, archFileMark);
				if (ndx2 < 0) 
				{
					more = false;
					break;
				}

				if (ndx2 >= 0)
				{
					//find the second marker (indicating the end of the file name)
					nameEnd = findPattern(rawData, len, ndx2+15, archFileMark);
					// A gap over 79 bytes means a name over 64 characters, since the opening
					// marker takes 15. The search then starts again one byte past the opening
					// marker instead of taking that text as a name.
					if (nameEnd < 0 || (nameEnd - ndx2 > 79))  //filename longer than 64 chars is suspected as corruption; the search goes on past this marker
					{
						ndx = ndx2 + 1;
						continue;
					}
					//grab the file name

					current_filename = new String(org.bouncycastle.util.Arrays.copyOfRange(rawData, ndx2+15, nameEnd));
					break;
				}
			}

			if (iter >= 1000000)
			{
				System.out.println("broke out\n"); //$NON-NLS-1$
			}
			// When no marker was found, the name is empty and the outer loop ends, so this value
			// is not used.
			next = nameEnd + 15; //start of next file
			System.out.println(String.format("next pos:%d\n", next)); //$NON-NLS-1$
			if (current_filename.length() > 0)
			{
				System.out.println(String.format("Updating file %s", current_filename)); //$NON-NLS-1$
				count++;
				percent = count * 100 / targetCount;
				currentFile = current_filename;
				
				//make directories as needed
				outFile = outputRoot + current_filename;
				// Skipping with continue is safe here because next has already moved past this
				// entry, so the next pass starts at the following file's marker.
				if (!isInsideRoot(outputRoot, outFile))
				{
					System.out.println(String.format("Skipping file outside root: %s", current_filename)); //$NON-NLS-1$
					continue;
				}
				// Parent directories are created only when a '/' appears at or after index 5 of
				// the full path. For root "/mnt/d" and name "/data/a.bin", "/mnt/d/data" is
				// created.
				int i = outFile.indexOf('/', 5);
				if (i>=0)
				{
					String path = outFile.substring(0, outFile.lastIndexOf('/'));
					try {
						Path p = Paths.get(path);
						Files.createDirectories(p);
					} catch (Exception e) {
						e.printStackTrace();
						return -2;
					}
				}

				try {
					os = new FileOutputStream(outFile, false);
				} catch (Exception e) {
					e.printStackTrace();
					return -3;
				}
				// The content runs up to the next marker, or to len when this is the last file.
				ndx2 = findPattern(rawData, len, next, archFileMark);
				if (ndx2 < 0) ndx2 = len; 
				
				try {
					os.write(rawData, next, ndx2-next);
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						os.close();
					} catch (Exception e2) {
					}
					return -4;
				}
			}

		} //end while
		return 0;
	}

	/**
	 * Check that a file path resolves to a location under the given root.
	 */
	private static boolean isInsideRoot(String root, String file)
	{
		try {
			// Both paths are made absolute and normalized, so ".." segments collapse:
			// "/mnt/d/../etc/x" becomes "/mnt/etc/x", which is not under "/mnt/d". Path.startsWith
			// compares whole name elements, so "/mnt/dd" does not count as under "/mnt/d". The
			// root itself is rejected, and any error counts as outside.
			Path base = Paths.get(root).toAbsolutePath().normalize();
			Path target = Paths.get(file).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Move a directory off to the side so the new one can be unpacked in its place.
	 * 
	 * @param path	The directory name, starting with forward slash
	 * @return	0
	 */
	private int moveDirectory(String path)
	{
		boolean res = false;
		int i;
		// Creates a "tmp" folder under the root; the renames below use "~tmp" names instead.
		File srcRoot = new File(rootPath + "/tmp"); //$NON-NLS-1$
		srcRoot.mkdir();
		
		String srcDir = rootPath + path + "/"; //$NON-NLS-1$
		String destDir = rootPath + "/~tmp" + path.substring(1) + "/"; //$NON-NLS-1$ //$NON-NLS-2$

		// Makes up to 20 attempts, each with a destination name ending in the attempt number, and
		// stops at the first rename that works. An empty directory is recreated at the source path
		// after every attempt so the unpack has somewhere to write. The method returns 0 whatever
		// happens, and performUpdate ignores the result.
		for (i=1; i<=20; i++)
		{
			try {
				int idx = path.length();
				destDir = rootPath + "/~tmp" + path.substring(1, idx-1) + i + "/"; //$NON-NLS-1$ //$NON-NLS-2$
				File  src= new File(srcDir);
				File  dest= new File(destDir);
				String srcPath = src.getAbsolutePath();
				res = src.renameTo(dest);
				File newSrcRoot = new File(srcPath);
				newSrcRoot.mkdir();

				if (!res) System.out.println("rename failed"); //$NON-NLS-1$
				else 
				{
					System.out.println("Moved: " + dest); //$NON-NLS-1$
				}

				if (res) break;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Find a byte pattern within a larger byte array.
	 * 
	 * @param buffer	The array to search
	 * @param size		The buffer's size
	 * @param offset	The position to begin searching
	 * @param pattern	The byte pattern to look for
	 * @return		If successful, the start of the pattern.  Otherwise -1;
	 */
	private static int findPattern(byte[] buffer, int size, int offset, byte[] pattern) {
		int i;
		int j;
		// For each start position, skips ahead to a byte equal to the pattern's first byte and
		// then compares the whole pattern there. If the pattern would run past size, the result is
		// -1. Searching for "*#" in "a*b*#" fails at index 1 and matches at index 3.
		for (i=offset; i<size; i++)
		{
			// find first pattern byte
			for (; i<size && buffer[i] != pattern[0]; i++);
			if (buffer[i] != pattern[0]) return -1;

			//check if the entire pattern exists here
			for (j=0; j<pattern.length; j++)
			{
				if (i+j >= size) return -1;
				if (buffer[i+j] != pattern[j]) break;
			}
			if (j == pattern.length) return i;
		}
		return -1;
	}

}
