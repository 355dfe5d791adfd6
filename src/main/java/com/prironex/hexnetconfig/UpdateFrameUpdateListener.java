/*
 * Starts a new UpdateFrameUpdateTask thread on each click, so the update runs off the event
 * thread. The task reaches the frame through this listener's frame field.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UpdateFrameUpdateListener implements ActionListener {
    UpdateFrame frame;

    UpdateFrameUpdateListener(UpdateFrame f1) {
        frame = f1;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        new Thread(new UpdateFrameUpdateTask(this)).start();
    }
}
