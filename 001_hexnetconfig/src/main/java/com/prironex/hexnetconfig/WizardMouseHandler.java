package com.prironex.hexnetconfig;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

/**
 * A click on a row builds pendingConfig from that network, asks for a key when the network is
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
        int index = frame.list.locationToIndex(p);
        frame.list.setSelectedIndex(index);

        if(frame.networks != null)
        {
            // index comes from locationToIndex and is used directly as the position in networks.
            ProfileEntry promptEntry = (ProfileEntry) frame.networks.get(index);
            final DeviceManager device = DeviceManager.getInstance();
            device.pendingConfig = new ConfigData();
            device.pendingConfig.name = promptEntry.name;
            device.pendingConfig.flags = promptEntry.flags;
            device.pendingConfig.payload = new String("hexnet").getBytes();
            // New profiles always use DHCP and infrastructure mode.
            device.pendingConfig.channel = 1; //DHCP
            device.pendingConfig.mode = 0;
            device.pendingConfig.security = 0;
            device.pendingConfig.key = new byte[4];
            device.pendingConfig.hash = new byte[4];
            device.pendingConfig.salt = new byte[4];

            if(promptEntry.flags != 0)
            {
                String password = (String) JOptionPane.showInputDialog(frame, "", Messages.getMessage("HexNetConfigMain.password"), JOptionPane.PLAIN_MESSAGE, null, null, "");
                //If a value was entered use it
                if((password != null) && (password.length() > 0))
                {
                    device.pendingConfig.password = password.getBytes();
                    // Only WEP keys of 5 or 13 characters set enabled.
                    if(promptEntry.flags == 1 && (device.pendingConfig.password.length == 5 || device.pendingConfig.password.length == 13))
                        device.pendingConfig.enabled = true;
                    else
                        device.pendingConfig.enabled = false;
                }
            }
            // A secured network needs a key; cancelling or entering nothing aborts without saving.
            if(promptEntry.flags != 0 && (device.pendingConfig.password == null || device.pendingConfig.password.length == 0))
            {
                JOptionPane.showMessageDialog(frame, Messages.getMessage("HexNetConfigMain.mustenterkey"), Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }else
            {
                //Check key length
                if(promptEntry.flags == 1 &&
                        ((device.pendingConfig.password.length != 5) &&
                        (device.pendingConfig.password.length != 13) &&
                        (device.pendingConfig.password.length != 10) &&
                        (device.pendingConfig.password.length != 26)
                        ))
                {
                    JOptionPane.showMessageDialog(frame, Messages.getMessage("HexNetConfigMain.errkeylength"), Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }else if(promptEntry.flags == 2 && device.pendingConfig.password.length > 63)
                {
                    JOptionPane.showMessageDialog(frame, Messages.getMessage("HexNetConfigMain.errkeylength"), Messages.getMessage("HexNetConfigMain.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            device.writeProfile(frame.configBytes, frame.profileNumber);
            frame.parent.setLocation(frame.getLocation());
            frame.parent.setVisible(true);
            frame.dispose();
            // The parent is notified after the wizard is disposed so it rebuilds its profile list
            // from the rewritten config.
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
