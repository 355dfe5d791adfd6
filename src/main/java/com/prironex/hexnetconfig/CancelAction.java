/*
 * Cancel button handler for the profile wizard: puts the parent window back where the wizard
 * stood, shows it again, and disposes of the wizard.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelAction implements ActionListener
{
    private ProfileWizardFrame frame;
    CancelAction(ProfileWizardFrame frame)
    {
        this.frame = frame;
    }
    public final void actionPerformed(ActionEvent e)
    {
        frame.parent.setLocation(frame.getLocation());
        frame.parent.setVisible(true);
        frame.dispose();
    }
}
