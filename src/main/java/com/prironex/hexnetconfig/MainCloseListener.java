/*
 * Disposes the main window when its close action fires.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainCloseListener implements ActionListener {

    private HexNetConfigMain main;

    MainCloseListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        main.dispose();
    }
}
