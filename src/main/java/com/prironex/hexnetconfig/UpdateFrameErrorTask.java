/*
 * Runs a controller passthrough call on the update frame's device handle. If the result is
 * negative, it writes the code to both the frame's log and its error label.
 */
package com.prironex.hexnetconfig;

final class UpdateFrameErrorTask implements Runnable {

    private UpdateFrame frame;

    UpdateFrameErrorTask(UpdateFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        HexNetController hexnet = HexNetController.getInstance();

        int res;
        if ((res = hexnet.runPassthrough(UpdateFrame.deviceHandle, 48)) < 0) {
            frame.appendLog("Error code " + res);
            frame.errorLabel.setText("Error code " + res);
        }

    }// end of run

}
