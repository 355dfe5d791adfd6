/*
 * Handles the register button by connecting to the registration server. When the customer form is
 * enabled, it validates every form field, sends the customer and city data through the controller,
 * locks the form and starts RegistrationResultTask. If nothing failed, it then starts
 * CloudRegisterTask with the same latch; RegistrationResultTask counts that latch down when done,
 * so the cloud step follows the customer step. Any connect or validation failure shows an error
 * dialog and returns before either task starts.
 */
package com.prironex.hexnetconfig;

import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

final class RegisterListener implements ActionListener 
{
    RegFrame frame;
	RegisterListener( RegFrame parent )
	{
		frame = parent;
	}
	@Override
	public final void actionPerformed( ActionEvent e ) 
	{
		final HexNetController controller = HexNetController.getInstance();
		int result;
		
		Core channel = Core.get_instance( "reg-server.example", 12000 );
		// A nonzero connect result ends the handler before any thread is started.
		if( (result = channel.connect_as_hexnet( 0 )) != 0 )
		{
			// XXX -- Connect to server failed
			JOptionPane.showMessageDialog(frame, "Internet access required to be able to display and change registration info.", "Unable to connect to server", JOptionPane.ERROR_MESSAGE );
			return;
		}
		// Shared by RegistrationResultTask, which counts it down, and CloudRegisterTask, which
		// awaits it only when formEnabled; that is the only case in which RegistrationResultTask
		// is started.
		final CountDownLatch latch = new CountDownLatch( 1 ); // Counts down when the registration request has completed
		if( frame.formEnabled )
		{
			String name = frame.customerName.getText();
			// Prints the name and then its UTF-8 bytes as two-digit hex with no separator or
			// trailing newline; validation does not depend on it.
			System.out.println( "name:" + name );
			try 
			{
				byte[] nameBytes = name.getBytes( "UTF-8" );
				for( int i = 0; i < nameBytes.length; i++ )
				{
					System.out.print( String.format( "%02X", nameBytes[i] ) );
				}
			} catch ( UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			
			try {
				// Length limits count UTF-8 bytes, so a name can fail under 30 characters: 15
				// two-byte letters make 30 bytes and are rejected.
				if( name.getBytes( "UTF-8" ).length >= 30 )
				{
					JOptionPane.showMessageDialog( frame, "Customer name must be <30 characters", "Error Name too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String email = frame.email.getText();
			try {
				if( email.getBytes( "UTF-8" ).length >= 45 )
				{
					JOptionPane.showMessageDialog( frame, "Email must be <45 characters", "Error Email too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String city = frame.city.getText();
			try {
				if( city.getBytes( "UTF-8" ).length >= 30 )
				{
					JOptionPane.showMessageDialog( frame, "City name must be <30 characters", "Error Name too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String state = frame.stateField.getText();
			try {
				// State allows at most 2 bytes: "CA" passes, "CAL" fails; an empty state is
				// checked later together with the postal code.
				if( state.getBytes( "UTF-8" ).length > 2 )
				{
					JOptionPane.showMessageDialog( frame, "State abbreviation must be <3 characters", "Error Name too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String addr = frame.address.getText();
			try {
				if( addr.getBytes( "UTF-8" ).length >= 30 )
				{
					JOptionPane.showMessageDialog( frame, "Address must be <30 characters", "Error too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String postal = frame.postalCode.getText();
			try {
				if( postal.getBytes( "UTF-8" ).length >= 30 )
				{
					JOptionPane.showMessageDialog( frame, "Postal code must be <30 characters", "Error too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			int cIndex = frame.country.getSelectedIndex();
			// countryCodes is indexed by the combo box selection, so the two must stay in the same
			// order.
			String country = frame.countryCodes[cIndex];
			
			// Index 0 and codes of 3 or more characters are rejected here, and codes shorter than
			// 2 are rejected below, so only two-character codes pass.
			if( country.length() >= 3 || cIndex == 0 )
			{
				JOptionPane.showMessageDialog( frame, "Country must be selected", "Error too Long", JOptionPane.ERROR_MESSAGE );
				return;
			}
			String company = frame.company.getText();
			try {
				if( company.getBytes( "UTF-8" ).length >= 30 )
				{
					JOptionPane.showMessageDialog( frame, "Company must be <30 characters", "Error too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String phone = frame.phone.getText();
			try {
				if( phone.getBytes( "UTF-8" ).length >= 30 )
				{
					JOptionPane.showMessageDialog( frame, "Phone number must be <30 characters", "Error too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			String addr2 = frame.address2.getText();
			try {
				if( addr2.getBytes( "UTF-8" ).length >= 30 )
				{
					JOptionPane.showMessageDialog( frame, "Address2 must be <30 characters", "Error too Long", JOptionPane.ERROR_MESSAGE );
					return;
				}
			} catch ( HeadlessException | UnsupportedEncodingException e1 ) 
			{
				e1.printStackTrace();
			}
			// Required fields are checked only after all length checks; phone, company and the
			// second address line may be empty.
			if( country.length() < 2 || addr.length() == 0 || city.length() == 0 || email.length() == 0 || name.length() == 0 )
			{
				JOptionPane.showMessageDialog( frame, "Please fill in the required info.", "Required field missing", JOptionPane.ERROR_MESSAGE );
				return;
			}
			// State and postal code are alternatives: the request is refused only when both are
			// empty.
			if( state.length() == 0 && postal.length() == 0 )
			{
				JOptionPane.showMessageDialog( frame, "Please fill in the required info.", "Required field missing", JOptionPane.ERROR_MESSAGE );
				return;
			}
			// In cloud mode the credential fields must also be filled, though their length limits
			// are checked later by CloudRegisterTask.
			if( frame.cloudMode )
			{
				char[] pw = frame.password.getPassword();
				if( frame.username.getText().length() == 0 || pw.length == 0 ||  email.length() == 0 )
				{
					JOptionPane.showMessageDialog( frame, "Please fill in the required info.", "Required field missing", JOptionPane.ERROR_MESSAGE );
					return;
				}
			}
			try {
				int featureCode = 0;
				try {
					// Hex text is narrowed to int, e.g. "1A" gives 26 and "FFFFFFFF" gives -1;
					// empty or invalid text leaves 0.
					featureCode = (int) Long.parseLong(frame.featureCodeField.getText(), 16);
				} catch (Exception e2) {}
				result = controller.writeCustomerData( RegFrame.frameBytes, name, email, phone, addr2, featureCode );
				controller.writeCityInfo( RegFrame.frameBytes, city, state, addr, postal, country, company, featureCode );
				// The value from writeCustomerData is replaced with 0, so only an exception from
				// either write marks the request as failed.
				result = 0;
				System.out.println("send info");
			}
			catch (final Exception exception)
			{
				exception.printStackTrace();
				result = -1;
			}
			if (result != 0)
			{
				JOptionPane.showMessageDialog( frame, "Registration request failed", "Error", JOptionPane.ERROR_MESSAGE );
				return;
			}
			// Locks the form while the result is pending; RegistrationResultTask restores these
			// controls once the status is known.
			frame.featureCodeField.setEnabled( false );
			if( frame.cloudMode )
			{
				frame.password.setEnabled( false );
				frame.confirmPassword.setEnabled( false );
				frame.username.setEnabled( false );
			}
			frame.email.setEnabled( false );
			frame.existingAccountOption.setEnabled( false );
			frame.newAccountOption.setEnabled( false );
			frame.registerButton.setText( "Please wait..." );
			frame.registerButton.setEnabled( false );
			frame.cloudButton.setEnabled( false);
			frame.cloudButton.setText( "Please wait..." );
			frame.cloudButton.setEnabled( false );
			frame.customerName.setEnabled( false );
			frame.city.setEnabled( false );
			frame.stateField.setEnabled( false );
			frame.company.setEnabled( false );
			frame.phone.setEnabled( false );
			frame.email.setEnabled( false );
			frame.address.setEnabled( false );
			frame.address2.setEnabled( false );
			frame.postalCode.setEnabled( false );
			frame.country.setEnabled( false );
			frame.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			// Runs on its own thread, so this handler returns while the status is fetched and the
			// result dialog is shown.
			Thread serverDataThread = new Thread( new RegistrationResultTask( this, latch ) );
			serverDataThread.start();
		}
		// Also reached when the form is disabled, in which case CloudRegisterTask neither waits on
		// the latch nor reconnects.
		Thread serverDataThread = new Thread( new CloudRegisterTask( this, latch ) );
		serverDataThread.start();
	}
}
