package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JOptionPane;

/**
 * Chooses a free wifi profile slot and opens the profile wizard for that slot.
 */
final class ScanListener implements ActionListener {
	private WifiSelectFrame frame;

	ScanListener(WifiSelectFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Launch profile wizard
		int selectedProfile;
		String configName;
		ArrayList<HexNetInfo> entryList;
		WifiSelectFrame wsFrame = frame;

		HexNetController controller = HexNetController.getInstance();
		entryList = new ArrayList<HexNetInfo>();
		// Profiles 1 through 8 are read, and profile 1 is kept at the head and never sorted.
		for (int ndx = 1; ndx <= 8; ndx++) {
			HexNetInfo info = controller.readWifiProfile(wsFrame.data, ndx);
			entryList.add(info);
		}
		HexNetInfo defaultAp = entryList.remove(0);
		// Profiles 2 to 8 are sorted by descending priority, so the one with the lowest priority comes
		// last.
		Collections.sort(entryList, new WifiEntryOrderComparator(wsFrame));
		Collections.reverse(entryList);
		entryList.add(0, defaultAp);

		// Take the last profile of the sorted list
		HexNetInfo nullConfig = entryList.get(entryList.size() - 1);
		selectedProfile = nullConfig.profileNumber & 0xFF;
		configName = nullConfig.ssid;
		// If the last slot is already in use, the user must agree to overwrite it; choosing No
		// or closing the dialog sets -1.
		if (configName.equals(Messages.getMessage("HexNetConfigMain.notconfigured")) == false) {
			selectedProfile = JOptionPane.showConfirmDialog(wsFrame,
					Messages.getMessage("HexNetConfigMain.addwarn") + configName
							+ Messages.getMessage("HexNetConfigMain.addwarn2"),
					Messages.getMessage("HexNetConfigMain.warning"), JOptionPane.YES_NO_OPTION);
			if (selectedProfile != JOptionPane.YES_OPTION) {
				selectedProfile = -1;
			} else {
				selectedProfile = nullConfig.profileNumber & 0xFF;
			}
		}

		// Only slots above 1 open the wizard, so profile 1 is never edited here.
		if (selectedProfile > 1) {
			frame.mode = selectedProfile;
			ProfileWizardFrame wizard = new ProfileWizardFrame(wsFrame.data, selectedProfile);
			wizard.parent = wsFrame;
			wizard.setLocation(wsFrame.getLocation());
			wizard.setSize(wsFrame.getWidth(), wsFrame.getHeight());
			wizard.setVisible(true);
			wsFrame.setVisible(false);
		}
	}
}
