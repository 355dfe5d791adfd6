/*
 * When the address label is clicked, formats the four bytes of main.info.ipAddress as a dotted
 * address and opens it over http in the desktop browser.
 */
package com.prironex.hexnetconfig;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

final class MainAddressClickListener extends MouseAdapter {

    private HexNetConfigMain main;

    MainAddressClickListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        try {
            // A first byte of 0 means no address is set, so the click does nothing. Browser errors
            // are ignored.
            if (main.info.ipAddress[0] == 0)
                return;

            // Masking with 0xFF prints a byte such as (byte)0xC0 as 192 rather than -64.
            String url = String.format("%d.%d.%d.%d", 0xFF & main.info.ipAddress[0], 0xFF & main.info.ipAddress[1], 0xFF & main.info.ipAddress[2], 0xFF & main.info.ipAddress[3]);

            Desktop.getDesktop().browse(new URI("http://" + url));
        } catch (Exception e1) {
        }
    }
}
