/*
 * Collects the outcome of a cloud registration. It starts TokenDataFetchTask with a one-count
 * latch and blocks until that task has stored its reply. It then reports frame.status to the user
 * and restores the controls that CloudRegisterTask disabled. The frame is reached through the
 * parent CloudRegisterTask and its RegisterListener.
 */
package com.prironex.hexnetconfig;

import java.awt.Cursor;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

final class CloudResultTask implements Runnable
{
	final CloudRegisterTask parent;
	
	
	CloudResultTask( CloudRegisterTask cloudRegisterTask )
	{
		this.parent = cloudRegisterTask;
	}
	public final void run()
	{
		CountDownLatch latch = new CountDownLatch( 1 ); // Counts down when Server info is fetched
		Thread serverDataThread = new Thread( new TokenDataFetchTask( this, latch ) );
		serverDataThread.start();
		try 
		{
			// Waits until TokenDataFetchTask has written fetchResult; if interrupted, the trace is
			// printed and the status is read anyway.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Status 1 reports success and 99 a taken username; every other value shows the generic
		// failure dialog.
		if( parent.parent.frame.status == 1 )
		{
			JOptionPane.showMessageDialog( parent.parent.frame, "Cloud registration successful", "Success", JOptionPane.INFORMATION_MESSAGE );
		}
		else if( parent.parent.frame.status == 99 )
		{
			JOptionPane.showMessageDialog( parent.parent.frame, "Username not available", "Cloud registration failed", JOptionPane.ERROR_MESSAGE );
		}
		else
		{
			JOptionPane.showMessageDialog( parent.parent.frame, "Cloud registration failed", "Error", JOptionPane.ERROR_MESSAGE );
		}
		// Runs only after the modal dialog is dismissed, so the wait cursor stays until the user
		// acknowledges the result.
		parent.parent.frame.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
		
		// Re-enables the credential controls and both buttons unconditionally, setting the cloud
		// button back to its request label.
		parent.parent.frame.featureCodeField.setEnabled( true);
		parent.parent.frame.username.setEditable( true );
		parent.parent.frame.username.setEnabled( true);
		parent.parent.frame.email.setEditable( true );
		parent.parent.frame.email.setEnabled( true );
		parent.parent.frame.password.setEnabled( true );
		parent.parent.frame.password.setEditable( true );
		parent.parent.frame.confirmPassword.setEnabled( true );
		parent.parent.frame.confirmPassword.setEditable( true );
		parent.parent.frame.existingAccountOption.setVisible( true );
		parent.parent.frame.newAccountOption.setVisible( true );
		parent.parent.frame.existingAccountOption.setEnabled( true );
		parent.parent.frame.newAccountOption.setEnabled( true );
		parent.parent.frame.password.setVisible( true );
		parent.parent.frame.passwordLabel.setVisible( true );
		parent.parent.frame.registerButton.setVisible( true );
		parent.parent.frame.registerButton.setText( Messages.getMessage("RegFrame.btnRegister.text") );
		parent.parent.frame.registerButton.setEnabled( true );
		parent.parent.frame.cloudButton.setEnabled( true );
		parent.parent.frame.cloudButton.setText( "Request Feature Code" );
		// Customer-form fields are re-enabled only when that form is in use; otherwise they stay
		// as CloudRegisterTask left them.
		if( parent.parent.frame.formEnabled )
		{
			parent.parent.frame.cloudButton.setEnabled( true );
			parent.parent.frame.customerName.setEnabled( true );
			parent.parent.frame.city.setEnabled( true );
			parent.parent.frame.stateField.setEnabled( true );
			parent.parent.frame.company.setEnabled( true );
			parent.parent.frame.phone.setEnabled( true );
			parent.parent.frame.email.setEnabled( true );
			parent.parent.frame.address.setEnabled( true );
			parent.parent.frame.address2.setEnabled( true );
			parent.parent.frame.postalCode.setEnabled( true );
			parent.parent.frame.country.setEnabled( true );
		}
		// Repacks so the visibility changes to the options, password and register button take
		// effect in the layout.
		parent.parent.frame.pack();
	}
}
