/* Stand-in for the hid4java library (old API shape): receives attach and detach events of the simulated bus. */
package org.hid4java;

import org.hid4java.event.HidServicesEvent;

public interface HidServicesListener {
	void hidDeviceAttached(HidServicesEvent event);

	void hidDeviceDetached(HidServicesEvent event);

	void hidFailure(HidServicesEvent event);
}
