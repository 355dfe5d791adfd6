/*
 * Runs checkVersions on the update frame with its back button disabled, and re-enables the button
 * once the check returns.
 */
package com.prironex.hexnetconfig;

final class UpdateFrameRefreshTask implements Runnable {

    private UpdateFrame frame;

    UpdateFrameRefreshTask(UpdateFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        frame.backButton.setEnabled(false);
        frame.checkVersions();
        frame.backButton.setEnabled(true);
    }

}
