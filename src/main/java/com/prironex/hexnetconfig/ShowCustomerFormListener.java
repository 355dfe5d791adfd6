/*
 * Reveals and unlocks the customer form on the registration frame. The name, email, phone,
 * address, city and postal code fields are shown and enabled, their labels turn red, the help
 * label is hidden, and the remaining info labels appear. It also sets formEnabled and relabels the
 * register button before resizing and packing the frame.
 */
package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowCustomerFormListener implements ActionListener {

    private RegFrame frame;

    ShowCustomerFormListener(RegFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        frame.customerName.setVisible(true);
        frame.nameLabel.setVisible(true);
        frame.email.setVisible(true);
        frame.emailLabel.setVisible(true);
        frame.phone.setVisible(true);
        frame.phoneLabel.setVisible(true);
        frame.email.setVisible(true);
        frame.emailLabel.setVisible(true);

        frame.customerName.setEnabled(true);
        frame.customerName.setEditable(true);
        frame.nameLabel.setForeground(Color.RED);
        frame.email.setEnabled(true);
        frame.email.setEditable(true);
        frame.emailLabel.setForeground(Color.RED);
        frame.phone.setEnabled(true);
        frame.phone.setEditable(true);
        frame.phoneLabel.setForeground(Color.RED);

        frame.addressLabel.setVisible(true);
        frame.address.setVisible(true);
        frame.address.setEnabled(true);
        frame.address.setEditable(true);
        frame.addressLabel.setForeground(Color.RED);

        frame.cityLabel.setVisible(true);
        frame.cityLabel.setForeground(Color.RED);

        frame.city.setVisible(true);
        frame.city.setEnabled(true);
        frame.city.setEditable(true);

        // postalCode is shown and enabled but gets no setEditable call, so it keeps whatever
        // editable state it already had.
        frame.postalCode.setVisible(true);
        frame.postalCode.setEnabled(true);
        frame.zipLabel.setForeground(Color.RED);
        // The help label is the one component this handler hides.
        frame.helpLabel.setVisible(false);

        frame.email.setEnabled(true);
        frame.email.setEditable(true);
        frame.emailLabel.setForeground(Color.RED);

        frame.registerButton.setText(Messages.getMessage("RegFrame.btnRegister.text"));
        frame.registerButton.setVisible(true);
        frame.formEnabled = true;
        frame.postalCode.setVisible(true);
        frame.zipLabel.setVisible(true);

        frame.stateLabel.setVisible(true);
        frame.countryLabel.setVisible(true);
        frame.codeLabel.setVisible(true);
        frame.feeLabel.setVisible(true);
        frame.commentLabel.setVisible(true);
        frame.productLabel.setVisible(true);

        // Setting a preferred size before pack makes pack size the frame to 514 by 730 instead of
        // to its contents.
        frame.setPreferredSize(new Dimension(514, 730));
        frame.pack();
    }
}
