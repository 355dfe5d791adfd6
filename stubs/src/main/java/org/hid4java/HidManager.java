/* Stand-in for the hid4java library (old API shape): hands out the one simulated HID bus. */
package org.hid4java;

public class HidManager {
	private static HidServices services;

	public static synchronized HidServices getHidServices() throws HidException {
		if (services == null)
			services = new HidServices();
		return services;
	}
}
