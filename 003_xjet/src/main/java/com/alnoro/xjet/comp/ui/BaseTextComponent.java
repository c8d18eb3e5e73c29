/*
 * Holds one line of text with a font and insets, and draws it aligned inside the component.
 * getDrawPos turns halign and valign into the text's start point, and draw stores that point in
 * drawPos for subclasses that map the mouse back to text. setText fires a text event and then a
 * preferred-size event computed from the new text.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.util.XJetLogger;

import javax.vecmath.Point4f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector2f;

import org.apache.logging.log4j.Logger;

public class BaseTextComponent extends BaseUIComponent implements TextComponent
{
	private static final Logger LOG = XJetLogger.getLogger();

	public static final String EVENT_TEXT_CHANGED = "textChanged";

	public BaseTextComponent(String id, UIComponent parent, AbstractUI ui)
	{
		super(id, parent, ui);
		halign = -1;
	}
	
	protected Font font = null;

	@Override
	@Property
	public void setFont(Font value)
	{
		font = value;
	}

	@Override
	@Property
	public Font getFont()
	{
		return font;
	}

	protected String text = new String();
	
	@Override
	@Property
	public void setText(String value)
	{
		// Equal text fires no events.
		if (value.equals(text))
			return;
		
		text = value;
		fireEvent(new SimpleEvent(EVENT_TEXT_CHANGED, value));
		fireEvent(new SimpleEvent(EVENT_PREFERRED_SIZE_CHANGED, getPreferredSize()));
	}
	
	@Override
	@Property
	public String getText()
	{
		return text;
	}
	
	@Property
	public float charSpacing = 1.0f;
	
	protected Vector2f drawPos = new Vector2f();
	protected Vector2f drawSize = new Vector2f();
	
	protected Point4f insets = new Point4f();

	@Override
	public void draw(Graphics g)
	{
		Font fnt = getDrawFont();
		getDrawPos(drawPos, text);
		drawSize = getSize();
		g.drawText(fnt, drawPos.x, drawPos.y, text, fgColor.x, fgColor.y, fgColor.z, fgColor.w, charSpacing);
	}

	protected Font getDrawFont()
	{
		return font;
	}
	
	/**
	 * Writes into pos so callers can reuse drawPos. x follows halign inside the left (x) and right
	 * (z) insets, and y follows valign using the font's base and ascent; a font is required.
	 */
	protected void getDrawPos(Vector2f pos, String str)
	{
		Font fnt = getDrawFont();
		float w = fnt.getTextWidth(str, charSpacing);
		float offsetX = 0;
		float offsetY = 0;
		Vector2f size = getSize();

		switch (halign)
		{
		case -1:
			offsetX = insets.x;
			break;
		case 0:
			offsetX = insets.x + (size.x - insets.x - insets.z - w) / 2;
			break;
		case 1:
			offsetX = size.x - w - insets.z;
			break;
		}

		switch (valign)
		{
		case -1:
			offsetY = insets.y + fnt.getLineHeight() - fnt.getBase();
			break;
		case 1:
			offsetY = size.y - insets.w - (fnt.getBase() - fnt.getAscent());
			break;
		case 0:
			offsetY = (size.y - fnt.getBase() + fnt.getAscent()) / 2;
			break;
		}
		pos.setX(offsetX);
		pos.setY(offsetY);
	}
	
	@Override
	@Property
	public void setInsets(Tuple4f value)
	{
		insets.set(value);
	}
	
	@Override
	@Property
	public Tuple4f getInsets()
	{
		return insets;
	}

	@Override
	public void postInit()
	{
		super.postInit();
		// A component given an explicit width or height keeps its position.
		if (position.z != 0 || position.w != 0)
			return;
		
		Font fnt = getDrawFont();
		float w = fnt.getTextWidth(text);
		float h = fnt.getLineHeight();
		
		// Sizes the component to its text and treats the given x, y as its centre: width 40 and
		// line height 16 turn (100, 50, 0, 0) into (80, 42, 40, 16).
		position.x -= w / 2;
		position.y -= h / 2;
		position.z = w;
		position.w = h;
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
		
		float width = fnt.getTextWidth(text);
		// Text width and one line height, each widened by the insets on both sides.
		return new Vector2f(width + insets.x + insets.z, fnt.getLineHeight() + insets.y + insets.w);
	}
}
