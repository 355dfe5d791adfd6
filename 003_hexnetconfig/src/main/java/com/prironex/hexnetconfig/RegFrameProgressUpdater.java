/*
 * Polls the controller's passthroughCount every 200 ms and shows it on the frame's progress bar,
 * with 10 counting as complete. When the count reaches 10, or after 50 polls (about 10 seconds),
 * it hides the bar and shows the done and result labels.
 */
package com.prironex.hexnetconfig;

import java.awt.EventQueue;

final class RegFrameProgressUpdater implements Runnable {

    private RegFrameStartListener owner;

    RegFrameProgressUpdater(RegFrameStartListener listener) {
        owner = listener;
    }

    @Override
    public final void run() {
        int num = 0;
        int loops = 0;

        while (num < 10 && loops < 50) {
            HexNetController hexnet;
            loops++;
            hexnet = HexNetController.getInstance();

            num = hexnet.passthroughCount;

            // For example, a count of 4 gives 4*100/10 = 40 percent. Swing is touched only through
            // EventQueue.invokeLater because this runs off the event thread.
            final int percent = (num * 100) / 10;
            EventQueue.invokeLater(() -> owner.frame.progressBar.setValue(percent));
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        EventQueue.invokeLater(() -> {
            owner.frame.progressBar.setVisible(false);
            owner.frame.doneLabel.setVisible(true);
            owner.frame.resultLabel.setVisible(true);
        });
    }
}
