/*
 * Makes the new-account option exclusive: selecting it clears the existing-account option, shows
 * the confirm-password field and the email field and label, and enables email; clicking it while
 * selected re-selects it, so it cannot be cleared.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NewAccountListener implements ActionListener 
{
    private RegFrame frame;
	NewAccountListener( RegFrame parent )
	{
		frame = parent;
	}
    @Override
    public final void actionPerformed( ActionEvent evt )
    {
    	if( frame.newAccountOption.isSelected() )
    	{
    		frame.existingAccountOption.setSelected( false );
    		frame.confirmLabel.setVisible( true );
    		frame.confirmPassword.setVisible( true );
    		frame.email.setVisible( true );
    		frame.email.setEnabled( true );
	    	frame.emailLabel.setVisible( true );
    	}
    	else
    	{
    		frame.newAccountOption.setSelected( true );
    	}
    }
}
