/*
 * Scans for nearby Wi-Fi networks and lets the user pick one to save into a given profile slot.
 * The constructor builds the list and controls, then clicks Refresh itself, so a background
 * RefreshTask fills networks and calls showNetworks as soon as the frame exists. Rows are plain
 * strings in a monospaced font, one per entry of networks in the same order, which lets the mouse
 * handler map a row index straight to its WifiEntry. parent starts null and is used by the cancel
 * and click handlers, so whoever opens the wizard must set it first.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class ProfileWizardFrame extends JFrame
{
    /**
     * Passed to the controller both for the scan and for writing the chosen network.
     */
    byte[] configBytes;
    /**
     * Profile slot that the chosen network is written into.
     */
    int profileNumber;
    ConfigWindow parent = null;
    /**
     * Latest scan result as WifiEntry objects indexed like the list rows; null until the first
     * scan finishes.
     */
    ArrayList networks = null;
    private JPanel contentPane;
    JList list;
    /**
     * RefreshAction and RefreshTask toggle these three controls around each scan.
     */
    JProgressBar progressBar;
    JButton refreshButton;
    JButton cancelButton;

    public static void main(String[] args)
    {
        EventQueue.invokeLater(new WizardLauncher());
    }

    /**
     * Create the frame.
     */
    public ProfileWizardFrame(byte[] configBytesTmp, final int profileTmp)
    {
        setIconImage(Toolkit.getDefaultToolkit().getImage(HexNetConfigMain.class.getResource("/res/vcds.png")));
        setTitle(Messages.getMessage("HexNetConfigMain.profilewizard"));
        // Closing from the title bar ends the application, whereas Cancel returns to parent.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 500, 410);
        contentPane = new JPanel();
        contentPane.setBackground(new Color(208, 224, 224));
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);

        this.configBytes = configBytesTmp;
        this.profileNumber = profileTmp;

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        list = new JList();
        scrollPane.setViewportView(list);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A monospaced font keeps the space-padded columns from showNetworks lined up under the
        // header labels.
        list.setFont(new Font("Courier New", Font.PLAIN, 11));
        list.setCellRenderer(new WifiListCellRenderer(this));
        // Hovering selects the row under the pointer, and a click saves that row's network.
        list.addMouseMotionListener(new WizardMouseMotionHandler(this));
        list.addMouseListener(new WizardMouseHandler(this));

        JLabel lblSelectANetwork = new JLabel(Messages.getMessage("HexNetConfigMain.selectnetwork"));
        lblSelectANetwork.setFont(new Font("Tahoma", Font.BOLD, 12));

        JLabel lblssid = new JLabel(Messages.getMessage("HexNetConfigMain.wssid"));

        JLabel lblsec = new JLabel(Messages.getMessage("HexNetConfigMain.wsec"));
        lblsec.setFont(new Font("Tahoma", Font.PLAIN, 10));

        JLabel lblStrength = new JLabel(Messages.getMessage("HexNetConfigMain.signalstrength"));
        lblStrength.setFont(new Font("Tahoma", Font.PLAIN, 10));

        refreshButton = new JButton(Messages.getMessage("HexNetConfigMain.refresh3"));
        refreshButton.addActionListener(new RefreshAction(this));

        cancelButton = new JButton(Messages.getMessage("HexNetConfigMain.cancel"));
        cancelButton.addActionListener(new CancelAction(this));
        cancelButton.setFont(new Font("Tahoma", Font.PLAIN, 14));

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);


        GroupLayout gl_contentPane = new GroupLayout(contentPane);
        gl_contentPane.setHorizontalGroup(
            gl_contentPane.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_contentPane.createSequentialGroup()
                    .addGap(5)
                    .addComponent(lblSelectANetwork, GroupLayout.DEFAULT_SIZE, 109, Short.MAX_VALUE)
                    .addGap(68)
                    .addComponent(refreshButton, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                    .addGap(43)
                    .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGap(17))
                .addGroup(gl_contentPane.createSequentialGroup()
                    .addGap(5)
                    .addComponent(lblssid, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                    .addGap(263)
                    .addComponent(lblsec, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                    .addGap(22)
                    .addComponent(lblStrength, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE))
                .addGroup(gl_contentPane.createSequentialGroup()
                    .addGap(5)
                    .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 472, GroupLayout.PREFERRED_SIZE))
                .addGroup(gl_contentPane.createSequentialGroup()
                    .addGap(171)
                    .addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, 114, Short.MAX_VALUE)
                    .addGap(192))
        );
        gl_contentPane.setVerticalGroup(
            gl_contentPane.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_contentPane.createSequentialGroup()
                    .addGap(6)
                    .addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
                        .addGroup(gl_contentPane.createSequentialGroup()
                            .addComponent(lblSelectANetwork, GroupLayout.DEFAULT_SIZE, 20, Short.MAX_VALUE)
                            .addGap(3))
                        .addComponent(refreshButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(gl_contentPane.createSequentialGroup()
                            .addGap(1)
                            .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 19, Short.MAX_VALUE)
                            .addGap(3)))
                    .addGap(3)
                    .addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
                        .addComponent(lblssid)
                        .addComponent(lblsec, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblStrength, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                    .addGap(4)
                    .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 281, GroupLayout.PREFERRED_SIZE)
                    .addGap(8)
                    .addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE))
        );
        contentPane.setLayout(gl_contentPane);

        // Starts the first scan at once; this must come last because RefreshAction changes
        // refreshButton, progressBar and cancelButton.
        refreshButton.doClick();
    }

    /**
     * Each WifiEntry becomes a fixed-width row: the name padded to 43 columns, the security word
     * to 15, then a signal percentage. Security 1 shows WEP, 2 shows WPA, and any other value
     * shows none.
     */
    void showNetworks(final ArrayList tList)
    {
        DefaultListModel model = new DefaultListModel();
        for(int i = 0; i < tList.size(); i++)
        {
            WifiEntry pe = (WifiEntry) tList.get(i);
            String modeString = Messages.getMessage("HexNetConfigMain.none");
            if(pe.security == 1)
                modeString = Messages.getMessage("HexNetConfigMain.wep");
            else if(pe.security == 2)
                modeString = Messages.getMessage("HexNetConfigMain.wwpa");
            int rank = pe.strength;
            // Maps raw strength onto 0 to 100, with 43 (0x2B) as 0 and 106 (0x6A) as 100, using
            // integer division; for example, 75 gives 3200 / 63 = 50.
            rank = ((rank - 0x2B) * 100) / (0x6A- 0x2B);
            // The shown value is 50 times log10(rank): rank 100 shows 100, 10 shows 50, and 50
            // shows 84 after truncation. Rank 0 gives negative infinity and a negative rank gives
            // NaN, and both are shown as 0.
            double log10 = Math.log10(rank) * 100 / 2;
            if(Double.isNaN(log10) || Double.isInfinite(log10))
                log10 = 0;
            // The width goes into the format string at run time; for example, the name Home gives
            // padding 39, format %s%39s, and Home followed by 39 spaces.
            int padding = 43 - pe.name.length();
            String paddedName = String.format(String.format("%%s%%%ds", padding), pe.name, "");
            padding = 15 - modeString.length();
            modeString = String.format(String.format("%%s%%%ds", padding), modeString, "");
            String status = String.format("%s %s %d%%", paddedName, modeString, (int) log10);
            model.addElement(status);
        }
        // Replacing the whole model drops the previous scan's rows and selection.
        list.setModel(model);
    }

}
