/*
 * When the device selector changes, takes the chosen device's byte array by the combo box index
 * and shows it in the main window. It then writes the MAC address read by the controller into the
 * MAC field.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class MainSelectionListener implements ActionListener {

    private HexNetConfigMain main;

    MainSelectionListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        JComboBox choice = (JComboBox) pressed.getSource();
        byte[] device = (byte[]) main.devices.get(choice.getSelectedIndex());
        main.showDevice(device);
        HexNetController hexnet = HexNetController.getInstance();
        String mac = hexnet.readMacAddress(device);
        main.macField.setText(Messages.getMessage("HexNetConfigMain.mac") + mac);
    }
}
