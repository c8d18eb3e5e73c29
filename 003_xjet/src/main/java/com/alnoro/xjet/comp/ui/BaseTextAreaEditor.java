package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.subsys.ui.AbstractUI;

import javax.vecmath.Point2f;

public class BaseTextAreaEditor extends BaseTextArea implements TextEditor
{
	/**
	 * Cursor, selection and editing state are held by the shared support object.
	 */
	private final TextEditorSupport support;

	public BaseTextAreaEditor(String id, UIComponent parent, AbstractUI ui)
	{
		super(id, parent, ui);
		support = new TextEditorSupport(this);
	}

	@Override
	public void setCursorPos(int value)
	{
		support.setCursorPos(value);
	}

	@Override
	public int getCursorPos()
	{
		return support.getCursorPos();
	}

	@Override
	public boolean isEditing()
	{
		return support.isEditing();
	}

	@Override
	public void setEditing(boolean value)
	{
		support.setEditing(value);
	}

	@Override
	public void updateText(String text)
	{
		// Goes through BaseTextArea.setText, so the new text is rewrapped.
		super.setText(text);
	}

	@Override
	public void cursorPosUpdated()
	{
	}

	@Override
	public int mouseToTextPos(Point2f mousePos)
	{
		return 0;
	}
}
