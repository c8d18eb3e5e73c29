package com.alnoro.xjet.comp.ui;

/**
 * Return true when the key was consumed. aChar is the typed character and virtualKey is the virtual
 * key code.
 */
public interface KeyListener {
	public boolean keyPressed(char aChar, int modifierFlags, char virtualKey);

	public boolean keyReleased(char aChar, int modifierFlags, char virtualKey);
}
