/*
 * Handles the start button of the registration frame. It reveals the registration form fields,
 * hides the loading label and repacks the frame. It then opens a proxy channel and, only if the
 * handshake returns 0, starts two threads: one loads the registration data and one drives the
 * progress bar. Both workers reach the frame through this listener's frame field.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CountDownLatch;

final class RegFrameStartListener implements ActionListener {

    /**
     * Read by RegFrameDataLoader and RegFrameProgressUpdater through their owner reference.
     */
    RegFrame frame;

    RegFrameStartListener(RegFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        frame.firstNameField.setVisible(true);
        frame.lastNameField.setVisible(true);
        frame.companyField.setVisible(true);
        frame.cityField.setVisible(true);
        frame.loadingLabel.setVisible(false);
        frame.emailField.setEnabled(true);
        frame.passwordField.setEnabled(true);
        frame.registerButton.setVisible(true);
        frame.passwordField.setVisible(true);
        frame.statusLabel.setVisible(true);
        frame.streetField.setVisible(true);
        frame.zipField.setVisible(true);
        frame.infoLabel.setVisible(true);
        frame.emailField.setVisible(true);
        frame.companyField.setVisible(true);
        frame.firstNameField.setVisible(true);
        frame.cityField.setVisible(true);
        frame.lastNameField.setVisible(true);
        frame.pack();

        HexNetController.getInstance();

        ProxyChannel channel = ProxyChannel.connect("relay.example", 12000);
        int result;
        // A non-zero handshake result ends the handler with the form shown but no worker threads
        // started.
        if ((result = channel.handshake(0)) != 0) {
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        new Thread(new RegFrameDataLoader(this, latch)).start();
        new Thread(new RegFrameProgressUpdater(this)).start();
    }

}
