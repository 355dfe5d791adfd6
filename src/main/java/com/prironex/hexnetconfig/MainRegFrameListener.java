/*
 * Opens the registration window for the interface entry at the main window's selected index, moves
 * it to the main window's position, hides the main window, and only then starts the window's load.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainRegFrameListener implements ActionListener {

    private HexNetConfigMain main;

    MainRegFrameListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        main.configuring = true;
        byte[] serial = (byte[]) main.devices.get(main.hexnetSelector.getSelectedIndex());
        RegFrame reg = new RegFrame(serial);

        reg.mainApp = main;
        reg.setLocation(main.getLocation());
        reg.setVisible(true);
        main.setVisible(false);
        main.configuring = false;
        reg.refresh();
    }
}
