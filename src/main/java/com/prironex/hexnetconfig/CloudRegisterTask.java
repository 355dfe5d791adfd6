/*
 * Performs cloud account registration in the background. When the customer form is enabled, it
 * first waits for the customer-data step to release the shared latch and then reconnects to the
 * server. Only in cloud mode does it validate the credential fields, send them with
 * writeCloudProfile and, on success, lock the form and hand off to CloudResultTask. Every
 * validation failure shows an error dialog and returns without sending anything. Outside cloud
 * mode the task ends after the optional wait and connect.
 */
package com.prironex.hexnetconfig;

import java.awt.Cursor;
import java.awt.HeadlessException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

final class CloudRegisterTask implements Runnable
{
	private final CountDownLatch latch;
	final RegisterListener parent;
	
	
	CloudRegisterTask( RegisterListener registerListener, CountDownLatch latch )
	{
		this.parent = registerListener;
		this.latch = latch;
	}
	public final void run()
	{
		final HexNetController controller = HexNetController.getInstance();
		int result = 0;
		
		Core channel = Core.get_instance( "reg-server.example", 12000 );
		if( parent.frame.formEnabled )
		{
			try {
				// RegistrationResultTask counts this latch down at the end of its run, so the
				// cloud step starts only after the customer-data result dialog has been dismissed
				// and the controls restored.
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A nonzero connect result ends the task before any cloud data is sent; when the form
			// is disabled no connect is attempted here.
			if( (result = channel.connect_as_hexnet( 0 )) != 0 )
			{
				// XXX -- Connect to server failed
				JOptionPane.showMessageDialog(parent.frame, "Internet access required to be able to display and change registration info.", "Unable to connect to server", JOptionPane.ERROR_MESSAGE );
				return;
			}
		}
	
		if( parent.frame.cloudMode)
		{
			String name = parent.frame.username.getText();
			try {
				// Limits are in UTF-8 bytes, not characters: a 23-character name of two-byte
				// letters is 46 bytes and is rejected.
				if( name.getBytes( "UTF-8" ).length >= 45 )
				{
					JOptionPane.showMessageDialog( parent.frame, "Username must be <45 characters", "Error Username too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String email = parent.frame.email.getText();
			try {
				if( email.getBytes( "UTF-8" ).length >= 45 )
				{
					JOptionPane.showMessageDialog( parent.frame, "Email must be <45 characters", "Error Email too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			parent.frame.existingAccountOption.isSelected();
			char[] pass1 = parent.frame.password.getPassword();
			// The password limit counts chars, not encoded bytes.
			if(  pass1.length >= 45)
			{
				JOptionPane.showMessageDialog( parent.frame, "Password must be <45 characters", "Error Password too Long", JOptionPane.ERROR_MESSAGE );
				return;
			}
			if( parent.frame.newAccountOption.isSelected() )
			{
				char[] pass2 = parent.frame.confirmPassword.getPassword(); 
				boolean mismatch = false;
				// Compares char by char; a length difference counts as a mismatch at once, e.g.
				// "abc" against "abcd".
				if( pass1.length == pass2.length )
				{
					for( int i = 0; i < pass1.length; i++ )
					{
						if( pass1[i] != pass2[i] )
						{
							mismatch = true;
							break;
						}
					}
				}
				else
				{
					mismatch = true;
				}
				if( mismatch )
				{
					JOptionPane.showMessageDialog( parent.frame, "Passwords do not match", "Error Password", JOptionPane.ERROR_MESSAGE );
					return;
				}
			}
			// Emptiness is checked after the length checks, so an over-long field reports its
			// length error first.
			if( name.length() == 0 || pass1.length == 0 ||  email.length() == 0 )
			{
				JOptionPane.showMessageDialog( parent.frame, "Please fill in the required info.", "Required field missing", JOptionPane.ERROR_MESSAGE );
				return;
			}
			
			try {
				int featureCode = 0;
				try {
					// Parsed as hex and narrowed to int, so "FFFFFFFF" becomes -1; empty or
					// invalid text leaves 0 because the exception is swallowed.
					featureCode = (int) Long.parseLong(parent.frame.featureCodeField.getText(), 16);
				} catch (Exception e2) {}
				int level = 1;
				// Level 1 is sent for a new account, 2 when the existing-account option is
				// selected.
				if( parent.frame.existingAccountOption.isSelected() )
				{
					level = 2;
				}
				// If writeCloudProfile throws, result is set to -1 and the failure dialog below is shown.
				result = controller.writeCloudProfile( RegFrame.frameBytes, name, email, pass1, featureCode, (byte) level );
				System.out.println("send info");
			}
			catch (final Exception exception)
			{
				exception.printStackTrace();
				result = -1;
			}
			if (result == 0)
			{
				// Locks the inputs and both buttons while CloudResultTask waits for the server
				// reply; CloudResultTask re-enables them.
				parent.frame.featureCodeField.setEnabled( false );
				parent.frame.password.setEnabled( false );
				parent.frame.confirmPassword.setEnabled( false );
				parent.frame.username.setEnabled( false );
				parent.frame.email.setEnabled( false );
				parent.frame.existingAccountOption.setEnabled( false );
				parent.frame.newAccountOption.setEnabled( false );
				parent.frame.registerButton.setText( "Please wait..." );
				parent.frame.registerButton.setEnabled( false );
				parent.frame.cloudButton.setText( "Please wait..." );
				parent.frame.cloudButton.setEnabled( false);
				parent.frame.cloudButton.setEnabled( false );
				parent.frame.customerName.setEnabled( false );
				parent.frame.city.setEnabled( false );
				parent.frame.stateField.setEnabled( false );
				parent.frame.company.setEnabled( false );
				parent.frame.phone.setEnabled( false );
				parent.frame.email.setEnabled( false );
				parent.frame.address.setEnabled( false );
				parent.frame.address2.setEnabled( false );
				parent.frame.postalCode.setEnabled( false );
				parent.frame.country.setEnabled( false );
				parent.frame.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
				Thread serverDataThread = new Thread( new CloudResultTask( this ) );
				serverDataThread.start();
			}
			else
			{
				JOptionPane.showMessageDialog( parent.frame, "Cloud registration failed", "Error", JOptionPane.ERROR_MESSAGE );
			}
		}
	}
}
