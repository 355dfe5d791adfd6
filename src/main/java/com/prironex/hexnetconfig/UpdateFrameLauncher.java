/*
 * Creates an update frame with no serial and shows it, printing any exception from construction.
 */
package com.prironex.hexnetconfig;

final class UpdateFrameLauncher implements Runnable {

    @Override
    public final void run() {
        try {
            UpdateFrame window;
            window = new UpdateFrame(null);
            window.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
