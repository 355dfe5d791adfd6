/*
 * Runs passthrough request 58, stores the reply in the frame's fetchResult, then counts down the
 * latch so whoever awaits it sees the stored value.
 */
package com.prironex.hexnetconfig;

import java.util.concurrent.CountDownLatch;

final class ServerDataFetchTask implements Runnable
{
	private final CountDownLatch latch;
	private RegisterTask owner;
	
	ServerDataFetchTask( RegisterTask owner, CountDownLatch latch )
	{
		this.owner = owner;
		this.latch = latch;
		
	}
	public final void run()
	{
		owner.parent.frame.fetchResult = HexNetController.getInstance().runPassthrough( RegFrame.frameBytes, 58 );
		latch.countDown();
	}
}
