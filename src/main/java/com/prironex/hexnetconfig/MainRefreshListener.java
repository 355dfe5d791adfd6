package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainRefreshListener implements ActionListener {

    private HexNetConfigMain main;

    MainRefreshListener(HexNetConfigMain m1) {
        main = m1;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        // Rescans devices on demand.
        main.refreshDevices();
    }
}
