/*
 * Switches the registration frame into cloud mode. It shows and enables the username, email,
 * password and confirm fields with red labels, hides the cloud button and sets cloudMode.
 * RegisterListener and CloudRegisterTask read cloudMode to decide whether to check and send
 * credentials.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowCloudFormListener implements ActionListener 
{
    private RegFrame frame;
	ShowCloudFormListener( RegFrame parent )
	{
		frame = parent;
	}
    @Override
    public final void actionPerformed( ActionEvent evt ) 
    {
    	frame.email.setVisible( true );
    	frame.emailLabel.setVisible( true );
    	frame.username.setVisible( true);
    	frame.usernameLabel.setVisible( true );		
		frame.username.setEditable( true );
		frame.username.setEnabled( true);
		frame.usernameLabel.setForeground( Color.RED );
		frame.email.setEditable( true );
		frame.email.setEnabled( true );
		frame.emailLabel.setForeground( Color.RED );
		frame.password.setEnabled( true );
		frame.password.setEditable( true );
		frame.passwordLabel.setForeground( Color.RED );
		frame.confirmPassword.setEnabled( true );
		frame.confirmPassword.setEditable( true );
		frame.confirmLabel.setForeground( Color.RED );
		frame.existingAccountOption.setVisible( true );
		frame.newAccountOption.setVisible( true );
		frame.password.setVisible( true );
		frame.passwordLabel.setVisible( true );
		
		frame.registerButton.setVisible( true );
		frame.cloudButton.setVisible( false );
		frame.cloudMode = true;
		// With the customer form in use the window is sized to 514 by 730; otherwise the register
		// button is relabelled for cloud-only registration and the window is 514 by 570.
		if( frame.formEnabled )
		{
			frame.cloudButton.setVisible( false );
			frame.setPreferredSize(new Dimension(514, 730));
		}
		else
		{
		
			frame.registerButton.setText( "Register Cloud Account" );
			frame.setPreferredSize(new Dimension(514, 570));
		}
		frame.pack();
    }
}
