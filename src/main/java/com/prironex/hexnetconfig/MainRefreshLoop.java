/*
 * Runs forever, waking about every 3 seconds to update the main window's three buttons and, when
 * needed, to rescan for devices. It shares the busy, waiting, updating and configuring flags with
 * the main window, and it reads and clears the controller's deviceAttached flag. A rescan happens
 * after a device attach, or while the window is waiting or has no devices. The flags then advance
 * so that one busy round is followed by one waiting round.
 */
package com.prironex.hexnetconfig;

import java.awt.EventQueue;

final class MainRefreshLoop implements Runnable {

    private HexNetConfigMain main;

    MainRefreshLoop(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void run() {
        HexNetController.getInstance();

        while (true) {

            try {
                Thread.sleep(3025);

                // The three buttons are enabled only when the app is neither busy nor waiting and
                // at least one device is known. Otherwise they show the please-wait text. Configure Wifi
                // stays off while the shown interface failed the version check or timed out. The
                // buttons are set on the event thread.
                EventQueue.invokeLater(() -> {
                    if ((!main.busy && !main.waiting) && main.devices.size() != 0) {
                        main.registrationButton.setEnabled(true);
                        main.registrationButton.setText(Messages.getMessage("HexNetConfigMain.btnRegistration.text"));

                        main.configWifiButton.setEnabled(!main.versionError);
                        main.configWifiButton.setText(Messages.getMessage("HexNetConfigMain.configwifi"));

                        main.checkUpdatesButton.setEnabled(true);
                        main.checkUpdatesButton.setText(Messages.getMessage("HexNetConfigMain.checkupdates"));

                    } else {
                        main.registrationButton.setEnabled(false);
                        main.registrationButton.setText(Messages.getMessage("HexNetConfigMain.pleasewait"));

                        main.configWifiButton.setEnabled(false);
                        main.configWifiButton.setText(Messages.getMessage("HexNetConfigMain.pleasewait"));

                        main.checkUpdatesButton.setEnabled(false);
                        main.checkUpdatesButton.setText(Messages.getMessage("HexNetConfigMain.pleasewait"));
                    }
                });

                synchronized (main) {
                    // The rest of the round is skipped when the window is idle with devices, while
                    // configuring is set, while the window is hidden, or while the device
                    // selector's popup is open.
                    if ((!main.busy && !main.waiting && main.devices.size() != 0) || main.configuring || !main.isVisible() || main.hexnetSelector.isPopupVisible()) {
                        System.out.println("vis: " + main.isVisible() + " popup: " + main.hexnetSelector.isPopupVisible());

                        continue;
                    }
                }

                HexNetController hexnet = HexNetController.getInstance();
                boolean attached = false;

                // deviceAttached is read and cleared under the controller's lock, so each attach
                // notice triggers one rescan.
                synchronized (hexnet) {
                    if (hexnet.deviceAttached) {
                        attached = true;
                        hexnet.deviceAttached = false;
                    }
                }

                if (!attached && main.devices.size() != 0 && !main.busy && !main.waiting) {
                    continue;
                }

                if (attached || main.waiting || main.devices.size() == 0) {
                    System.out.println("refresh");
                    hexnet.scanDevices();
                    main.refreshDevices();

                    // If the shown device still has no address, the loop waits about 9 more
                    // seconds and sets updating. Through the waiting flag below, this forces one
                    // more rescan in the next round, which clears updating again.
                    if (main.devices.size() > 0 && main.info.ipAddress[0] == 0 && !main.updating) {
                        Thread.sleep(9025);
                        main.updating = true;
                    } else {
                        if (main.updating)
                            main.updating = false;
                    }

                }

                // waiting lasts one round, and busy becomes waiting for the next round before it
                // is cleared. For example, busy set by the window leads to waiting, then one
                // rescan round, then idle.
                if (main.waiting)
                    main.waiting = false;
                if (main.busy)
                    main.waiting = true;
                main.busy = false;

                if (main.updating)
                    main.waiting = true;

            } catch (Exception e) {
                e.printStackTrace();

            }
        } // end of while
    }
}
