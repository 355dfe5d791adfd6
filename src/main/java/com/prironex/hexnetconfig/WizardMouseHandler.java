/*
 * Mouse listener on the wizard's network list; only clicks do anything. A click fills the
 * controller singleton's shared netInfo field, checks any key, then calls writeNetInfo, which
 * reads that field, for the wizard's profile slot. Afterwards it hands control back to the parent
 * window.
 */
package com.prironex.hexnetconfig;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

/**
 * A click on a row builds netInfo from that network, asks for a key when the network is
 * secured, and saves it as the wizard's profile.
 */
final class WizardMouseHandler implements MouseListener
{
    private ProfileWizardFrame frame;
    WizardMouseHandler(ProfileWizardFrame frame)
    {
        this.frame = frame;
    }
    public final void mouseClicked(MouseEvent e)
    {

        final Point p = new Point(e.getX(), e.getY());
        // locationToIndex gives the nearest row, or -1 for an empty list; the index also picks the
        // WifiEntry because showNetworks adds one row per entry in order.
        int index = frame.list.locationToIndex(p);
        frame.list.setSelectedIndex(index);

        // networks stays null until the first scan completes, so earlier clicks only select.
        if(frame.networks != null && index >= 0)
        {
            WifiEntry promptEntry = (WifiEntry) frame.networks.get(index);
            final HexNetController device = HexNetController.getInstance();
            // A fresh HexNetInfo means no key or address from earlier carries over; the defaults
            // are DHCP, mode 0, key index 0, hostname hexnet and zeroed addresses.
            device.netInfo = new HexNetInfo();
            device.netInfo.ssid = promptEntry.name;
            device.netInfo.securityType = promptEntry.security;
            device.netInfo.hostname = new String("hexnet").getBytes();
            device.netInfo.ipMode = 1; //DHCP
            device.netInfo.mode = 0;
            device.netInfo.keyIndex = 0;
            device.netInfo.ipAddress = new byte[4];
            device.netInfo.subnetMask = new byte[4];
            device.netInfo.gateway = new byte[4];

            if(promptEntry.security != 0)
            {
                // Cancelling the dialog returns null and leaves key null, which the check below
                // reports as a missing key.
                String password = (String) JOptionPane.showInputDialog(frame, "", Messages.getMessage("HexNetConfigMain.password"), JOptionPane.PLAIN_MESSAGE, null, null, "");
                //If a value was entered use it
                if((password != null) && (password.length() > 0))
                {
                    device.netInfo.key = password.getBytes();
                    // WEP keys of 5 or 13 bytes set passphrase and every other key clears it;
                    // lengths count bytes in the platform default charset.
                    if(promptEntry.security == 1 && (device.netInfo.key.length == 5 || device.netInfo.key.length == 13))
                        device.netInfo.passphrase = true;
                    else
                        device.netInfo.passphrase = false;
                }
            }
            // Open networks skip the key checks; for any secured network, key is non-null from
            // here on.
            if(promptEntry.security != 0 && (device.netInfo.key == null || device.netInfo.key.length == 0))
            {
                JOptionPane.showMessageDialog(frame, Messages.getMessage("HexNetConfigMain.mustenterkey"), Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }else
            {
                //Check key length
                if(promptEntry.security == 1 &&
                        ((device.netInfo.key.length != 5) &&
                        (device.netInfo.key.length != 13) &&
                        (device.netInfo.key.length != 10) &&
                        (device.netInfo.key.length != 26)
                        ))
                {
                    // Reached for WEP keys whose length is not 5, 13, 10 or 26 bytes.
                    JOptionPane.showMessageDialog(frame, Messages.getMessage("HexNetConfigMain.errkeylength"), Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }else if(promptEntry.security == 2 && device.netInfo.key.length > 63)
                {
                    // Reached for WPA keys longer than 63 bytes.
                    JOptionPane.showMessageDialog(frame, Messages.getMessage("HexNetConfigMain.errkeylength"), Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // Writes netInfo into the slot, shows the parent where the wizard stood and disposes
            // of the wizard. setBusy comes last, so the parent refreshes once it is visible again.
            device.writeNetInfo(frame.configBytes, frame.profileNumber);
            frame.parent.setLocation(frame.getLocation());
            frame.parent.setVisible(true);
            frame.dispose();
            frame.parent.setBusy(true);
        }
    }
    public final void mouseEntered(MouseEvent e)
    {
    }
    public final void mouseExited(MouseEvent e)
    {
    }
    public final void mouseReleased(MouseEvent e)
    {
    }
    public final void mousePressed(MouseEvent e) {}
}
