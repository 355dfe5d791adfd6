package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.FileOutputStream;
import java.nio.file.Files;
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
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;

/**
 * The constructor overwrites the static instance and deviceHandle, so the most recently built
 * frame is the one those statics refer to.
 */
public class UpdateFrame extends JFrame {

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Work is queued on the Swing event thread through an UpdateFrameLauncher instead of
		// running on the main thread.
		EventQueue.invokeLater(new UpdateFrameLauncher());
	}

	private JPanel contentPanel;
	private JLabel statusLabel;
	HexNetConfigMain owner;

	private String logText = "";
	private JTextArea logArea;
	protected JLabel stepLabel;
	protected JProgressBar overallProgress;
	protected JProgressBar blockProgress;
	private JTextArea currentVersionsArea;

	/**
	 * One-element arrays act as out-parameters: DeviceInterface calls write their result into
	 * element 0. dsVersionRef holds the DS version read from the device, which performUpdate
	 * compares with dsVersion.
	 */
	private int dsVersionRef[] = new int[1];

	private int cbVersionRef[] = new int[1];

	private int fwVersionRef[] = new int[1]; 
	/**
	 * One-byte out-parameter passed to queryDeviceInfo; the methods here do not read it
	 * afterwards.
	 */
	private byte newDataBuffer[] = new byte[1];
	private int blVersionRef[] = new int[1];
	private int cfbVersionRef[] = new int[1];
	/**
	 * Device status flag; performUpdate considers an update when it equals 1, and a read of 0
	 * leaves the previous value in place.
	 */
	private int dsStatusRef[] = new int[1];
	/**
	 * Target versions held alongside the device values; 0 means no value, so showVersions omits
	 * that line and performUpdate falls back to dsVersionRef for the DS version.
	 */
	int cbVersion;
	int fwVersion;
	int blVersion;
	int cfbVersion;
	int dsVersion;
	
	private JTextArea newVersionsArea;
	protected JPanel newVersionsPanel;
	protected JLabel errorLabel;
	
	/**
	 * Handle of the device being updated. performUpdate reads bytes 6 and 7, so it must hold at
	 * least 8 bytes, and it swaps in the equal-content array returned by pollDevices while waiting
	 * for acknowledgements.
	 */
	static byte[] deviceHandle;
	/**
	 * Set to the 24-byte key block only when that block has a nonzero byte; it then names the data
	 * set in sendQuery and in every block URL.
	 */
	private byte[] firmwareName;
	private JScrollPane logScroll;
	/**
	 * Both are created anew for each download and fed the decompressed blocks in the same order;
	 * the digest is only printed, while the verifier decides between continuing and error -9.
	 */
	private Signature signatureVerifier;
	private MessageDigest digest;
	/**
	 * Written by unpackFiles for each file while the ProgressUpdater thread runs, so unpacking
	 * progress can be read from this frame.
	 */
	int unpackPercent = 0;
	String currentFileName;
	JLabel remainingLabel;
	protected JButton downloadButton;
	JButton goBackButton;
	/**
	 * Read by performUpdate only after the ReadDataTask latch opens; any negative value aborts the
	 * update with that code.
	 */
	int errorCode = 0;

	/**
	 * Builds the whole window, keeps the handle in the static field and, as its last step, starts
	 * the RefreshTask2 thread with this frame.
	 */
	public UpdateFrame(byte[] handle) {
		deviceHandle = handle;
		instance = this;
		

		setIconImage(Toolkit.getDefaultToolkit().getImage(HexNetConfigMain.class.getResource("/res/vcds.png")));
		setTitle(Messages.getMessage("HexNetConfigMain.update"));
		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 546);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setBackground(new Color(208,224,224));
		setContentPane(contentPanel);
		
		JPanel infoPanel = new JPanel();
		infoPanel.setBackground(new Color(208,224,224));
		
		JPanel currentVersionsPanel = new JPanel();
		currentVersionsPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		currentVersionsPanel.setBackground(new Color(208,224,224));
		
		JLabel currentVersionsLabel = new JLabel(Messages.getMessage("HexNetConfigMain.curversions"));
		currentVersionsLabel.setFont(new Font("Tahoma",Font.PLAIN,10));
		
		currentVersionsArea = new JTextArea();
		currentVersionsArea.setFont(new Font("Courier New",Font.PLAIN,13));
		currentVersionsArea.setEditable(false);
		currentVersionsArea.setBackground(new Color(208,224,224));
		
		newVersionsPanel = new JPanel();
		newVersionsPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		newVersionsPanel.setBackground(new Color(208,224,224));
		
		JLabel newVersionsLabel = new JLabel(Messages.getMessage("HexNetConfigMain.newversions"));
		
		newVersionsArea = new JTextArea();
		newVersionsArea.setFont(new Font("Courier New",Font.PLAIN,13));
		newVersionsArea.setEditable(false);
		newVersionsArea.setBackground(new Color(208,224,224));
		
		downloadButton = new JButton(Messages.getMessage("HexNetConfigMain.downloadupdate"));
		// UpdateAction receives the frame; the button is disabled further down, so it does nothing
		// until something enables it.
		downloadButton.addActionListener(new UpdateAction(this));
		downloadButton.setFont(new Font("Dialog", Font.BOLD, 10));
		
		logArea = new JTextArea();
		logArea.setWrapStyleWord(true);
		logArea.setLineWrap(true);
		logArea.setRows(20);
		logArea.setColumns(30);
		logArea.setEditable(false);
		logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
		logArea.setBounds(2, 2, 270, 338);
		logScroll = new JScrollPane(logArea);
		logScroll.setViewportBorder(null);

		logScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		JScrollBar hScroll = logScroll.getHorizontalScrollBar();
		hScroll.setValue(0);
		// appendLog touches logArea and logScroll and calls pack, so this call has to follow their
		// creation above; it starts the log with one empty line.
		this.appendLog("");
		
		JPanel panel = new JPanel();
		panel.setBackground(new Color(208,224,224));
		
		statusLabel = new JLabel("");
		
		stepLabel = new JLabel("");
		
		errorLabel = new JLabel("");
		
		overallProgress = new JProgressBar();
		
		blockProgress = new JProgressBar();
		
		remainingLabel = new JLabel("");

		goBackButton = new JButton(Messages.getMessage("HexNetConfigMain.goback"));
		goBackButton.addActionListener(new ReturnToMainListener2(this));
		goBackButton.setFont(new Font("Dialog", Font.BOLD, 12));
		
		// Both start hidden or disabled; showVersions fills the text box but changes neither.
		newVersionsPanel.setVisible(false);
		downloadButton.setEnabled(false);
		
		// Outer layout: info panel and log side by side on top, the progress panel below, and the
		// back button at the bottom centred by fixed gaps of 140 and 146.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(5)
					.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, 164, Short.MAX_VALUE)
					.addGap(10)
					.addComponent(logScroll, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
					.addGap(6))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(5)
					.addComponent(panel, GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE)
					.addGap(5))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(140)
					.addComponent(goBackButton, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)
					.addGap(146))
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(6)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
						.addComponent(logScroll, GroupLayout.PREFERRED_SIZE, 348, GroupLayout.PREFERRED_SIZE))
					.addGap(11)
					.addComponent(panel, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
					.addGap(11)
					.addComponent(goBackButton, GroupLayout.PREFERRED_SIZE, 24, Short.MAX_VALUE)
					.addGap(6))
		);
		
		
		// Progress panel rows: status label, step label beside overallProgress, error label beside
		// blockProgress, then the remaining-time label.
		GroupLayout gl_progressPanel = new GroupLayout(panel);
		gl_progressPanel.setHorizontalGroup(
			gl_progressPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_progressPanel.createSequentialGroup()
					.addGap(10)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 444, GroupLayout.PREFERRED_SIZE)
						.addGroup(gl_progressPanel.createSequentialGroup()
							.addComponent(stepLabel, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
							.addGap(10)
							.addComponent(overallProgress, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE))
						.addGroup(gl_progressPanel.createSequentialGroup()
							.addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
							.addGap(10)
							.addComponent(blockProgress, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE))
						.addComponent(remainingLabel, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE))
					.addGap(10))
		);
		gl_progressPanel.setVerticalGroup(
			gl_progressPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_progressPanel.createSequentialGroup()
					.addGap(10)
					.addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
					.addGap(6)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING, false)
						.addComponent(stepLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
						.addComponent(overallProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(6)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING, false)
						.addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
						.addComponent(blockProgress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(4)
					.addComponent(remainingLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
					.addGap(11))
		);
		panel.setLayout(gl_progressPanel);
		GroupLayout gl_infoPanel = new GroupLayout(infoPanel);
		gl_infoPanel.setHorizontalGroup(
			gl_infoPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_infoPanel.createSequentialGroup()
					.addGap(10)
					.addGroup(gl_infoPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(currentVersionsPanel, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE)
						.addComponent(newVersionsPanel, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE)
						.addComponent(downloadButton, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE))
					.addGap(10))
		);
		gl_infoPanel.setVerticalGroup(
			gl_infoPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_infoPanel.createSequentialGroup()
					.addGap(11)
					.addComponent(currentVersionsPanel, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
					.addGap(31)
					.addComponent(newVersionsPanel, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
					.addGap(11)
					.addComponent(downloadButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGap(12))
		);
		
		GroupLayout gl_panel1_1 = new GroupLayout(newVersionsPanel);
		gl_panel1_1.setHorizontalGroup(
			gl_panel1_1.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel1_1.createSequentialGroup()
					.addGap(9)
					.addGroup(gl_panel1_1.createParallelGroup(Alignment.LEADING)
						.addComponent(newVersionsLabel, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
						.addComponent(newVersionsArea, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE))
				)
		);
		gl_panel1_1.setVerticalGroup(
			gl_panel1_1.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel1_1.createSequentialGroup()
					.addGap(10)
					.addComponent(newVersionsLabel)
					.addGap(11)
					.addComponent(newVersionsArea, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
		);
		newVersionsPanel.setLayout(gl_panel1_1);
		
		GroupLayout gl_panel1 = new GroupLayout(currentVersionsPanel);
		gl_panel1.setHorizontalGroup(
			gl_panel1.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel1.createSequentialGroup()
					.addGap(9)
					.addGroup(gl_panel1.createParallelGroup(Alignment.LEADING)
						.addComponent(currentVersionsLabel, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
						.addComponent(currentVersionsArea, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE))
				)
		);
		gl_panel1.setVerticalGroup(
			gl_panel1.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel1.createSequentialGroup()
					.addGap(10)
					.addComponent(currentVersionsLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
					.addGap(11)
					.addComponent(currentVersionsArea, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE))
		);
		currentVersionsPanel.setLayout(gl_panel1);
		infoPanel.setLayout(gl_infoPanel);
		contentPanel.setLayout(gl_contentPanel);
		
		// Started only after every component and layout is in place, so anything the task reaches
		// through this frame already exists.
		Thread refreshTask = new Thread(new RefreshTask2(this));
		refreshTask.start();
	}
	
	/**
	 * Last frame built, set by the constructor.
	 */
	static UpdateFrame instance;

	/**
	 * Connects to the server first and stops with a connection error if that fails; otherwise
	 * reads firmware, bootloader, CFB, CB and DS values from the device, shows them and starts the
	 * ErrorCodeReporter thread.
	 */
	public final void fetchVersions()
	{
		DeviceInterface di;
		
		HexNetConnection hnc = HexNetConnection.getInstanceForHost("vcds-cloud.com", 12000);
		// connect returns 0 on success; any other value ends here with the message in both the log
		// and the error label.
		int res = hnc.connect(0);
		if (res != 0)
		{
			appendLog(Messages.getMessage("HexNetConfigMain.errconnfailed"));
			errorLabel.setText(Messages.getMessage("HexNetConfigMain.errconnfailed"));
			return;
		}

		di = DeviceInterface.getInstance();
		// queryDeviceInfo fills the firmware, bootloader and CFB values; CB and DS come from the
		// two separate reads after it.
		di.queryDeviceInfo(deviceHandle, fwVersionRef, newDataBuffer, blVersionRef, cfbVersionRef);	
		di.readCbVersion(deviceHandle, cbVersionRef);
		di.readDsVersion(deviceHandle, dsVersionRef);
		
		// A bootloader version of 0 is treated as a failed device read: error -15 is shown and
		// nothing is displayed or started.
		if(blVersionRef[0]==0) {
			appendLog("Error code -15");
			errorLabel.setText("Error code -15");
			return;
			
		}
		
		String versions = "";
		// Each packed value carries the major number in the high 16 bits and the minor in the low
		// 16: 0x00020005 prints as 2.5.
		versions += String.format("CB:  %d.%d\n", cbVersionRef[0] >> 16, cbVersionRef[0] & 0xFFFF);
		versions += String.format("FW:  %d.%d\n", fwVersionRef[0] >> 16, fwVersionRef[0] & 0xFFFF);
		versions += String.format("CFB: %d.%d\n", cfbVersionRef[0] >> 16, cfbVersionRef[0] & 0xFFFF);
		versions += String.format("BL:  %d.%d\n", blVersionRef[0] >> 16, blVersionRef[0] & 0xFFFF);
		// The DS value is shown whole as eight hex digits, so 0x1A2B prints as 00001A2B.
		versions += String.format("DS:  %08X\n", dsVersionRef[0]);
		
		System.out.println(versions);
		currentVersionsArea.setText(versions);
		// pack resizes the window to fit the new text.
		pack();

		// ErrorCodeReporter is started only on this fully successful path.
		Thread ecrTask = new Thread(new ErrorCodeReporter(this));
		ecrTask.start();
	}

	
	/**
	 * Runs the whole update and blocks its caller for minutes through sleeps and polling loops.
	 * Each failure shows an error code in the log and error label and returns; when no update is
	 * needed the download block is skipped and the success messages still appear.
	 */
	public final void performUpdate()
	{
		DeviceInterface di = DeviceInterface.getInstance();
		
		HexNetConnection hnc = HexNetConnection.getInstanceForHost("vcds-cloud.com", 12000);
		int res = hnc.connect(0);
		if (res != 0)
		{
			appendLog(Messages.getMessage("HexNetConfigMain.errconnfailed"));
			errorLabel.setText(Messages.getMessage("HexNetConfigMain.errconnfailed"));
			return;
		}
		
		// ReadDataTask gets a latch of one and this thread waits until it is counted down, so
		// errorCode is only checked once the latch is released.
		CountDownLatch countDown = new CountDownLatch(1);
		Thread readDataTask = new Thread(new ReadDataTask(this, countDown));
		readDataTask.start();

		try {
			countDown.await();
		} catch (InterruptedException e) { e.printStackTrace(); }
		
		if(errorCode<0) {
			appendLog("Error code " + errorCode);
			errorLabel.setText("Error code " + errorCode);
			return;
		}
		
		errorLabel.setText(Messages.getMessage("HexNetConfigMain.settingup"));
		
		// schedule progress updater for 30 seconds
		blockProgress.setValue(0);
		// The timer thread gets the 0 to 25 range while this thread sleeps the same 30 seconds;
		// the timer is then stopped and the bar set to 25 directly.
		overallProgress.setValue(60);
		Thread countDownTimer = createProgressTimer(3000 * 10, 0, 25);
		countDownTimer.start();
		
		try {
			Thread.sleep(3000 * 10);
		} catch (InterruptedException e) { e.printStackTrace(); }
		
		countDownTimer.stop();
		blockProgress.setValue(25);

		int count=0;
		// Polls scanDevices every 100 ms until it reports any device or 600 polls, about 60
		// seconds, have passed; the update carries on either way.
		for (;;)
		{
			count++;
				
			try {
				Thread.sleep(100);
			} catch (Exception e) {	e.printStackTrace();}
			
			ArrayList devices = di.scanDevices();  // get available devices
			if(devices.size() != 0) break;
			if (count >= 600)	break;	// 1 minute timeout
		}
		
		int dsVer[] = new int[1];
		di.readDsVersion(deviceHandle, dsVer);
		// A read of 0 keeps the DS version obtained earlier instead of overwriting it.
		if(dsVer[0]!=0)
			dsVersionRef[0] = dsVer[0];
		
		// The key block is read into a 24-byte buffer; an all-zero buffer leaves firmwareName null
		// and triggers error -15 below.
		byte keyData[][] = new byte[1][24];
		int keySize[] = new int[1];
		di.readKeyBlock(deviceHandle, keyData, keySize);
		for(int ii=0;ii<keyData[0].length;ii++) {
			if(keyData[0][ii]!=0) {
				firmwareName = keyData[0];
				break;
			}
		}
		// no key block, as for any failed device read: nothing is downloaded
		if (firmwareName == null)
		{
			appendLog("Error code -15");
			errorLabel.setText("Error code -15");
			return;
		}
		System.out.println(new String(firmwareName));
		// The connection is opened again after the long waits above, before the session key is
		// sent.
		res = hnc.connect(0);
		if (res != 0)
		{
			appendLog(Messages.getMessage("HexNetConfigMain.errconnfailed"));
			errorLabel.setText(Messages.getMessage("HexNetConfigMain.errconnfailed"));
			return;
		}
		hnc.sendSessionKey();
		
		// read DS status
		int dss[] = new int[1];
		di.readStatusFlag(deviceHandle, dss);	
		// As with the DS version, a status read of 0 keeps the earlier value.
		if(dss[0]!=0)
			dsStatusRef[0] = dss[0];
		
		// queryStatus is only asked when the DS version differs or the status flag is 1. Its
		// result only matters for the flag case: a differing nonzero dsVersion downloads
		// regardless, while flag 1 alone downloads only if queryStatus returned 0 or more.
		int updateReq = 0;
		if((dsVersion!=dsVersionRef[0] && dsVersion!=0) || dsStatusRef[0]==1)
			updateReq = di.queryStatus(deviceHandle);
		
		if((dsVersion!=dsVersionRef[0] && dsVersion!=0) || (dsStatusRef[0]==1 && updateReq>=0))
		{
			// The timer is given the 25 to 100 range while sendQuery runs and is stopped as soon
			// as it returns.
			Thread progressTimer = createProgressTimer(3000 * 10, 25, 100);
			progressTimer.start();
			
			int blockCount[] = new int[1];
			int fileCount[] = new int[1];
			// With no target DS version the device's own DS version is sent; sendQuery fills
			// blockCount and fileCount.
			if(dsVersion==0)
				res = hnc.sendQuery(firmwareName, dsVersionRef[0], blockCount, fileCount);
			else
				res = hnc.sendQuery(firmwareName, dsVersion, blockCount, fileCount);
			
			progressTimer.stop();
			
			// A negative sendQuery result logs a download failure and shows error -8.
			if(res<0) {
				appendLog(Messages.getMessage("HexNetConfigMain.errneightdownloadfail"));
				errorLabel.setText("Error code -8");
				return;
			}
			
			try {
	            // RSA-PSS with SHA-256 through the BC provider; if that provider is not registered
	            // getInstance throws and the catch reports error -4, as does any failure parsing
	            // the key or setting parameters.
	            signatureVerifier = Signature.getInstance("SHA256withRSA/PSS", "BC");
				digest = java.security.MessageDigest.getInstance("SHA-256");

				RSAPublicKeyStructure pub;
				// altRsaKeyDer is parsed as a DER sequence of modulus and public exponent, then
				// rebuilt as a JCA public key through KeyFactory.
				pub = new RSAPublicKeyStructure((ASN1Sequence) ASN1Sequence.fromByteArray(HexNetConnection.altRsaKeyDer));

	            RSAPublicKeySpec spec = new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent());
	            KeyFactory kf = KeyFactory.getInstance("RSA");
	            RSAPublicKey pubKey = (RSAPublicKey)kf.generatePublic(spec);

	            // PSS parameters: SHA-256 digest, MGF1 with SHA-256, salt length 0 and trailer
	            // field 1; a signature made with other values will not verify.
	            PSSParameterSpec mySpec = new PSSParameterSpec( "SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 0, 1 );
	            signatureVerifier.setParameter(mySpec);
	            signatureVerifier.initVerify(pubKey);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				appendLog("Error code -4");
				errorLabel.setText("Error code -4");
				return;
			}
			
			appendLog(Messages.getMessage("HexNetConfigMain.downloadds"));
			stepLabel.setText(Messages.getMessage("HexNetConfigMain.downloadds"));
			overallProgress.setValue(65);
			blockProgress.setValue(0);
			
			// Each block slot holds up to 45,456 bytes; fullFile reserves 45,000 decompressed
			// bytes per block.
			byte[][] blockData = new byte[blockCount[0]][45000+456];  // max BS file size of 45000 + allowance
			int[] blockByteCount = new int[blockCount[0]];
			int totalBytes = 0;
			byte[] fullFile = new byte[(int) (blockCount[0] * 45000)];  // max BS file size of 45000 
			String swName = new String(firmwareName);
			
			// All blocks are downloaded first, numbered from 1; checks happen in the separate pass
			// below.
			long startTime = System.currentTimeMillis();
			for (int ii=1; ii <= blockCount[0]; ii++)
			{
				String host = hnc.host;
	            String url = "http://" + host + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + swName + "&block=" + ii + "&dldelay=5";
	            String agentName = "hex-net " + swName + " PC";
	            errorLabel.setText(Messages.getMessage("HexNetConfigMain.gettingblock") + ii);
	            long now = System.currentTimeMillis();
	            // Integer percent of blocks fetched: block 6 of 50 gives 12.
	            int percent = ii * 100 / blockCount[0];
	            blockProgress.setValue(percent);
	            String timeEst = null;
	            timeEst = estimateRemaining(startTime, now, percent);
	            // The estimate is shown only past 5 percent and on multiples of 3, so with 50
	            // blocks block 6 (12 percent) updates it but block 7 (14 percent) does not.
	            if ((timeEst != null) && (percent > 5) && (percent % 3 == 0))
	            {
	            	remainingLabel.setText(Messages.getMessage("HexNetConfigMain.remaining") + timeEst); 
	            }
	            byte[][] buf = new byte[1][];
	    		buf[0] = new byte[45000+456];
	            // downloadFile fills buf[0] with at most 45,456 bytes and returns the byte count,
	            // which is stored with the block.
	            int dlByteCount = HexNetConnection.downloadFile(url, agentName, 45000+456, buf);
	            blockData[ii-1] = buf[0]; // copy contents
	            blockByteCount[ii-1] = dlByteCount;
			}
			remainingLabel.setText("");
			
			// verify blocks
			int retryCount = 0;
			// Checks blocks 1 to blockCount-1 in order; the last block is not data but the
			// signature checked after the loop. retryCount counts failures since the last good
			// block and resets on each success, so after ten retries of one block the next failure
			// aborts.
			int ubn = 1;
			while (ubn < blockCount[0])
			{
				byte[] tempBuf = blockData[ubn - 1];
				int tempByteCount = blockByteCount[ubn - 1];
	            int percent = ubn * 100 / blockCount[0];
	            blockProgress.setValue(percent);
	            // The first two bytes hold the block number, high byte first: bytes 0x00 0x07 give
	            // 7. A mismatch re-downloads this block.
	            int bn = (tempBuf[0] & 0xFF) << 8 | (tempBuf[1] & 0xFF);
	            if (bn != ubn)
	            {
	                System.out.println(String.format("bn:%d - ubn:%d\n", bn, ubn));
					if (retryCount >= 10) {
						System.out.println("Download failed, aborting");
						appendLog("Error code -5");
						errorLabel.setText("Error code -5");
						return;
					}
					retryCount++;
	                System.out.println("bad block, retrying");
		            String host = hnc.host;
		            String url = "http://" + host + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + swName + "&block=" + ubn + "&dldelay=5";
		            String agentName = "hex-net " + swName + " PC";
		            errorLabel.setText(Messages.getMessage("HexNetConfigMain.retryingblock") + ubn);
		            byte[][] buf = new byte[1][];
			        buf[0] = new byte[45000+456];
			        int dlByteCount = HexNetConnection.downloadFile(url, agentName, 45000+456, buf);
	            	blockData[ubn - 1] = buf[0]; // copy contents
	            	blockByteCount[ubn - 1] = dlByteCount;
	                // Decrementing here cancels the increment at the loop end, so the same block
	                // number is checked again with the fresh data.
	                ubn -= 1;
	            }
	            else
	            {
	                // The count passed is the block length minus 2; with the two-byte number at
	                // the front, verifyBlockHash then finds the hash in the block's last 32 bytes.
	                int ret = verifyBlockHash(tempBuf, tempByteCount - 2);
	                if (ret < 0)
	                {
	    				if (retryCount >= 10) {
	    					System.out.println(Messages.getMessage("HexNetConfigMain.downloadfailed"));
	    					appendLog("Error code -6");
	    					errorLabel.setText("Error code -6");
	    					return;
	    				}
	    				retryCount++;
	                    System.out.println("bad block, retrying");
			            String host = hnc.host;
			            String url = "http://" + host + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + swName + "&block=" + ubn + "&dldelay=5";
			            String agentName = "hex-net " + swName + " PC";
			            errorLabel.setText(Messages.getMessage("HexNetConfigMain.retryingblock") + ubn);
			            byte[][] buf = new byte[1][];
				        buf[0] = new byte[45000+456];
				        int dlByteCount = HexNetConnection.downloadFile(url, agentName, 45000+456, buf);
		            	blockData[ubn - 1] = buf[0]; // copy contents
		            	blockByteCount[ubn - 1] = dlByteCount;
	                    ubn -= 1;
	                }
	                else
	                {
	            		int[] outputBufSize = {45000 + 456};
	            		byte decompressInputBuf[] = new byte[45000 + 456];
	            		// The payload lies between the two-byte number and the 32-byte hash: a
	            		// 1,000-byte block gives 966 bytes from offset 2.
	            		System.arraycopy(tempBuf, 2, decompressInputBuf, 0, tempByteCount - 34);	// account for block number in front and hash at end
	            		int decompressInputLen = tempByteCount - 34; 
	                    byte[] decompBufPtr = decompressInputBuf;
	                    byte[][] decompressedData = new byte[1][];
	            		decompressedData[0] = new byte[45000 + 456];
	            		int decompressOutputLen = 0;
	                    int result = 0;
	                    BlockDecompressor dir = new BlockDecompressor();
    	                // The unpacked length from the header rejects a block early: 0 means bad
    	                // data, and anything above 45,456 bytes would not fit the output buffer.
    	                int unpackedLength = dir.readUnpackedLength(decompBufPtr);
    	                if (unpackedLength == 0)
    	                {
    	                    System.out.println("Bad block data");
    	                    result = -1;
    	                }
    	                else if (unpackedLength > outputBufSize[0])
    	                {
    	                    System.out.println("Not enough buffer space");
    	                    result = -2;
    	                }
    	                else
    	                {
	    					// On success the output array is taken from the decompressor and the
	    					// returned length is how many of its bytes are valid; 0 counts as
	    					// failure.
	    					int decompressedLength = dir.decompress(decompBufPtr, decompressInputLen);
	    					decompressedData[0] = dir.output;
	    					if (decompressedLength == 0)
	    					{
	    						System.out.println("Decompression failed");
	    						result = -3;
	    					}
	    					else
	    					{
	    						outputBufSize[0] = decompressedLength;
	    						decompressOutputLen = decompressedLength;
	                            System.out.println(String.format("Decompressed size:%d\n", decompressedLength));
	                            // Ratio of compressed to decompressed size, printed only: 500
	                            // bytes unpacking to 2,000 gives 0.25.
	                            float ratio = decompressInputLen / (float) decompressedLength;
	                            System.out.println(String.format("Compression ratio:%f\n", ratio));
	    					}
                        }

	                    // Any of the three failures above is retried like a bad hash, with error
	                    // -7 once retries run out.
	                    if (result < 0)
	                    {
	        				if (retryCount >= 10) {
	        					System.out.println(Messages.getMessage("HexNetConfigMain.downloadfailed"));
	        					appendLog("Error code -7");
	        					errorLabel.setText("Error code -7");
	        					return;
	        				}
	        				retryCount++;
	                        System.out.println("bad block, retrying");
				            String host = hnc.host;
				            String url = "http://" + host + "/cgi-bin/server_main.cgi?pg=sdupdatedata&id=" + swName + "&block=" + ubn + "&dldelay=5";
				            String agentName = "hex-net " + swName + " PC";
				            errorLabel.setText(Messages.getMessage("HexNetConfigMain.retryingblock") + ubn);
				            byte[][] buf = new byte[1][];
					        buf[0] = new byte[45000+456];
					        int dlByteCount = HexNetConnection.downloadFile(url, agentName, 45000+456, buf);
			            	blockData[ubn - 1] = buf[0]; // copy contents
			            	blockByteCount[ubn - 1] = dlByteCount;
	                        ubn -= 1;
	                    }
	                    else
	                    {
	                    	// Good blocks are appended to fullFile in block order at totalBytes,
	                    	// which afterwards equals the sum of all decompressed lengths.
	                    	System.arraycopy(decompressedData[0], 0, fullFile, totalBytes, decompressOutputLen);
	                    	totalBytes += decompressOutputLen;
	            			retryCount = 0;
	                        byte[] buf = decompressedData[0];
	                        int length = decompressOutputLen;
	                        try {
								// The digest and verifier get decompressed bytes, so the signature
								// covers the unpacked data of blocks 1 to blockCount-1 in that
								// order.
								digest.update(buf, 0, length);
		                        signatureVerifier.update(buf, 0, length);
							} catch (Exception e) {
								e.printStackTrace();
								appendLog("Error code -8");
								errorLabel.setText("Error code -8");
								return;
							}
	                    }
	                }
	            }
	            ubn += 1;
			}

			// The last block, exactly as downloaded and with its own byte count, is the signature
			// passed to verify.
			int dataLen = blockByteCount[blockCount[0] - 1];
			byte[] data = new byte[dataLen];
			System.arraycopy(blockData[blockCount[0] - 1], 0, data, 0, dataLen); // copy contents
        	boolean verified = false;
        	byte[] hash;
            try {
                // digest() also resets the digest; the 32 hash bytes are printed for diagnostics
                // only.
                hash = digest.digest();
                System.out.print("hash: ");
                for(int kk=0;kk<32;kk++) {
                	System.out.print(String.format("%02X ", hash[kk] & 0xFF));
                }
                System.out.print("\n");
                // false gives error -9; an exception from digest or verify gives error -10.
                verified = signatureVerifier.verify(data);
            	if (!verified)
            	{
            		System.out.println("update signature failed, aborting");
            		appendLog("Error code -9");
					errorLabel.setText("Error code -9");
            		return;
            	}
			} catch (Exception e) {
				e.printStackTrace();
				appendLog("Error code -10");
				errorLabel.setText("Error code -10");
				return;
			}
            
            // A modal information dialog; this method does not go on until it is dismissed.
            JOptionPane.showMessageDialog(this,
        			Messages.getMessage("HexNetConfigMain.datawritewarning"),
        			Messages.getMessage("HexNetConfigMain.note"),
        			JOptionPane.INFORMATION_MESSAGE);
            
            Random r = new Random();
        	int key = r.nextInt();
        	
        	// & binds tighter than |, so the random value keeps only its low 16 bits, with handle
        	// byte 7 shifted up from bit 16 and byte 6 up from bit 20. Key 0x12345678 with byte 6
        	// = 0x0A and byte 7 = 0x0B gives 0x00AB5678.
        	int key2 = key & 0x0000FFFF | ((deviceHandle[6] & 0xFF) << 20) | ((deviceHandle[7] & 0xFF) << 16);

        	// The same key2 is later passed to readPayload.
        	di.writeKey(deviceHandle, key2);
            
        	// Fixed pauses between device writes: 3.5 seconds after the key, 3 seconds after the
        	// command.
        	try {
    			Thread.sleep(3500);	// spin for a bit
    		} catch (Exception ex) { ex.printStackTrace();	}
        	
            // set update bit (0)
            byte status = 1;
    		di.writeCommand(deviceHandle, status);

        	try {
    			Thread.sleep(3000);	// spin for a bit
    		} catch (Exception ex) { ex.printStackTrace();	}
    		
        	// wait for acknowledgement
    		int[] ack = new int[1];
        	count = 0;
        	// Polls every 100 ms for up to 600 rounds, about 60 seconds, until readCbVersion
        	// returns a nonzero value; the method continues either way.
        	for (;;) {
        		count++;
        		
        		try {
        			Thread.sleep(100);
        		} catch (Exception ex) {ex.printStackTrace();}
        		
    			ArrayList devices = di.pollDevices();
    			if(devices.size() != 0) {
    				for(int jj=0;jj<devices.size();jj++) {
        				// Arrays.equals compares contents, so the handle is swapped for the
        				// instance in the current device list.
        				if(Arrays.equals(deviceHandle, (byte[])devices.get(jj))) {
        					deviceHandle = (byte[])devices.get(jj);
        					break;
        				}
    				}
    				
    				// readCbVersion runs once any device is listed, using the matched handle if
    				// one was found and the previous one otherwise.
    				di.readCbVersion(deviceHandle, ack);
    			}		
        		if (ack[0] != 0)
        			break;
        		if (count >= 600)	// 1 minute timeout
        			break;
        	}
        	
        	// wait for device to be ready
            String deviceName = DeviceInterface.readPayload(key2);
            count = 0;
        	// readPayload is retried once a second for up to 60 more attempts while it returns
        	// null.
        	while (deviceName == null && count < 60)
            {
                count += 1;
        		try {
        			Thread.sleep(1000);
        		} catch (Exception ex) {ex.printStackTrace();}
        		
                deviceName = DeviceInterface.readPayload(key2);
            }
        	
        	int unpacked = 0;
        	// Unpacking runs only when a payload name arrived; that name is the base path file
        	// names are appended to.
        	if ((deviceName != null))	// proceed
            {
                System.out.println(deviceName);
                appendLog(Messages.getMessage("HexNetConfigMain.unpackingds"));
    			stepLabel.setText(Messages.getMessage("HexNetConfigMain.unpackingds"));
    			overallProgress.setValue(75);
                // ProgressUpdater runs alongside unpackFiles and is stopped, with the time label
                // cleared, once it returns.
                Thread pupdater = new Thread(new ProgressUpdater(this));
                pupdater.start();
                unpacked = unpackFiles(fullFile, totalBytes, deviceName, fileCount[0]);
                pupdater.stop();
                remainingLabel.setText("");
            }
        	
        	// After a short pause the update bit is cleared whether or not unpacking ran, before
        	// either error below can return.
        	try {
    			Thread.sleep(2200);	// spin for a bit
    		} catch (Exception ex) { ex.printStackTrace();	}
    		
            // clear update bit (0)
    		di.writeCommand(deviceHandle, (byte)0);
    		
            // No payload name within the wait means nothing was unpacked: error -11.
            if (deviceName == null)
            {
    			appendLog("Error code -11");
    			errorLabel.setText("Error code -11");
    			return;
            }
            // a file that could not be written leaves the data incomplete: the DS version is not written
            if (unpacked < 0)
            {
    			appendLog("Error code -12");
    			errorLabel.setText("Error code -12");
    			return;
            }
            
        	try {
    			Thread.sleep(300);	// spin for a bit
    		} catch (Exception ex) { ex.printStackTrace();	}
    		
            // wait for acknowledgement
    		ack = new int[1];
        	count = 0;
        	// Second acknowledgement wait, polling as before but capped at 300 rounds, about 30
        	// seconds.
        	for (;;)
            {
        		count++;
        		
        		try {
        			Thread.sleep(100);
        		} catch (Exception ex) {ex.printStackTrace();}
        		
    			ArrayList devices = di.pollDevices();
    			if(devices.size() != 0) {
    				for(int jj=0;jj<devices.size();jj++) {
        				if(Arrays.equals(deviceHandle, (byte[])devices.get(jj))) {
        					deviceHandle = (byte[])devices.get(jj);
        					break;
        				}
    				}
    				
    				di.readCbVersion(deviceHandle, ack);
    			}		
                if (ack[0] != 0)
                    break;
                if (count >= 300)
                    break;
            }
            
            // an update without DS data keeps the installed DS version
            di.writeDsVersion(deviceHandle, dsVersion != 0 ? dsVersion : dsVersionRef[0]);
            // The device is reset only after the DS version has been written.
            di.resetDevice(deviceHandle);
		}
		
		// Reached both after a completed download and when no update was needed.
		appendLog(Messages.getMessage("HexNetConfigMain.udpatesuccess"));
		stepLabel.setText(Messages.getMessage("HexNetConfigMain.done"));
		overallProgress.setValue(100);
		
		// Hiding blockProgress and errorLabel leaves the step label and overall bar as the final
		// state.
		blockProgress.setVisible(false);
		errorLabel.setVisible(false);
		
		hnc.disconnect();
	}
	
	/**
	 * Returns a new, unstarted thread wrapping a ProgressAnimator for the given start and end
	 * values; callers start and stop it themselves.
	 */
	private Thread createProgressTimer(int milliseconds, int startValue, int endValue) {
		Thread timerThread = new Thread(new ProgressAnimator(this, startValue, endValue, 3000*10));
		return timerThread;
	}

	/**
	 * Projects the total time linearly from elapsed time and percent done, then maps the remainder
	 * to a coarse message. Returns null when there is nothing to show: percent 0, or less than one
	 * whole second remaining.
	 */
	public static String estimateRemaining(long startTime, long nowTime, int percentComplete)
	{
	    long elapsedTime = nowTime - startTime;
	    long totalEstimatedTime = 0;
	    if (percentComplete > 0)
	    {
	    	// Example: 60,000 ms elapsed at 20 percent gives 300,000 ms total and 240,000 ms
	    	// remaining, so 240 seconds or 4 minutes, which falls in the four-minute bucket.
	    	totalEstimatedTime = elapsedTime * 100 / percentComplete;
	    }

	    long remainingTime = 0;
	    if (totalEstimatedTime > 0)
	    {
	        remainingTime = totalEstimatedTime - elapsedTime;
	    }

	    long remainingSeconds = remainingTime / 1000;
	    long remainingMinutes = remainingSeconds / 60;
	    if (remainingSeconds > 0)
	    {
	        String remaining = null;
	        // Buckets are tested from longest down; below four whole minutes the seconds value
	        // decides, so 100 seconds selects the two-minute text and 10 seconds the few-seconds
	        // text.
	        if (remainingMinutes > 110)
	            remaining = Messages.getMessage("HexNetConfigMain.c2hours");
	        else if (remainingMinutes > 80)
	            remaining = Messages.getMessage("HexNetConfigMain.c1.5hours");
	        else if (remainingMinutes > 50)
	            remaining = Messages.getMessage("HexNetConfigMain.c1hour");
	        else if (remainingMinutes > 35)
	            remaining = Messages.getMessage("HexNetConfigMain.c40min");
	        else if (remainingMinutes > 25)
	            remaining = Messages.getMessage("HexNetConfigMain.c30min");
	        else if (remainingMinutes > 9)
	            remaining = Messages.getMessage("HexNetConfigMain.c10min");
	        else if (remainingMinutes > 7)
	            remaining = Messages.getMessage("HexNetConfigMain.c8min");
	        else if (remainingMinutes > 5)
	            remaining = Messages.getMessage("HexNetConfigMain.c6min");
	        else if (remainingMinutes > 3)
	            remaining = Messages.getMessage("HexNetConfigMain.c4min");
	        else if (remainingSeconds > 90)
	            remaining = Messages.getMessage("HexNetConfigMain.c2min");
	        else if (remainingSeconds > 15)
	            remaining = Messages.getMessage("HexNetConfigMain.c1min");
	        else
	            remaining = Messages.getMessage("HexNetConfigMain.afewseconds");
	        
	        // Over 98 percent any estimate is replaced by the few-seconds text.
	        if (percentComplete > 98)
	            remaining = Messages.getMessage("HexNetConfigMain.afewseconds");
	        return remaining;
	    }
	    else
	        return null;
	}

	/**
	 * Fills the new-version box with one line per nonzero target value, in the same formats as
	 * fetchVersions; zero values are left out, and all zeros give an empty box.
	 */
	public final void showVersions()
	{
		String versions = "";
		if(cbVersion!=0)
			versions += String.format("CB:  %d.%d\n", cbVersion >> 16, cbVersion & 0xFFFF);
		if(fwVersion!=0)
			versions += String.format("FW:  %d.%d\n", fwVersion >> 16, fwVersion & 0xFFFF);
		if(cfbVersion!=0)
			versions += String.format("CFB: %d.%d\n", cfbVersion >> 16, cfbVersion & 0xFFFF);
		if(blVersion!=0)
			versions += String.format("BL:  %d.%d\n", blVersion >> 16, blVersion & 0xFFFF);
		if(dsVersion!=0)
			versions += String.format("DS:  %08X\n", dsVersion);
		
		newVersionsArea.setText(versions);
	}
	
	/**
	 * Keeps the whole log in logText and rewrites the text area with it each time, so the log only
	 * grows. It also prints to standard output, scrolls to the bottom and repacks the window.
	 */
	public final void appendLog(String text) {
		System.out.println("add text:"+text);
		logText = logText + text + "\n";
		
		logArea.setText(logText);
		JScrollBar vBar = logScroll.getVerticalScrollBar();
		int height = vBar.getMaximum();
		vBar.setValue(height);
		pack();
	}
	
	/**
	 * Returns 0 when the SHA-256 of the payload matches the 32 hash bytes at the end, -2 on a
	 * mismatch, and -1 when the length is below 32 or the digest cannot be created. blockLength is
	 * two less than the downloaded byte count.
	 */
	private static int verifyBlockHash(byte[] blockData, int blockLength)
    {
        if (blockLength < 32)
        {
            System.out.println("block is too small");
            return -1;
        }
        byte[] recvhash = new byte[32];
        // The stored hash starts at blockLength - 30, which is the last 32 bytes of the downloaded
        // block: with 1,000 bytes downloaded, blockLength 998 copies bytes 968 to 999 and hashes
        // bytes 2 to 967.
        System.arraycopy(blockData, blockLength - 30, recvhash, 0, 32); // copy contents
        try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(blockData, 2, blockLength - 32);
			byte[] computedhash = digest.digest();
	        for (int ii = 0; ii< 32; ii++)
	        {
	            if (computedhash[ii] != recvhash[ii])
	            {
	                System.out.println("block is corrupted");
	                return -2;
	            }
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}

        return 0;
    }

	/**
	 * Splits the decompressed data into files: each file is a 15-byte marker, its name, another
	 * marker, then content up to the next marker or dataLength. Names with a parent-directory part
	 * are skipped; returns 0 when the data runs out and a negative code on the first error,
	 * leaving files written so far in place.
	 */
	private int unpackFiles(byte[] data, int dataLength, String basePath, int files)
    {
		int nameEnd = 0;
		int ii = 0;
		byte pattern[];
		int fileCount, lastIndex;
		boolean loop;
		
        try
        {
            // getBytes with a named charset can throw UnsupportedEncodingException, reported as
            // -1.
            pattern = "*#*#*#*#*#*#*#*".getBytes("ASCII");
            fileCount = 0;
            lastIndex = 0;
            loop = true;
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	return -1;
        } 

        while (loop)
        {
            // Later passes search from just after the previous name's closing marker, which is
            // where that file's content starts.
            if (lastIndex != 0)
                ii = lastIndex;
            String fileName = "";
            
            int jj = 0;
            // Bounds the name search at 1,000,000 passes.
            while (jj < 1000000)
            {
                jj++;
                if (ii >= dataLength)
                {
                    loop = false;
                    break;
                }

                // Stops the whole unpack when no further marker exists.
                int nameBegin = findPattern(data, dataLength, ii, pattern);
                if (nameBegin < 0) // not found
                {
                    loop = false;
                    break;
                }

                if (nameBegin >= 0)
                    nameEnd = findPattern(data, dataLength, nameBegin + 15, pattern);
                if (nameEnd >= 0)
                {
                    // Accepts a marker pair at most 79 bytes apart, so names up to 64 bytes:
                    // markers at 100 and 120 give a 5-byte name from bytes 115 to 119.
                    if (nameEnd - nameBegin <= 79)
                    {
                        byte fileNameBytes[] = new byte[nameEnd - nameBegin - 15];
                        System.arraycopy(data, nameBegin + 15, fileNameBytes, 0, nameEnd - nameBegin - 15); // copy contents
                        fileName = new String(fileNameBytes);
                        break;
                    }
                }
            }

            if (jj >= 1000000)  // file name not found
                System.out.println("broke out\n");
            
            // Content starts right after the closing marker; in the example above, at byte 135.
            lastIndex = nameEnd + 15;
            System.out.println(String.format("next pos:%d\n", lastIndex));

            if (fileName.length() > 0)
            {
                System.out.println(String.format("Updating file %s", fileName));

                fileCount++;
                // files comes from the file count sendQuery returned and must be above 0 here: 3
                // files done of 12 gives 25.
                unpackPercent = fileCount * 100 / files;
                
                currentFileName = fileName;

                // A name with a '..' part would write outside basePath, so it is skipped;
                // lastIndex has already moved past it, so the scan continues.
                if (hasParentReference(fileName))
                {
                    System.out.println(String.format("Skipping file %s", fileName));
                    continue;
                }

                String fullFilePath = basePath + fileName;

                // if there are sub dirs, create the corresponding directory structure
                int pos = fullFilePath.indexOf('/', 5);
                if (pos >= 0)
                {
                    String relativePath = fullFilePath.substring(0, fullFilePath.lastIndexOf('/'));
                    // no need to check that the directory actually exists, since nio handles that.
                    try {
                    	Files.createDirectories(Paths.get(relativePath));
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    	return -2; // error
                    }
                }

                FileOutputStream outFile;

                try {	// open file
                	// false means an existing file is truncated and overwritten.
                	outFile = new FileOutputStream(fullFilePath, false);
                } catch (Exception ex) {
                	ex.printStackTrace();
                	return -3;
                }
                
                // write one file at a time
                int next = findPattern(data, dataLength, lastIndex, pattern);
                if (next < 0)   // starred pattern not found
                    next = dataLength;

                int fileFullSize = next - lastIndex;
                try {
                	outFile.write(data, lastIndex, fileFullSize);
                	outFile.close();
                } catch (Exception ex) {
                	ex.printStackTrace();
                	try {
                		outFile.close();
                	} catch (Exception ex2) {
                	}
                	return -4;
                }
            }
        }
        return 0;
    }
	
	/**
	 * True when any part of the name, split on forward or back slashes and trimmed, is exactly
	 * '..': a/../b is caught, ..x is not.
	 */
	private static boolean hasParentReference(String name)
	{
		for (String part : name.split("[/\\\\]"))
		{
			if (part.trim().equals(".."))
				return true;
		}
		return false;
	}

	// returns -1 if not found
    private static int findPattern(byte[] data, int dataLength, int position, byte pattern[])
    {
        // Returns the index of the first byte of the first full match at or after position.
        int patternLength = pattern.length;

        for (int ii = position; ii < dataLength; ii++)
        {

        	// Skips straight to the next byte equal to the pattern's first byte before trying a
        	// full match.
        	for(;ii < dataLength;ii++) {
        		if(data[ii]==pattern[0])
        			break;
        	}

            if (data[ii] == pattern[0])
            {
                boolean matched = true;
                for (int jj= 0; jj < patternLength; jj++)
                {
                    // A match that would run past dataLength ends the search, since every later
                    // start would run past it too.
                    if (ii + jj >= dataLength)
                        return -1;

                    // On a mismatch the outer loop resumes one byte later, so overlapping starts
                    // inside the repeating marker are still tried.
                    if (data[ii + jj] != pattern[jj])
                    {
                        matched = false;
                        break;
                    }
                }
                if (matched)
                    return ii;
            }
        }

        return -1;
    }

}
