/*
 * Window operations that other frames call to show, move or mark busy.
 */
package com.prironex.hexnetconfig;

import java.awt.Point;

public interface ConfigWindow {
	
	public void setVisible(boolean visible);
	
	public void setBusy(boolean busy);
	
	public void setLocation(Point location);
}
