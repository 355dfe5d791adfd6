package com.prironex.hexnetconfig;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The registration window. It holds what the interface reports during a registration passthrough.
 */
public class RegFrame extends JFrame
{
	/** the open registration window, or null */
	static RegFrame instance;

	/** registration state reported by the interface (1 = done, 2 = not done, 99 = error) */
	int state;

	/** registration status reported by the interface */
	int status;

	/** first and second value reported by the interface, and the labels that show them */
	String firstValue;
	JLabel firstLabel;
	String secondValue;
	JLabel secondLabel;
}
