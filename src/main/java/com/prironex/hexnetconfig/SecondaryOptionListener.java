package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selecting secondary clears primary and shows the confirm and email fields; CloudRegisterTask
 * then checks that both passwords match.
 */
final class SecondaryOptionListener implements ActionListener 
{
    private RegFrame frame;
	SecondaryOptionListener( RegFrame parent )
	{
		frame = parent;
	}
    @Override
    public final void actionPerformed( ActionEvent evt )
    {
    	if( frame.secondaryOption.isSelected() )
    	{
    		frame.primaryOption.setSelected( false );
    		frame.confirmLabel.setVisible( true );
    		frame.confirmPassword.setVisible( true );
    		frame.email.setVisible( true );
    		frame.email.setEnabled( true );
	    	frame.emailLabel.setVisible( true );
    	}
    	else
    	{
    		// Re-selects the option so that one of the two always stays selected.
    		frame.secondaryOption.setSelected( true );
    	}
    }
}
