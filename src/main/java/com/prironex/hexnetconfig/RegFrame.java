/*
 * Builds the registration window for one interface and starts its load. The constructor stores the
 * interface bytes and the window itself in static fields. It lays out a status area, a customer
 * form, a button bar, and reload and back buttons, leaving the form and button bar hidden and
 * several fields disabled. refresh, which MainRegFrameListener calls after showing the window,
 * connects through Core and starts a load task and a refresh task on two new threads. The tasks
 * and every button listener are handed this window.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.concurrent.CountDownLatch;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The registration window: loads the interface's customer registration and cloud account through the
 * interface, and sends a customer registration request or a cloud account.
 */
public class RegFrame extends JFrame
{
	/** the open registration window, or null */
	static RegFrame instance;
	/** the interface the window works on */
	static byte[] frameBytes;

	//the app I work for
	HexNetConfigMain mainApp;

	/** registration state reported by the interface (1 = request pending, 2 = submitted, 99 = none) */
	int state;

	/** result of the last request, reported by the interface */
	int status;

	/** customer id and cloud account name reported by the interface, and the labels that show them */
	String firstValue;
	JLabel firstLabel;
	String secondValue;
	JLabel secondLabel;

	/** return value of the last passthrough */
	int fetchResult;
	/** the customer form is open */
	boolean formEnabled;
	/** the cloud account fields are open */
	boolean cloudMode;
	/** a customer registration request was submitted before */
	boolean submitted;

	//loading display
	JLabel statusLabel;
	JProgressBar progressBar;
	JPanel successPanel;

	//customer form
	JPanel formPanel;
	JLabel productLabel;
	JLabel nameLabel;
	JTextField customerName;
	JLabel feeLabel;
	JTextField company;
	JLabel addressLabel;
	JTextField address;
	JLabel commentLabel;
	JTextField address2;
	JLabel cityLabel;
	JTextField city;
	JLabel stateLabel;
	JTextField stateField;
	JLabel zipLabel;
	JTextField postalCode;
	JLabel countryLabel;
	/**
	 * The combo box is built from countryCodes itself, so it shows the codes and selected index i
	 * means countryCodes[i]: index 1 gives "US", and index 0 gives the empty entry.
	 */
	JComboBox<String> country;
	/** country codes, in the order of the country list; the first entry means none selected */
	String[] countryCodes = { "", "US", "CA", "GB", "DE", "AT", "CH", "FR", "NL", "AU" };
	JLabel phoneLabel;
	JTextField phone;
	JLabel emailLabel;
	JTextField email;
	JLabel codeLabel;
	JTextField featureCodeField;

	//cloud account
	JLabel usernameLabel;
	JTextField username;
	JLabel passwordLabel;
	JPasswordField password;
	JLabel confirmLabel;
	JPasswordField confirmPassword;
	JRadioButton existingAccountOption;
	JRadioButton newAccountOption;

