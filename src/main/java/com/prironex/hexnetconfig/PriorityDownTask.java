package com.prironex.hexnetconfig;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.DefaultListModel;

/**
 * Background job that lowers the selected profile's priority and rebuilds the frame's list.
 */
final class PriorityDownTask implements Runnable {
	
	private PriorityDownListener owner;
	
	PriorityDownTask (PriorityDownListener owner) {
		this.owner = owner;
		}

	@Override
	public final void run() {
		// The move buttons stay disabled after the reload, because nothing here turns them back
		// on.
		EventQueue.invokeLater(() -> {
			// Queued rather than called directly, since Swing widgets are changed only on the
			// event thread.
			owner.frame.moveUpButton.setEnabled(false);
			owner.frame.moveDownButton.setEnabled(false);
		});
		// The step -1 lowers the priority; PriorityUpTask passes +1 with the same other arguments.
		HexNetController device = HexNetController.getInstance();
		// Blocking device I/O, which is why this runs off the event thread; the Swing updates
		// below are handed to the event thread.
		device.changePriority(owner.frame.configBytes, owner.frame.listIndex, -1);	//lower the selected profile's priority
		owner.frame.buildProfileList();										//build labels from config list		
		
		//load profile labels into model and return it to list object
		DefaultListModel<String> model = new DefaultListModel<String>();				//profile label list model
		// The model is filled here, off the event thread, and reaches the list only through
		// invokeLater below.
		for (int idx = 0; idx < owner.frame.profileLabels.size(); idx++)
			model.addElement((String) owner.frame.profileLabels.get(idx));
		EventQueue.invokeLater(() -> {
			owner.frame.list.setModel(model);							//load model into list object
			owner.frame.list.setForeground(Color.black);		//profile list text back to black
			// Reselects the index that was current before the refresh.
			owner.frame.selectProfile(owner.frame.listIndex);	//select profile at the list index
		});

		}
		
	}
