/*
 * Closes the profile wizard and shows its previousFrame in the wizard's place, so that window
 * reappears where the user left the wizard.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReturnToSelectListener implements ActionListener {
    private ProfileWizardFrame wizard;

    ReturnToSelectListener(ProfileWizardFrame frame) {
        wizard = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        wizard.previousFrame.setLocation(wizard.getLocation());
        wizard.previousFrame.setVisible(true);
        wizard.dispose();
    }
}
