/*
 * Returns from the update frame to the main window. The main window takes the update frame's
 * position and is shown, the update frame is disposed, and the device list is refreshed.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UpdateFrameBackListener implements ActionListener {

    private UpdateFrame frame;

    UpdateFrameBackListener(UpdateFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        frame.mainApp.setLocation(frame.getLocation());
        frame.mainApp.setVisible(true);
        frame.dispose();
        frame.mainApp.refreshDevices();
    }
}
