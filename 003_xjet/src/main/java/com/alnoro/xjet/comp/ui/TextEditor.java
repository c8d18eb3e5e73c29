/*
 * Editable text contract: cursor position, editing flag, mapping a mouse point to a text position,
 * and hooks for text and cursor updates.
 */
package com.alnoro.xjet.comp.ui;

import javax.vecmath.Point2f;

public interface TextEditor extends TextComponent {

	public void setCursorPos(int cursorPos);

	public int getCursorPos();

	public boolean isEditing();

	public void setEditing(boolean editable);

	public int mouseToTextPos(Point2f content);

	public void updateText(String str);

	public void cursorPosUpdated();
}
