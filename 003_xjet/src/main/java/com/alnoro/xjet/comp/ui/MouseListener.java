package com.alnoro.xjet.comp.ui;

import javax.vecmath.Point2f;

/**
 * position is the pointer location and relative accompanies it. Only the press, release, drag and
 * wheel handlers can absorb an event.
 */
public interface MouseListener {

	public enum MouseButton {
		LEFT, RIGHT
	}

	public enum MouseWheel {
		VERTICAL, HORIZONTAL
	}

	//Return true if the event has been absorbed and not to be processed further, false otherwise
	public boolean mousePressed(Point2f position, Point2f relative, MouseButton button);

	//Return true if the event has been absorbed and not to be processed further, false otherwise
	public boolean mouseReleased(Point2f position, Point2f relative, MouseButton button);

	//Return true if the event has been absorbed and not to be processed further, false otherwise
	public boolean mouseDragged(Point2f position, Point2f relative, MouseButton button);

	//Return true if the event has been absorbed and not to be processed further, false otherwise
	public boolean mouseWheel(Point2f position, Point2f relative, MouseWheel wheel, int amount);

	/**
	 * Move, enter and leave return nothing, so they cannot stop further processing.
	 */
	public void mouseMoved(Point2f position, Point2f relative);

	public void mouseEntered(Point2f position, Point2f relative);

	public void mouseLeft(Point2f position, Point2f relative);

}
