/*
 * Runs performUpdate on the update frame after relabelling and disabling the download button and
 * disabling the back button. Only the back button is re-enabled afterwards.
 */
package com.prironex.hexnetconfig;

final class UpdateFrameUpdateTask implements Runnable {

    private UpdateFrameUpdateListener owner;

    UpdateFrameUpdateTask(UpdateFrameUpdateListener listener) {
        owner = listener;
    }

    @Override
    public final void run() {
        owner.frame.downloadButton.setText(Messages.getMessage("HexNetConfigMain.updatingel"));
        owner.frame.downloadButton.setEnabled(false);
        owner.frame.backButton.setEnabled(false);
        owner.frame.performUpdate();
        owner.frame.backButton.setEnabled(true);
    }
}
