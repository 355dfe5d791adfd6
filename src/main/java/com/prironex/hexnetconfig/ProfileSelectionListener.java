/*
 * Keeps the profile frame in step with the list once a selection settles. It maps the row through
 * profileNums to a profile number and makes that number pending. It then shows the profile's
 * details and enables Delete, Up and Down according to the row.
 */
package com.prironex.hexnetconfig;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ProfileSelectionListener implements ListSelectionListener {
	private ProfileSelectFrame frame;

	ProfileSelectionListener(final ProfileSelectFrame f) {
		this.frame = f;
	}

	@Override
	public final void valueChanged(final ListSelectionEvent evt) {
		JList l = (JList) evt.getSource();
		if (!evt.getValueIsAdjusting()) {
			// Events that arrive before profileNums exists, or that leave nothing selected, are
			// ignored.
			if (this.frame.profileNums != null) {
				int listIndex = l.getSelectedIndex();
				if (listIndex != -1) {
					this.frame.listIndex = ((Integer) this.frame.profileNums.get(listIndex)).intValue();
					this.frame.pendingProfile = this.frame.listIndex;
					this.frame.updateProfileDetails(this.frame.pendingProfile);
					// if the first profile is selected, don't allow Delete
					if ((listIndex > 0) && (listIndex < 8)) {
						this.frame.deleteButton.setEnabled(true);
					} else {
						this.frame.deleteButton.setEnabled(false);
					}
					// Up is offered only from row 2 onward, so nothing moves above row 1.
					if (listIndex > 1) {
						this.frame.moveUpButton.setEnabled(true);
					} else {
						this.frame.moveUpButton.setEnabled(false);
					}
					// Down is offered for rows 1 to 6; row 0 and rows 7 and above cannot move
					// down.
					if ((listIndex < 7) && (listIndex != 0)) {
						this.frame.moveDownButton.setEnabled(true);
					} else {
						this.frame.moveDownButton.setEnabled(false);
					}
				}
			}
		}
	}
}
