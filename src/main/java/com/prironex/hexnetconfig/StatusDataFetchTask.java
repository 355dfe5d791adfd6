/*
 * Runs passthrough request 56, stores the reply in the frame's fetchResult, then counts down the
 * latch that RegistrationResultTask waits on before reading the status.
 */
package com.prironex.hexnetconfig;

import java.util.concurrent.CountDownLatch;

final class StatusDataFetchTask implements Runnable
{
	private final CountDownLatch latch;
	private RegistrationResultTask parent;
	
	StatusDataFetchTask( RegistrationResultTask registrationResultTask, CountDownLatch latch )
	{
		this.parent = registrationResultTask;
		this.latch = latch;
		
	}
	public final void run()
	{
		parent.parent.frame.fetchResult = HexNetController.getInstance().runPassthrough( RegFrame.frameBytes, 56 );
		latch.countDown();
	}
}
