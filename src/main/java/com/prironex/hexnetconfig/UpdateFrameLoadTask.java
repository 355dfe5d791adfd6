/*
 * Stores the result of a passthrough call on the update frame's device handle in latchResult, then
 * counts down the latch so a waiting thread can read the result.
 */
package com.prironex.hexnetconfig;

import java.util.concurrent.CountDownLatch;

final class UpdateFrameLoadTask implements Runnable {

    private UpdateFrame frame;
    private final CountDownLatch latch;

    UpdateFrameLoadTask(UpdateFrame uf, CountDownLatch doneLatch) {
        frame = uf;
        latch = doneLatch;
    }

    @Override
    public final void run() {
        HexNetController hexnet = HexNetController.getInstance();

        frame.latchResult = hexnet.runPassthrough(UpdateFrame.deviceHandle, 49);
        latch.countDown();
    }

}
