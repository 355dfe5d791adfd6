/*
 * Runs passthrough request 51, stores the reply in fetchResult and counts down the latch that
 * CloudResultTask awaits before reading the status.
 */
package com.prironex.hexnetconfig;

import java.util.concurrent.CountDownLatch;

final class TokenDataFetchTask implements Runnable
{
	private final CountDownLatch latch;
	private CloudResultTask parent;
	
	TokenDataFetchTask( CloudResultTask cloudResultTask, CountDownLatch latch )
	{
		this.parent = cloudResultTask;
		this.latch = latch;
		
	}
	public final void run()
	{
		parent.parent.parent.frame.fetchResult = HexNetController.getInstance().runPassthrough( RegFrame.frameBytes, 51 );
		latch.countDown();
	}
}
