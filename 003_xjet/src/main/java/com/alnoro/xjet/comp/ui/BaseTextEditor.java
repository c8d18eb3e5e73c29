/*
 * Single-line editable field that scrolls sideways, so only text from firstCharDrawIndex up to
 * lastCharDrawIndex is drawn. Cursor, selection and editing state live in a TextEditorSupport the
 * constructor creates. This class measures text with the font and keeps the visible window around
 * the cursor through cursorPosUpdated, drawing selection, text and cursor relative to that window.
 * Losing focus ends editing and fires confirmed with the text.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.util.XJetLogger;

import javax.vecmath.Point2f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Logger;

public class BaseTextEditor extends BaseTextComponent implements TextEditor
{
	private static final Logger LOG = XJetLogger.getLogger();
	
	public static final String EVENT_EDITING = "editing";
	public static final String EVENT_CONFIRMED = "confirmed";
	public static final String EVENT_CANCELED = "canceled";
	public static final String EVENT_SELECT_ALL = "selectAll";
	public static final String EVENT_PASTE = "paste";
	
	private int firstCharDrawIndex = 0;
	private int lastCharDrawIndex = 0;
	
	private int chars = 1;
	
	@Property
	public Vector4f selectionBgColor = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);

	@Property
	public void setChars(int value)
	{
		if (chars == value)
			return;
		
		chars = value;
		fireEvent(new SimpleEvent(EVENT_PREFERRED_SIZE_CHANGED, getPreferredSize()));
	}
	
	@Property
	public int getChars()
	{
		return chars;
	}

	private final TextEditorSupport support;

	public BaseTextEditor(String id, UIComponent parent, AbstractUI ui)
	{
		super(id, parent, ui);
		support = new TextEditorSupport(this);
		
		// With empty text, select-all leaves the selection as it was.
		addEventListener(new SimpleEventListener(EVENT_SELECT_ALL)
		{
			@Override
			public void typedEventFired(Component self, Event event)
			{
				if (text.length() > 0)
					support.setSelection(0, text.length());
			}
		});
	}

	@Override
	@Property
	public void setCursorPos(int value)
	{
		support.setCursorPos(value);
	}

	@Override
	@Property
	public int getCursorPos()
	{
		return support.getCursorPos();
	}

	@Override
	@Property
	public void setText(String value)
	{
		// Setting the same text keeps the cursor and the scroll position.
		if (value.equals(text))
			return;
		super.setText(value);
		// New text puts the cursor at the end but shows the text from its start.
		support.setCursorPos(text.length());
		firstCharDrawIndex = 0;
		
		Font fnt = getDrawFont();
		getSize();
		if (fnt == null)
		{
			lastCharDrawIndex = text.length();
			return;
		}
		updateLastCharDrawIndex();
	}

	@Override
	@Property
	public String getText()
	{
		return text;
	}
	
	@Override
	@Property
	public void setPosition(Point4f value)
	{
		super.setPosition(value);
		updateLastCharDrawIndex();
	}
	
	/**
	 * Walks right from firstCharDrawIndex adding advances and kerning until the sum passes size.x.
	 * With advances of 4, width 10 and "abcdef", the sum is 8 after b and 12 after c, so
	 * lastCharDrawIndex becomes 2 and "ab" is shown.
	 */
	private void updateLastCharDrawIndex()
	{
		Font fnt = getDrawFont();
		Vector2f size = getSize();
		// determine lastCharDrawIndex
		float offsetX = 0;
		int i;
		for (i = firstCharDrawIndex; i <= text.length(); i++)
		{
			if (offsetX > size.x)
				break;
			if (i < text.length())
				offsetX += fnt.getCharAdvance(text.charAt(i));

			if (i < text.length() - 1)
				offsetX += fnt.getPairKerning(text.charAt(i), text.charAt(i + 1));
					
			lastCharDrawIndex = i;
		}
		lastCharDrawIndex = Math.min(lastCharDrawIndex, text.length());
	}

	// scrolls the visible range back from lastCharDrawIndex
	private void updateFirstCharDrawIndex()
	{
		Font fnt = getDrawFont();
		Vector2f size = getSize();
		// determine firstCharDrawIndex
		float offsetX = 0;
		int i;
		// With lastCharDrawIndex 6 and the numbers above, this stops at 4, showing "ef".
		for (i = lastCharDrawIndex; i >= 0; i--)
		{
			if (offsetX > size.x)
				break;
			if (i > 0)
				offsetX += fnt.getCharAdvance(text.charAt(i - 1));

			if (i > 0 && i < text.length())
				offsetX += fnt.getPairKerning(text.charAt(i - 1), text.charAt(i));
					
			firstCharDrawIndex = i;
		}
		firstCharDrawIndex = Math.max(firstCharDrawIndex, 0);
	}

	@Override
	public void draw(Graphics g)
	{
		String drawStr = text.substring(firstCharDrawIndex, lastCharDrawIndex);
		Font fnt = getDrawFont();
		getDrawPos(drawPos, drawStr);
		int start = support.getSelectionStart();
		if (start != -1)
		{
			// Clamps the selection to the visible range; the highlight spans the full height
			// between the two ends, measured on drawStr.
			int startInDrawStr = Math.max(support.getSelectionStart(), firstCharDrawIndex);
			int endInDrawStr = Math.min(support.getSelectionEnd(), lastCharDrawIndex);
			if (endInDrawStr > startInDrawStr)
			{
				float x = fnt.getTextWidth(drawStr.substring(0, startInDrawStr - firstCharDrawIndex));
				float w = fnt.getTextWidth(drawStr.substring(0, endInDrawStr - firstCharDrawIndex)) - x;
				g.fillRectangle(drawPos.x + x, 0, w, getSize().y, selectionBgColor.x, selectionBgColor.y, selectionBgColor.z, selectionBgColor.w);
			}
		}
		g.drawText(fnt, drawPos.x, drawPos.y, drawStr, fgColor.x, fgColor.y, fgColor.z, fgColor.w);

		// A disabled editor draws no cursor and skips support.onDraw.
		if (!isEnabled())
			return;

		if (isEditing() && support.showCursor() && support.getCursorPos() >= firstCharDrawIndex)
		{
			float x = fnt.getTextWidth(text.substring(firstCharDrawIndex, support.getCursorPos()));
			g.drawLine(drawPos.x + x, 0, drawPos.x + x, getSize().y, fgColor.x, fgColor.y, fgColor.z, fgColor.w);
		}
		
		support.onDraw();
	}
	
	@Override
	@Property
	public Vector2f getPreferredSize()
	{
		if (preferredSize != null)
			return preferredSize;
		
		Font fnt = getDrawFont();
		if (fnt == null)
			return super.getPreferredSize();
		
		// For example, 10 chars with a W 12 wide give 120 plus the insets.
		float avgw = fnt.getTextWidth("W");
		float width = avgw * chars;
		return new Vector2f(width + insets.x + insets.z, fnt.getLineHeight() + insets.y + insets.w);
	}

	@Override
	public int mouseToTextPos(Point2f mousePos)
	{
		// Returns the last boundary at or left of the point, as an index into the whole text. With
		// drawPos.x 5, advances of 4 and x 14, the result is 2, since char 2 spans 13 to 17.
		int index = 0;
		Font fnt = getDrawFont();
		float offsetX = drawPos.x;
		int i;
		for (i = firstCharDrawIndex; i <= lastCharDrawIndex; i++)
		{
			if (offsetX > mousePos.x)
				break;
			// TODO add pair kerning
			if (i < lastCharDrawIndex)
				offsetX += fnt.getCharAdvance(text.charAt(i));
					
			index = i;
		}
		return index;
	}
	
	@Override
	@Property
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
	@Property
	public void setFocused(boolean value)
	{
		if (isFocused() == value)
			return;
		// Focus drives editing; losing focus confirms the current text and calls
		// support.releaseKeys.
		super.setFocused(value);
		setEditing(value);
		if (!value)
		{
			fireSimpleEvent(EVENT_CONFIRMED, text);
			support.releaseKeys();
		}
	}
	
	@Override
	public void updateText(String text)
	{
		// Calls the base setText and bypasses this class's override, so the cursor stays where
		// support put it and the window is only refitted around it.
		super.setText(text);
		cursorPosUpdated();
	}
	
	@Override
	public void cursorPosUpdated()
	{
		// Keeps the cursor inside the window. A cursor left of it moves the start to the cursor; a
		// cursor right of it moves the end to the cursor and recomputes the start backwards.
		if (firstCharDrawIndex > support.getCursorPos())
			firstCharDrawIndex = support.getCursorPos();
		updateLastCharDrawIndex();
		if (lastCharDrawIndex < support.getCursorPos())
		{
			lastCharDrawIndex = support.getCursorPos();
			updateFirstCharDrawIndex();
		}
	}
}
