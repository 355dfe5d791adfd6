/*
 * Opens the update frame for the device chosen in the selector, at the main window's position and
 * size, and then hides the main window. configuring is set during the switch, so MainRefreshLoop
 * skips its rescan in the meantime.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainUpdateFrameListener implements ActionListener {

    private HexNetConfigMain main;

    MainUpdateFrameListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        main.configuring = true;
        byte[] serial = (byte[]) main.devices.get(main.hexnetSelector.getSelectedIndex());
        UpdateFrame update = new UpdateFrame(serial);

        update.mainApp = main;
        update.setLocation(main.getLocation());
        update.setSize(main.getWidth(), main.getHeight());
        update.setVisible(true);
        main.setVisible(false);
        main.configuring = false;

    }
}
