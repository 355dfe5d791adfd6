/*
 * Draws each Wi-Fi list row with one reused JLabel that shows the value's toString text in the
 * list font; the selected row gets a pale blue fill and a 2-pixel blue border.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class WifiListCellRenderer extends JLabel implements ListCellRenderer {
	public WifiListCellRenderer(ProfileWizardFrame frame) {
		// JLabel is not opaque by default, so without this the background colours set per cell
		// would not be painted.
		setOpaque(true);
	}

	@Override
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		setText(value.toString());
		setFont(list.getFont());

		if (isSelected) {
			setBackground(new Color(240, 240, 255));
			setBorder(BorderFactory.createLineBorder(Color.blue, 2));
		} else {
			setBackground(Color.white);
			setBorder(BorderFactory.createEmptyBorder());
		}

		// The same label is returned for every cell, which is why both branches set the background
		// and the border: neither may carry over from the previous row.
		return this;
	}
}
