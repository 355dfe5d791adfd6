package com.prironex.hexnetconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class MainAboutListener implements ActionListener {

    private HexNetConfigMain main;

    MainAboutListener(HexNetConfigMain mainFrame) {
        main = mainFrame;
    }

    @Override
    public final void actionPerformed(ActionEvent pressed) {
        JOptionPane.showMessageDialog(
                main,
                "HexNetConfig V2.014\n" + Messages.getMessage("HexNetConfigMain.copyright") + Messages.getMessage("HexNetConfigMain.author"),
                Messages.getMessage("HexNetConfigMain.about"),
                JOptionPane.INFORMATION_MESSAGE);

    }
}
