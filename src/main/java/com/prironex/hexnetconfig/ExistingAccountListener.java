/*
 * Keeps the two account options mutually exclusive: choosing existing clears new and hides the
 * confirm-password field, and clicking existing while selected re-selects it so one stays chosen.
 */
package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExistingAccountListener implements ActionListener 
{
    private RegFrame frame;
	ExistingAccountListener( RegFrame parent )
	{
		frame = parent;
	}
    @Override
    public final void actionPerformed( ActionEvent evt ) 
    {
    	if( frame.existingAccountOption.isSelected() )
    	{
    		frame.newAccountOption.setSelected( false );
    		frame.confirmLabel.setVisible( false );
    		frame.confirmPassword.setVisible( false );
    	}
    	else
    	{
    		frame.existingAccountOption.setSelected( true );
    
    	}
    }
}
