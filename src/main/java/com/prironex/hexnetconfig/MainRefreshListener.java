/*
 * Calls refreshDevices on the main window for each action event, the same as
 * MainRefreshButtonListener.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainRefreshListener implements ActionListener {

    private HexNetConfigMain main;

    MainRefreshListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        main.refreshDevices();
    }
}
