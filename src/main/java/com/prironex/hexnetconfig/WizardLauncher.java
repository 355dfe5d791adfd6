/*
 * Standalone start for the wizard, with no buffer and profile 0; construction errors are printed.
 */
package com.prironex.hexnetconfig;

final class WizardLauncher implements Runnable
{
    public final void run()
    {
        ProfileWizardFrame frame = null;
        try
        {
            frame = new ProfileWizardFrame(null, 0);
            frame.setVisible(true);
        }catch (Exception e)
            { e.printStackTrace();}
    }
}
