/* Stand-in for the hid4java library (old API shape): an attach or detach event on the simulated bus. */
package org.hid4java.event;

import org.hid4java.HidDeviceInfo;

public class HidServicesEvent {
	private final HidDeviceInfo info;

	public HidServicesEvent(HidDeviceInfo info) {
		this.info = info;
	}

	public HidDeviceInfo getHidDeviceInfo() {
		return info;
	}

	@Override
	public String toString() {
		return info.toString();
	}
}
