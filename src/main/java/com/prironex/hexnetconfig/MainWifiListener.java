/*
 * Opens the Wi-Fi selection frame for the selected device at the main window's position and size,
 * then hides the main window. configuring is raised during the switch so the refresh loop holds
 * off.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainWifiListener implements ActionListener {

    private HexNetConfigMain main;

    MainWifiListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {

        main.configuring = true;
        byte[] serial = (byte[]) main.devices.get(main.hexnetSelector.getSelectedIndex());
        WifiSelectFrame wifi = new WifiSelectFrame(serial);

        wifi.mainFrame = main;
        wifi.setLocation(main.getLocation());
        wifi.setSize(main.getWidth(), main.getHeight());
        wifi.setVisible(true);
        main.setVisible(false);
        main.configuring = false;

    }
}
