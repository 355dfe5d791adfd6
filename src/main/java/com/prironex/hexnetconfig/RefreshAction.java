/*
 * Refresh click handler: shows the scanning text and progress bar, disables Refresh and Cancel,
 * and runs the scan on a new thread so it stays off the event thread.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshAction implements ActionListener
{
    ProfileWizardFrame frame;
    RefreshAction(ProfileWizardFrame frame)
    {
        this.frame = frame;
    }
    public final void actionPerformed(ActionEvent e)
    {
        frame.refreshButton.setText(Messages.getMessage("HexNetConfigMain.scanning"));
        frame.refreshButton.setEnabled(false);
        frame.progressBar.setVisible(true);
        frame.cancelButton.setEnabled(false);
        (new Thread(new RefreshTask(this))).start();
    }
}
