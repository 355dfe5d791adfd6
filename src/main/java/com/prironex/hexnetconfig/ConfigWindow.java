/*
 * Window calls a child frame makes on the window that opened it.
 */
package com.prironex.hexnetconfig;

import java.awt.Point;

public interface ConfigWindow 
{
	public void setBusy(boolean busy);

	public void setVisible(boolean visible);
	
	public void setLocation(Point point);
}
