/*
 * Background scan: stores the controller's Wi-Fi list in frame.networks, where the click handler
 * indexes it by row, renders it, then restores the buttons and hides the progress bar.
 */
package com.prironex.hexnetconfig;

final class RefreshTask implements Runnable
{
    private RefreshAction action;
    RefreshTask(RefreshAction action)
    {
        this.action = action;
    }
    public final void run()
    {
        final HexNetController device = HexNetController.getInstance();
        action.frame.networks = device.readWifiList(action.frame.configBytes);
        action.frame.showNetworks(action.frame.networks);
        action.frame.refreshButton.setText(Messages.getMessage("HexNetConfigMain.refresh3"));
        action.frame.refreshButton.setEnabled(true);
        action.frame.progressBar.setVisible(false);
        action.frame.cancelButton.setEnabled(true);
    }
}
