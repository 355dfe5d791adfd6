/*
 * Runs on a background thread started by RegFrameStartListener. It stores the result of the
 * controller's passthrough call on the frame, releases the latch, and then locks the email, name
 * and password fields when the frame already holds a serial number.
 */
package com.prironex.hexnetconfig;

import java.util.concurrent.CountDownLatch;

final class RegFrameDataLoader implements Runnable {

    private RegFrameStartListener owner;
    private final CountDownLatch latch;

    RegFrameDataLoader(RegFrameStartListener listener, CountDownLatch doneLatch) {
        owner = listener;
        latch = doneLatch;
    }

    @Override
    public final void run() {
        HexNetController hexnet = HexNetController.getInstance();

        owner.frame.registrationResult = hexnet.runPassthrough(RegFrame.passthroughKey, 53);
        // The latch is released as soon as registrationResult is stored and before the field
        // changes, so any thread waiting on it can read the result at once.
        latch.countDown();

        try {
            if (owner.frame.serialNumber.length() > 0) {
                owner.frame.emailField.setEditable(false);
                owner.frame.emailField.setEnabled(false);
                owner.frame.firstNameField.setEnabled(false);
                owner.frame.lastNameField.setEnabled(false);
                owner.frame.passwordField.setEnabled(false);
            }
        } catch (Exception e) {

        }
    }
}