	//buttons
	JPanel bottomPanel;
	JButton registerButton;
	JButton cloudButton;
	JButton customerFormButton;
	JLabel helpLabel;
	JButton reloadButton;
	JButton backButton;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		EventQueue.invokeLater(new RegFrameLauncher());
	}

	/**
	 * Create the frame.
	 */
	public RegFrame(byte[] handle)
	{
		// Every new window overwrites both statics, so code that reads them sees the most recently
		// built window and its interface.
		frameBytes = handle;
		instance = this;
		setIconImage(Toolkit.getDefaultToolkit().getImage(HexNetConfigMain.class.getResource("/res/vcds.png"))); //$NON-NLS-1$
		setTitle(Messages.getMessage("RegFrame.title")); //$NON-NLS-1$
		// Closing this window ends the whole program, not just this window, and the main window is
		// hidden while this one is open.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setBounds(100, 100, 514, 400);

		//content pane and bg color
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// The same colour, (208, 224, 224), is set on each panel and radio button so they blend
		// with the content pane.
		mainPanel.setBackground(new Color(208, 224, 224));
		setContentPane(mainPanel);

		statusLabel = new JLabel(Messages.getMessage("RegFrame.loading")); //$NON-NLS-1$
		statusLabel.setFont(new Font("Dialog", Font.BOLD, 12)); //$NON-NLS-1$
		progressBar = new JProgressBar();
		firstLabel = new JLabel(""); //$NON-NLS-1$
		secondLabel = new JLabel(""); //$NON-NLS-1$

		successPanel = new JPanel();
		successPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		successPanel.setBackground(new Color(208, 224, 224));
		successPanel.add(new JLabel(Messages.getMessage("RegFrame.success"))); //$NON-NLS-1$
		successPanel.setVisible(false);

		formPanel = new JPanel();
		formPanel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		formPanel.setBackground(new Color(208, 224, 224));
		productLabel = new JLabel(Messages.getMessage("RegFrame.customer")); //$NON-NLS-1$
		productLabel.setFont(new Font("Dialog", Font.BOLD, 12)); //$NON-NLS-1$
		nameLabel = label("RegFrame.name"); //$NON-NLS-1$
		customerName = new JTextField();
		feeLabel = label("RegFrame.company"); //$NON-NLS-1$
		company = new JTextField();
		addressLabel = label("RegFrame.address"); //$NON-NLS-1$
		address = new JTextField();
		commentLabel = label("RegFrame.address2"); //$NON-NLS-1$
		address2 = new JTextField();
		cityLabel = label("RegFrame.city"); //$NON-NLS-1$
		city = new JTextField();
		stateLabel = label("RegFrame.state"); //$NON-NLS-1$
		stateField = new JTextField();
		zipLabel = label("RegFrame.postal"); //$NON-NLS-1$
		postalCode = new JTextField();
		countryLabel = label("RegFrame.country"); //$NON-NLS-1$
		country = new JComboBox<String>(countryCodes);
		phoneLabel = label("RegFrame.phone"); //$NON-NLS-1$
		phone = new JTextField();
		emailLabel = label("RegFrame.email"); //$NON-NLS-1$
		email = new JTextField();
		codeLabel = label("RegFrame.featurecode"); //$NON-NLS-1$
		featureCodeField = new JTextField();
		usernameLabel = label("RegFrame.username"); //$NON-NLS-1$
		username = new JTextField();
		passwordLabel = label("RegFrame.password"); //$NON-NLS-1$
		password = new JPasswordField();
		confirmLabel = label("RegFrame.confirm"); //$NON-NLS-1$
		confirmPassword = new JPasswordField();
		existingAccountOption = new JRadioButton(Messages.getMessage("RegFrame.existingaccount")); //$NON-NLS-1$
		existingAccountOption.setBackground(new Color(208, 224, 224));
		existingAccountOption.addActionListener(new ExistingAccountListener(this));
		newAccountOption = new JRadioButton(Messages.getMessage("RegFrame.newaccount")); //$NON-NLS-1$
		newAccountOption.setBackground(new Color(208, 224, 224));
		newAccountOption.addActionListener(new NewAccountListener(this));
		newAccountOption.setSelected(true);

		//the fields are opened by the load, as the interface's registration asks
		for (JComponent c : new JComponent[] { customerName, phone, email, username, password, confirmPassword })
		{
			c.setEnabled(false);
		}
		// These start hidden rather than disabled, so their rows take no space until the load
		// shows them: GroupLayout by default leaves invisible components, and the automatic gaps
		// beside them, out of the layout.
		for (JComponent c : new JComponent[] { productLabel, addressLabel, address, cityLabel, city, zipLabel, postalCode, stateLabel, countryLabel, codeLabel, feeLabel, commentLabel, existingAccountOption, newAccountOption })
		{
			c.setVisible(false);
		}
		// The whole form waits hidden until the load has decided which rows to show.
		formPanel.setVisible(false);

		// One entry per line, top to bottom: the first component goes in the left column and the
		// second in the right. The header row has no field, and the last row puts the two radio
		// buttons side by side.
		JComponent[][] rows = { { productLabel, null }, { nameLabel, customerName }, { feeLabel, company }, { addressLabel, address },
				{ commentLabel, address2 }, { cityLabel, city }, { stateLabel, stateField }, { zipLabel, postalCode }, { countryLabel, country },
				{ phoneLabel, phone }, { emailLabel, email }, { codeLabel, featureCodeField }, { usernameLabel, username },
				{ passwordLabel, password }, { confirmLabel, confirmPassword }, { existingAccountOption, newAccountOption } };
		GroupLayout gl_formPanel = new GroupLayout(formPanel);
		gl_formPanel.setAutoCreateGaps(true);
		gl_formPanel.setAutoCreateContainerGaps(true);
		// labels and fields are the two columns, and lines stacks one baseline-aligned group per
		// row.
		GroupLayout.ParallelGroup labels = gl_formPanel.createParallelGroup(Alignment.LEADING);
		GroupLayout.ParallelGroup fields = gl_formPanel.createParallelGroup(Alignment.LEADING);
		GroupLayout.SequentialGroup lines = gl_formPanel.createSequentialGroup();
		for (JComponent[] row : rows)
		{
			labels.addComponent(row[0]);
			// Each component is added to both a horizontal and a vertical group, as GroupLayout
			// requires of every component it lays out.
			GroupLayout.ParallelGroup line = gl_formPanel.createParallelGroup(Alignment.BASELINE).addComponent(row[0]);
			// The header row has only a label, so it adds nothing to the field column and its line
			// holds the label alone.
			if (row[1] != null)
			{
				// Fields may shrink to their minimum, prefer 300 pixels and grow without limit, so
				// they take the window's spare width.
				fields.addComponent(row[1], GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE);
				// Held at preferred height, so a field does not stretch taller than its row needs.
				line.addComponent(row[1], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
			}
			lines.addGroup(line);
		}
		gl_formPanel.setHorizontalGroup(gl_formPanel.createSequentialGroup().addGroup(labels).addGroup(fields));
		gl_formPanel.setVerticalGroup(lines);
		formPanel.setLayout(gl_formPanel);

		bottomPanel = new JPanel();
		bottomPanel.setBackground(new Color(208, 224, 224));
		registerButton = new JButton(Messages.getMessage("RegFrame.btnRegister.text")); //$NON-NLS-1$
		registerButton.addActionListener(new RegisterListener(this));
		registerButton.setFont(new Font("Dialog", Font.BOLD, 10)); //$NON-NLS-1$
		cloudButton = new JButton(Messages.getMessage("RegFrame.btnNewButton.text_1")); //$NON-NLS-1$
		cloudButton.addActionListener(new ShowCloudFormListener(this));
		cloudButton.setFont(new Font("Dialog", Font.BOLD, 10)); //$NON-NLS-1$
		customerFormButton = new JButton(Messages.getMessage("RegFrame.btnNewButton.text_2")); //$NON-NLS-1$
		customerFormButton.addActionListener(new ShowCustomerFormListener(this));
		customerFormButton.setFont(new Font("Dialog", Font.BOLD, 10)); //$NON-NLS-1$
		helpLabel = label("RegFrame.help"); //$NON-NLS-1$
		bottomPanel.add(registerButton);
		bottomPanel.add(cloudButton);
		bottomPanel.add(customerFormButton);
		bottomPanel.add(helpLabel);
		// Like the form, the button bar stays hidden until the load shows it.
		bottomPanel.setVisible(false);

		reloadButton = new JButton(Messages.getMessage("RegFrame.btnNewButton.text_3")); //$NON-NLS-1$
		reloadButton.addActionListener(new ReloadListener(this));
		reloadButton.setFont(new Font("Dialog", Font.BOLD, 12)); //$NON-NLS-1$
		backButton = new JButton(Messages.getMessage("HexNetConfigMain.goback")); //$NON-NLS-1$
		backButton.addActionListener(new RegFrameBackListener(this));
		backButton.setFont(new Font("Dialog", Font.BOLD, 12)); //$NON-NLS-1$

		GroupLayout gl_mainPanel = new GroupLayout(mainPanel);
		gl_mainPanel.setAutoCreateGaps(true);
		// The main panel is one column of status, progress, the two value labels and the three
		// panels, then reload and back, each preferring 170 pixels, between 60-pixel gaps.
		gl_mainPanel.setHorizontalGroup(
			gl_mainPanel.createParallelGroup(Alignment.LEADING)
				.addComponent(statusLabel)
				.addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
				.addComponent(firstLabel)
				.addComponent(secondLabel)
				.addComponent(successPanel, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
				.addComponent(formPanel, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
				.addComponent(bottomPanel, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
				.addGroup(gl_mainPanel.createSequentialGroup()
					.addGap(60)
					.addComponent(reloadButton, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
					.addGap(10)
					.addComponent(backButton, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
					.addGap(60))
		);
		// The stretchable gap before the button row absorbs spare height, so reload and back stay
		// at the bottom whichever panels are hidden.
		gl_mainPanel.setVerticalGroup(
			gl_mainPanel.createSequentialGroup()
				.addComponent(statusLabel)
				.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(firstLabel)
				.addComponent(secondLabel)
				.addComponent(successPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(formPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(bottomPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(5, 5, Short.MAX_VALUE)
				.addGroup(gl_mainPanel.createParallelGroup(Alignment.BASELINE)
					.addComponent(reloadButton)
					.addComponent(backButton))
		);
		mainPanel.setLayout(gl_mainPanel);
	}

	/**
	 * Builds a caption from a message key in plain 11-point Tahoma.
	 */
	private static JLabel label(String key)
	{
		JLabel label = new JLabel(Messages.getMessage(key));
		label.setFont(new Font("Tahoma", Font.PLAIN, 11)); //$NON-NLS-1$
		return label;
	}

	//connect, then load the interface's registration
	public final void refresh()
	{
		// The controller's passthrough counter is reset on every refresh, before either task
		// starts.
		HexNetController.getInstance().passthroughCount = 0;
		Core channel = Core.get_instance("relay.example", 12000); //$NON-NLS-1$
		// A non-zero result means no connection: the dialog says internet access is needed and
		// refresh returns, so no task starts and the form and buttons stay hidden.
		if (channel.connect_as_hexnet(0) != 0)
		{
			JOptionPane.showMessageDialog(this, "Internet access required to be able to display and change registration info.", "Unable to connect to server", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		// A fresh latch of count 1 is made on each refresh and handed only to the load task; the
		// refresh task gets the window alone.
		CountDownLatch latch = new CountDownLatch(1);
		// Both tasks run on their own threads, so the event thread stays free to paint the loading
		// label and progress bar.
		new Thread(new RegLoadTask(this, latch)).start();
		new Thread(new RegRefreshTask(this)).start();
	}
}
