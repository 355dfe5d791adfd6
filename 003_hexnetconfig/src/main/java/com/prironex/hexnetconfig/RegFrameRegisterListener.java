package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RegFrameRegisterListener implements ActionListener {

    private RegFrame frame;

    RegFrameRegisterListener(RegFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        frame.licenseField.setVisible(true);
        frame.licenseLabel.setVisible(true);
        frame.keyField.setVisible(true);
        frame.keyLabel.setVisible(true);
        frame.confirmField.setVisible(true);
        frame.confirmLabel.setVisible(true);
        frame.passwordField.setVisible(true);
        frame.statusLabel.setVisible(true);

        frame.licenseField.setEnabled(true);
        frame.licenseField.setEditable(true);
        frame.licenseLabel.setForeground(Color.RED);
        frame.keyField.setEnabled(true);
        frame.keyField.setEditable(true);
        frame.keyLabel.setForeground(Color.RED);
        frame.confirmField.setEnabled(true);
        frame.confirmField.setEditable(true);
        frame.confirmLabel.setForeground(Color.RED);

        frame.extraLabel.setVisible(true);
        frame.extraField.setVisible(true);
        frame.extraField.setEnabled(true);
        frame.extraField.setEditable(true);
        frame.extraLabel.setForeground(Color.RED);

        frame.extraNote.setVisible(true);
        frame.extraNote.setForeground(Color.RED);

        frame.notesField.setVisible(true);
        frame.notesField.setEnabled(true);
        frame.notesField.setEditable(true);

        frame.hintButton.setVisible(true);
        frame.hintButton.setEnabled(true);
        frame.hintLabel.setForeground(Color.RED);
        frame.helpLabel.setVisible(false);

        frame.passwordField.setEnabled(true);
        // Everything from here on is in force only after the register button has been pressed.
        frame.passwordField.setEditable(true);
        frame.statusLabel.setForeground(Color.RED);

        frame.registerButton.setText(Messages.getMessage("RegFrame.btnRegister.text"));
        frame.registerButton.setVisible(true);
        frame.registered = true;
        frame.hintButton.setVisible(true);
        frame.hintLabel.setVisible(true);

        frame.zipLabel.setVisible(true);
        frame.countryLabel.setVisible(true);
        frame.streetLabel.setVisible(true);
        frame.cityLabel.setVisible(true);
        frame.companyLabel.setVisible(true);
        frame.nameLabel.setVisible(true);

        // The frame is enlarged so the newly shown registration rows fit.
        frame.setPreferredSize(new Dimension(514, 730));
        frame.pack();
    }
}
