package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.font.Font;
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

	/**
	 * Finds the line under the point, then, as BaseTextEditor does for its one line, the last
	 * character boundary at or left of the point on that line.
	 */
	@Override
	public int mouseToTextPos(Point2f mousePos)
	{
		Font fnt = getDrawFont();
		// Line n is drawn n line heights below drawPos.y, its glyphs reaching up to the font's base.
		int line = (int) Math.floor((drawPos.y + fnt.getBase() - mousePos.y) / getLineHeight());
		line = Math.max(0, Math.min(line, lineStarts.size() - 2));
		int start = lineStarts.get(line);
		int end = lineStarts.get(line + 1);
		String str = text.substring(start, end);
		float w = fnt.getTextWidth(str);
		float offsetX = halign == 0 ? insets.x - insets.z + (getSize().x - w) / 2 : halign == 1 ? getSize().x - w - insets.z : insets.x;
		boolean justified = halign == 2 && line < lineStarts.size() - 2;
		float gap = justified ? getWordGap(fnt, str.split(" ")) : 0;
		// wrapWords starts a line with its '\n', wrapChars ends one with it: the cursor stays on
		// this line's side of it.
		if (!splitWords && start < end && text.charAt(start) == '\n')
			start++;
		if (splitWords && start < end && text.charAt(end - 1) == '\n')
			end--;
		int index = start;
		for (int i = start; i <= end; i++)
		{
			if (offsetX > mousePos.x)
				break;
			if (i < end)
				offsetX += justified && text.charAt(i) == ' ' ? gap : fnt.getCharAdvance(text.charAt(i));
			if (i + 1 < end)
				offsetX += fnt.getPairKerning(text.charAt(i), text.charAt(i + 1));
			index = i;
		}
		return index;
	}
}
