/*
 * Makes the wizard's list follow the pointer: each move selects the nearest row, so hovering below
 * the last row selects the last row.
 */
package com.prironex.hexnetconfig;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class WizardMouseMotionHandler extends MouseMotionAdapter
{
    private ProfileWizardFrame frame;
    WizardMouseMotionHandler(ProfileWizardFrame frame)
    {
        this.frame = frame;
    }
    public final void mouseMoved(MouseEvent e)
    {
        final Point p = new Point(e.getX(), e.getY());
        int index = frame.list.locationToIndex(p);
        frame.list.setSelectedIndex(index);
    }
}
