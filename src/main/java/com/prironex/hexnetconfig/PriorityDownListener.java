package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;

/**
 * Priority down button listener: greys the profile list and lowers the selected profile's priority on a worker thread.
 */
final class PriorityDownListener implements ActionListener {

	ProfileSelectFrame frame;
	
	PriorityDownListener (ProfileSelectFrame frame) {
		this.frame = frame;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		// This model is built but never installed; the list keeps its old contents until the task
		// replaces them.
		DefaultListModel<String> model = new DefaultListModel<String>();	//profile label list model		
		model.addElement("");
		// Grey marks the list as out of date while the task runs; the task restores black when it
		// installs the rebuilt model.
		frame.list.setForeground(Color.gray);		
		//change the priority in a background thread
		new Thread(new PriorityDownTask(this)).start();
		}
	}
