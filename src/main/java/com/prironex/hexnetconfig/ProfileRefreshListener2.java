package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;

/**
 * Refresh button listener: greys the profile list and reloads it on a worker thread.
 */
final class ProfileRefreshListener2 implements ActionListener {

	ProfileSelectFrame frame;
	
	ProfileRefreshListener2 (ProfileSelectFrame frame) {
		this.frame = frame;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		// This model is built but never installed; the list keeps its old contents until the task
		// replaces them.
		DefaultListModel<String> model = new DefaultListModel<String>();	//profile label list model		
		model.addElement("");
		frame.list.setForeground(Color.gray);		
		//reload the profiles in a background thread
		new Thread(new ProfileRefreshTask(this)).start();
		}
	}
