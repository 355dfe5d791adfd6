/*
 * Reports the outcome of a customer-data registration. It starts StatusDataFetchTask with its own
 * latch, blocks until the reply is stored and shows a dialog based on frame.status. It then
 * restores the controls RegisterListener locked and finally counts down the latch shared with
 * CloudRegisterTask.
 */
package com.prironex.hexnetconfig;

import java.awt.Cursor;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

final class RegistrationResultTask implements Runnable
{
	private final CountDownLatch latch;
	final RegisterListener parent;
	
	
	RegistrationResultTask( RegisterListener registerListener, CountDownLatch latch )
	{
		this.parent = registerListener;
		this.latch = latch;
	}
	public final void run()
	{
		// Separate from the shared latch: this one tracks only the status fetch, while the shared
		// one signals that this whole task has finished.
		CountDownLatch statusLatch = new CountDownLatch( 1 ); // Counts down when Server info is fetched
		Thread serverDataThread = new Thread( new StatusDataFetchTask( this, statusLatch ) );
		serverDataThread.start();
		try 
		{
			// If interrupted, the trace is printed and the status is read without waiting for the
			// fetch.
			statusLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Only status 1 counts as success and reveals the success panel; every other value gets
		// the failure dialog.
		if( parent.frame.status == 1 )
		{
			JOptionPane.showMessageDialog( parent.frame, "Registration request submitted successfully", "Success", JOptionPane.INFORMATION_MESSAGE );
			parent.frame.successPanel.setVisible( true );
			parent.frame.pack();
		}
		else
		{
			JOptionPane.showMessageDialog( parent.frame, "Registration request failed", "Error", JOptionPane.ERROR_MESSAGE );
		}
		parent.frame.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
		// Restores the controls disabled by RegisterListener, whatever the outcome.
		parent.frame.featureCodeField.setEnabled( true);
		parent.frame.email.setEditable( true );
		parent.frame.email.setEnabled( true );
		// Credential controls are restored only in cloud mode, matching RegisterListener, which
		// disables them only then.
		if( parent.frame.cloudMode )
		{
			parent.frame.username.setEditable( true );
			parent.frame.username.setEnabled( true);
			parent.frame.password.setEnabled( true );
			parent.frame.password.setEditable( true );
			parent.frame.confirmPassword.setEnabled( true );
			parent.frame.confirmPassword.setEditable( true );
			parent.frame.existingAccountOption.setVisible( true );
			parent.frame.newAccountOption.setVisible( true );
			parent.frame.password.setVisible( true );
			parent.frame.passwordLabel.setVisible( true );
		}
		parent.frame.existingAccountOption.setEnabled( true );
		parent.frame.newAccountOption.setEnabled( true );
		parent.frame.registerButton.setVisible( true );
		parent.frame.registerButton.setText( Messages.getMessage("RegFrame.btnRegister.text") );
		parent.frame.registerButton.setEnabled( true );
		parent.frame.cloudButton.setEnabled( true );
		parent.frame.cloudButton.setText(  "Request Feature Code"  );
		parent.frame.cloudButton.setEnabled( true );
		parent.frame.customerName.setEnabled( true );
		parent.frame.city.setEnabled( true );
		parent.frame.stateField.setEnabled( true );
		parent.frame.company.setEnabled( true );
		parent.frame.phone.setEnabled( true );
		parent.frame.email.setEnabled( true );
		parent.frame.address.setEnabled( true );
		parent.frame.address2.setEnabled( true );
		parent.frame.postalCode.setEnabled( true );
		parent.frame.country.setEnabled( true );
		parent.frame.pack();
		// Counted down last, after the modal dialog is closed and the controls are restored, which
		// is what lets a waiting CloudRegisterTask start its cloud step.
		latch.countDown();
	}
}
