package com.prironex.hexnetconfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/** Test helper: finds the program's windows and reads what they show. */
final class Gui {
	/**
	 * invokeAndWait throws when called from the event thread itself, so tests call this from their
	 * own thread.
	 */
	static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Clicks without waiting, for buttons that open a modal dialog. */
	static void click(AbstractButton button) {
		EventQueue.invokeLater(button::doClick);
	}

	/** Clicks a main window button once the window is idle: after a return it is busy for a few seconds;
	 * checked on the event thread, which also runs the return itself. */
	static void clickWhenIdle(HexNetConfigMain main, AbstractButton button) throws Exception {
		// The one-element array lets the lambda set the flag, since captured locals must be
		// effectively final.
		boolean[] clicked = { false };
		// At most 200 tries 100 ms apart, about 20 s; if the window never becomes idle this
		// returns without clicking or failing.
		for (int i = 0; i < 200 && !clicked[0]; i++) {
			onEdt(() -> {
				if (main.isShowing() && !main.busy && !main.waiting && button.isEnabled()) {
					button.doClick();
					clicked[0] = true;
				}
			});
			Thread.sleep(100);
		}
	}

	/** Waits up to the given seconds for the condition. */
	static void until(int seconds, BooleanSupplier condition) throws Exception {
		// seconds × 10 polls of 100 ms; the final check decides, so a condition met at the last
		// moment still passes.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			throw new AssertionError("still not so after " + seconds + " s");
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : components(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits up to 20 s for a showing window of this class. */
	static <T extends Window> T window(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Waits for a dialog, returns its message and presses its button with this text. */
	static String answerDialog(String button) throws Exception {
		JDialog dialog = window(JDialog.class);
		// The first JOptionPane found in the dialog supplies the message.
		String text = String.valueOf(components(dialog, JOptionPane.class).get(0).getMessage());
		AbstractButton b = button(dialog, button);
		onEdt(b::doClick);
		return text;
	}

	/** Waits for an input dialog, types the text and presses OK. */
	static void answerInput(String text) throws Exception {
		JDialog dialog = window(JDialog.class);
		// The first text field in the dialog is taken as the input field.
		JTextField field = components(dialog, JTextField.class).get(0);
		onEdt(() -> field.setText(text));
		onEdt(button(dialog, "OK")::doClick);
	}

	/** Sends a mouse event to the middle of a list row, without waiting. */
	static void mouseOnRow(JList<?> list, int id, int row) {
		EventQueue.invokeLater(() -> {
			// getCellBounds returns null for a row out of range, which makes this throw on the
			// event thread.
			Rectangle cell = list.getCellBounds(row, row);
			// The point is 5 px in from the cell's left edge at mid-height, with click count 1 and
			// no popup trigger.
			list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), 0, cell.x + 5, cell.y + cell.height / 2, 1, false));
		});
	}

	static List<String> texts(Container c) {
		List<String> texts = new ArrayList<String>();
		// Only text components, labels and buttons contribute text; other components are skipped.
		for (Component child : components(c, Component.class))
			if (child instanceof JTextComponent)
				texts.add(((JTextComponent) child).getText());
			else if (child instanceof JLabel)
				texts.add(((JLabel) child).getText());
			else if (child instanceof AbstractButton)
				texts.add(((AbstractButton) child).getText());
		return texts;
	}

	static <T> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first: a match comes before its own children, and every container is searched.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(components((Container) child, type));
		}
		return found;
	}
}
