/*
 * Calls the main window's refreshDevices on each action event it receives.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainRefreshButtonListener implements ActionListener {

    private HexNetConfigMain main;

    MainRefreshButtonListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        main.refreshDevices();
    }
}
