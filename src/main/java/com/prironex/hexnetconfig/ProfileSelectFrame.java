/*
 * Window for choosing among eight Wi-Fi profiles held in a configuration byte buffer, all read and
 * changed through the HexNetController singleton. On construction it reads the active profile
 * number and all eight profiles, lists them with profile 1 pinned on top, shows one profile's
 * SSID, IP, mode and security in a side panel, and selects the active entry. Listener objects
 * given this frame drive the buttons and the list. applyProfile passes pendingProfile to the
 * controller as the new active profile, and refreshProfileList (also reached through setBusy)
 * rebuilds the list after edits. profileLabels and profileNums are rebuilt together and stay
 * index-aligned with the list rows.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ProfileSelectFrame extends JFrame implements ConfigWindow
{
    /**
     * Each profile call in this class passes this same array to the controller;
     * updateProfileDetails also reads its first six bytes directly.
     */
    byte[] configBytes;
    /**
     * Not assigned within this class; applyProfile and refreshProfileList read it, so it must be
     * set before either runs.
     */
    int pendingProfile;
    /**
     * The constructor does not set this.
     */
    ConfigWindow parent;
    private HexNetInfo currentProfile = null;
    /**
     * Kept in step with activeProfileLabel; updateProfileDetails compares against it to decide
     * whether set-active is enabled.
     */
    int activeProfile;
    /**
     * Profile numbers in list-row order, parallel to profileLabels; row 0 always holds the profile
     * read as number 1.
     */
    ArrayList profileNums;
    ArrayList profileLabels;
    int listIndex;

    private JPanel contentPanel;
    private JLabel ipLabel;
    private JLabel securityLabel;
    private JLabel ssidLabel;
    private JLabel modeLabel;
    private JButton wizardButton;
    private JButton advancedButton;
    private JLabel profile1NoteLabel;
    private JLabel profile1NoteLabel2;
    JLabel activeProfileLabel;
    private JButton setActiveButton;
    private JButton goBackButton;
    JButton moveUpButton;
    JButton moveDownButton;
    JList list;
    JButton useApButton;
    JButton deleteButton;


	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
    {
		// The launcher runs on the event dispatch thread, where Swing expects frames to be built.
		EventQueue.invokeLater(new ProfileSelectLauncher());
	}

	/**
	 * Create the frame.
	 */
	public ProfileSelectFrame(byte[] configBytesTmp)
    {
		setIconImage(Toolkit.getDefaultToolkit().getImage(HexNetConfigMain.class.getResource("/res/vcds.png")));
		setTitle(Messages.getMessage("HexNetConfigMain.selectprof"));
		// Closing this window ends the whole application, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 432);
        this.configBytes = configBytesTmp;
        listIndex = 0;
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        JMenu fileMenu = new JMenu(Messages.getMessage("HexNetConfigMain.file"));
        menuBar.add(fileMenu);
        JMenuItem quitItem;
        fileMenu.add(quitItem = new JMenuItem(Messages.getMessage("HexNetConfigMain.quit")));
        quitItem.addActionListener(new CloseFrameListener(this));

		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPanel.setBackground(new Color(208, 224, 224));
		setContentPane(contentPanel);

		JPanel panel = new JPanel();
		panel.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
		panel.setBackground(new Color(208, 224, 224));

		ipLabel = new JLabel("");
		ipLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

		securityLabel = new JLabel("");
		securityLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

		ssidLabel = new JLabel("");

		modeLabel = new JLabel("");
		modeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

		advancedButton = new JButton(Messages.getMessage("HexNetConfigMain.advancedconfig"));
        advancedButton.addActionListener(new ManualConfigListener(this));

		wizardButton = new JButton(Messages.getMessage("HexNetConfigMain.profilewizard"));
        wizardButton.addActionListener(new WizardListener(this));

		profile1NoteLabel = new JLabel(Messages.getMessage("HexNetConfigMain.prof1default"));
        profile1NoteLabel.setForeground(Color.RED);
        profile1NoteLabel.setFont(new Font("Tahoma", Font.BOLD, 12));

		profile1NoteLabel2 = new JLabel(Messages.getMessage("HexNetConfigMain.prof1default2"));
        profile1NoteLabel2.setForeground(Color.RED);
        profile1NoteLabel2.setFont(new Font("Tahoma", Font.BOLD, 12));

		setActiveButton = new JButton(Messages.getMessage("HexNetConfigMain.setactive"));
        setActiveButton.addActionListener(new SetActiveListener(this));

		JLabel currentActiveLabel = new JLabel(Messages.getMessage("HexNetConfigMain.currentactive"));

		activeProfileLabel = new JLabel("");
        // Read before the list is built so the constructor can select this profile once everything
        // exists.
        activeProfile = HexNetController.getInstance().readCurrentProfile(this.configBytes);
        activeProfileLabel.setText(activeProfile + "");

		goBackButton = new JButton(Messages.getMessage("HexNetConfigMain.goback"));
        goBackButton.addActionListener(new ReturnToParentListener(this));
        goBackButton.setFont(new Font("Tahoma", Font.PLAIN, 14));

        // Fills profileLabels and profileNums; it must run before the model loop below, which
        // reads profileLabels.
        buildProfileList();
        list = new JList();
        list.addListSelectionListener(new ProfileSelectionListener(this));
        list.setBorder(new LineBorder(new Color(0, 0, 204), 1, true));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // One row per label in buildProfileList order, so a row index also indexes profileNums.
        DefaultListModel model = new DefaultListModel();
        for(int i = 0; i < profileLabels.size(); i++)
            model.addElement(profileLabels.get(i));
        list.setModel(model);

        moveUpButton = new JButton("\u25B2");
        moveUpButton.addActionListener(new PriorityUpListener(this));

        moveDownButton = new JButton("\u25BC");
        moveDownButton.addActionListener(new PriorityDownListener(this));

        JLabel priorityLabel = new JLabel(Messages.getMessage("HexNetConfigMain.profpriority"));

        moveUpButton.setEnabled(false);
        moveDownButton.setEnabled(false);

        useApButton = new JButton(Messages.getMessage("HexNetConfigMain.useap"));
        useApButton.addActionListener(new ModeToggleListener(this));

        deleteButton = new JButton(Messages.getMessage("HexNetConfigMain.deleteprofile"));
        deleteButton.addActionListener(new DeleteProfileListener(this));

		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(5)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(priorityLabel, GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)
							.addGap(228)
							.addComponent(useApButton, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
							.addGap(12))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(list, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
							.addGap(1)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(moveUpButton, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
								.addComponent(moveDownButton, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE))
							.addGap(34)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING, false)
								.addComponent(setActiveButton, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
								.addComponent(wizardButton, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
								.addComponent(advancedButton, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                                .addComponent(deleteButton, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                                    )
							.addGap(12))
                        .addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGap(10)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(profile1NoteLabel, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
								.addComponent(profile1NoteLabel2, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addGap(115)
									.addComponent(activeProfileLabel, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addComponent(currentActiveLabel, GroupLayout.DEFAULT_SIZE, 127, Short.MAX_VALUE)
									.addGap(34)))
							.addGap(36)
							.addComponent(goBackButton, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
							.addGap(171))))
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(1)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
                        .addGroup(gl_contentPanel.createSequentialGroup()
                            .addGap(4)
                            .addComponent(priorityLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGap(5))
                        .addComponent(useApButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGap(7)
						.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
							.addGroup(gl_contentPanel.createSequentialGroup()
								.addGap(2)
								.addComponent(list, GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE))
							.addGroup(gl_contentPanel.createSequentialGroup()
								.addGap(2)
								.addComponent(moveUpButton, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
								.addGap(86)
								.addComponent(moveDownButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
							.addGroup(gl_contentPanel.createSequentialGroup()
								.addComponent(setActiveButton, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
								.addGap(11)
								.addComponent(wizardButton, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                                .addGap(11)
                                .addComponent(advancedButton, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                                .addGap(11)
                                .addComponent(deleteButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addGap(9)))
					.addGap(11)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGroup(gl_contentPanel.createSequentialGroup()
								.addGap(49)
								.addComponent(profile1NoteLabel, GroupLayout.DEFAULT_SIZE, 19, Short.MAX_VALUE)
								.addGap(5)
								.addComponent(profile1NoteLabel2, GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)))
					.addGap(54)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(25)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(activeProfileLabel)
								.addComponent(currentActiveLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
						.addComponent(goBackButton, GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE)))
		);

		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addGap(11)
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addComponent(ssidLabel, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
						.addComponent(ipLabel, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
						.addComponent(modeLabel, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
						.addComponent(securityLabel, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE))
					.addGap(11))
		);
		gl_panel.setVerticalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addGap(11)
					.addComponent(ssidLabel, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(3)
					.addComponent(ipLabel, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(3)
					.addComponent(modeLabel, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(1)
					.addComponent(securityLabel, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
					.addGap(10))
		);
		panel.setLayout(gl_panel);
		contentPanel.setLayout(gl_contentPanel);

        // The panel starts out showing profile 1 whichever profile is active.
        updateProfileDetails(1);

        // Selecting the active profile's row notifies the ProfileSelectionListener registered
        // above.
        selectProfile(activeProfile);
	}

    /**
     * Selects the row whose profileNums entry equals i. If none matches, the selection is left
     * unchanged; if several match, the last one wins. The fixed bound of 8 matches the eight
     * entries buildProfileList always adds.
     */
    public void selectProfile(int i)
    {
        for(int ii = 0; ii < 8; ii++)
        if(((Integer) profileNums.get(ii)).intValue() == i)
        {
            list.setSelectedIndex(ii);
        }

    }

    /**
     * Passes pendingProfile and the buffer to the controller's setCurrentProfile, then updates the
     * label, activeProfile, the details panel and the selection. activeProfile is set before
     * updateProfileDetails, so set-active comes out disabled for the profile just applied. For any
     * profile other than 1, an ActiveProfilePollTask is started on its own thread with this frame.
     */
    public void applyProfile()
    {
        final HexNetController device = HexNetController.getInstance();
        device.setCurrentProfile(configBytes, pendingProfile);
        activeProfileLabel.setText(pendingProfile + "");
        activeProfile = pendingProfile;
        updateProfileDetails(pendingProfile);
        selectProfile(activeProfile);
        if(activeProfile != 1)
            (new Thread(new ActiveProfilePollTask(this))).start();
    }

    /**
     * Swaps in a whole new model built from fresh reads, resets the text colour to black and
     * reselects pendingProfile.
     */
    public void refreshProfileList()
    {
        buildProfileList();
        DefaultListModel model = new DefaultListModel();
        for(int i = 0; i < profileLabels.size(); i++)
        model.addElement(profileLabels.get(i));
        list.setModel(model);
        list.setForeground(Color.black);
        selectProfile(pendingProfile);
    }

    /**
     * Reads profiles 1 to 8 from the buffer and replaces both lists in display order: profile 1
     * first, then the other seven sorted by ProfileOrderComparator and reversed, so the
     * comparator's greatest comes second. Returns profileLabels.
     */
    public ArrayList buildProfileList()
    {
        final HexNetController device = HexNetController.getInstance();
        profileLabels = new ArrayList();
        profileNums = new ArrayList();
        //Profile 1 is always the default profile
        //and must ALWAYS be at the top of the list
        ArrayList plist = new ArrayList();
        int i;
        for(i = 1; i <= 8; i++)
            plist.add(device.readWifiProfile(configBytes, i));
        //remove the default
        HexNetInfo defaultProfile = (HexNetInfo) plist.remove(0);
        // Sorting ascending and then reversing gives descending order; for example, with the
        // comparator ranking a < b < c, the rows after the default are c, b, a.
        Collections.sort(plist, new ProfileOrderComparator(this));
        Collections.reverse(plist);
        //re-add
        plist.add(0, defaultProfile);
        for(i = 0; i < plist.size(); i++)
        {
            HexNetInfo cd = (HexNetInfo) plist.get(i);
            // Only the first row gets the default AP-mode suffix after the SSID.
            if(i == 0)
            {
                profileLabels.add(Messages.getMessage("HexNetConfigMain.profilenum") + cd.profileNumber + ": " + cd.ssid + Messages.getMessage("HexNetConfigMain.defaultapmode"));
            }else
            {
                profileLabels.add(Messages.getMessage("HexNetConfigMain.profilenum") + cd.profileNumber + ": " + cd.ssid);
            }
            // The profile number the label prints is what selectProfile matches against.
            profileNums.add(cd.profileNumber & 0xFF);
            // Each listed SSID is also printed to standard output.
            System.out.println("Adding " + cd.ssid);
        }
        return profileLabels;
    }

    /**
     * Profile 1 disables the wizard and advanced buttons and shows the two red notes. Set-active
     * is enabled only for a profile that is neither 1 nor already active. Any exception is printed
     * and leaves the earlier label text in place.
     */
    public void updateProfileDetails(int profile)
    {
        try
        {
            // A null buffer skips everything, including the button states.
            if(configBytes == null)
                return;
            if(profile == 1)
            {
                wizardButton.setEnabled(false);
                advancedButton.setEnabled(false);
                profile1NoteLabel.setVisible(true);
                profile1NoteLabel2.setVisible(true);
            }else
            {
                wizardButton.setEnabled(true);
                advancedButton.setEnabled(true);
                profile1NoteLabel.setVisible(false);
                profile1NoteLabel2.setVisible(false);
            }

            // Example: with profile 3 active, showing 5 enables set-active, while showing 3 or 1
            // disables it.
            if(activeProfile != profile && profile != 1)
              setActiveButton.setEnabled(true);
            else
                setActiveButton.setEnabled(false);

            // Bytes 0 and 1 form a big-endian 16-bit value; for example 0x01, 0x02 give 258.
            int channelId = ((configBytes[0] & 0xFF) << 8) | ((configBytes[1] & 0xFF));
            // Bytes 2 to 5 form a big-endian 32-bit value; masking each byte with 0xFF stops sign
            // extension from spilling into the higher bits.
            int udid = ((configBytes[2] & 0xFF) << 24) |
                            ((configBytes[3] & 0xFF) << 16) |
                            ((configBytes[4] & 0xFF) << 8 ) |
                            ((configBytes[5] & 0xFF));

            // Example: values 258 and 42 format as HN258-000042.
            String hexnetNum = String.format("HN%d-%06d", channelId, udid);

            // The details come from a fresh read of the buffer, not from the list entries.
            currentProfile = HexNetController.getInstance().readWifiProfile(configBytes, profile);

            ssidLabel.setText(Messages.getMessage("HexNetConfigMain.ssid") + currentProfile.ssid);

            // With IP mode 0 (static) the first four address bytes are shown dotted; masking with
            // 0xFF keeps bytes above 127 from printing negative.
            if(currentProfile.ipMode == 0)
            {
                String ip = String.format("%d.%d.%d.%d",
                        currentProfile.ipAddress[0] & 0xFF,
                        currentProfile.ipAddress[1] & 0xFF,
                        currentProfile.ipAddress[2] & 0xFF,
                        currentProfile.ipAddress[3] & 0xFF);
                ipLabel.setText(Messages.getMessage("HexNetConfigMain.ip") + ip);
            }else if(currentProfile.ipMode == 1)
            {
                ipLabel.setText(Messages.getMessage("HexNetConfigMain.ipdhcp"));
            }else if(currentProfile.ipMode == 2)
            {
                ipLabel.setText(Messages.getMessage("HexNetConfigMain.ipauto"));
            }

            // As with the IP mode above, a mode outside the listed cases (2, or above 3) leaves
            // the label with the previously shown profile's text; security types outside 0 to 2 do
            // the same below.
            if(currentProfile.mode == 0)
            {
                modeLabel.setText(Messages.getMessage("HexNetConfigMain.infra"));
            }else if(currentProfile.mode == 1)
            {
                modeLabel.setText(Messages.getMessage("HexNetConfigMain.adhoc"));
            }else if(currentProfile.mode == 3)
            {
                modeLabel.setText(Messages.getMessage("HexNetConfigMain.modeap"));
            }

            if(currentProfile.securityType == 0)
            {
                securityLabel.setText(Messages.getMessage("HexNetConfigMain.secnone"));
            }else if(currentProfile.securityType == 1)
            {
                securityLabel.setText(Messages.getMessage("HexNetConfigMain.secwep"));
            }else if(currentProfile.securityType == 2)
            {
                securityLabel.setText(Messages.getMessage("HexNetConfigMain.secwpa"));
            }
        }catch(Exception e)
            { e.printStackTrace(); }
    }

	/**
	 * Ignores the flag and rebuilds the list. WizardMouseHandler calls this on the wizard's parent
	 * after writing a profile, so when this frame is that parent the saved SSID appears.
	 */
	@Override
	public void setBusy(final boolean busy)
	{
        refreshProfileList();
	}
}
