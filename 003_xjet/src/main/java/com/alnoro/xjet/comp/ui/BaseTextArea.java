/*
 * Lays text out as several lines inside the area and draws them with horizontal and vertical
 * alignment. wrap breaks the text into lineStarts, either at any character (splitWords) or only at
 * word starts, and reruns when text, position, size or font change and in postInit. draw and the
 * editor subclass read those offsets, while getPreferredSize wraps into a scratch list and leaves
 * them alone.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;

public class BaseTextArea extends BaseTextComponent implements TextArea
{
	protected boolean splitWords = false;
	/**
	 * Line n is text from lineStarts[n] up to lineStarts[n + 1], the last entry being
	 * text.length(); the list stays empty until a wrap has both a width and a font.
	 */
	protected List<Integer> lineStarts = new ArrayList<>();
	
	@Override
	@Property
	public boolean isSplitWords()
	{
		return splitWords;
	}
	
	@Override
	@Property
	public void setSplitWords(boolean value)
	{
		splitWords = value;
	}

	public BaseTextArea(String id, UIComponent parent, AbstractUI ui)
	{
		super(id, parent, ui);
		valign = 1;
	}

	private boolean initialized = false;
	
	@Property
	public int preferredWidth = 0;
	
	@Property
	public int lineHeight = 0;
	
	@Property
	public int vshift = 0;
	
	@Override
	@Property
	public void setText(String value)
	{
		super.setText(value);
		// Rewraps even when super.setText returned early on equal text; the preferred-size event
		// that super fires was computed from its own scratch wrap, so it is already right before
		// lineStarts catch up.
		wrap();
		if (!initialized)
			return;
	}
	
	@Override
	public void postInit()
	{
		super.postInit();
		initialized = true;
		wrap();
	}
	
	@Override
	@Property
	public void setPosition(Point4f value)
	{
		super.setPosition(value);
		wrap();
	}
		
	@Override
	@Property
	public void setSize(Vector2f value)
	{
		super.setSize(value);
		wrap();
	}
	
	@Override
	@Property
	public void setFont(Font value)
	{
		super.setFont(value);
		wrap();
	}

	@Override
	public void draw(Graphics g)
	{
		Font fnt = getDrawFont();
		Vector2f size = getSize();
		float offsetX = size.x;
		float offsetY = vshift;

		// offsetY is the baseline of the first line, and each later line is drawn one
		// getLineHeight lower. Case -1 raises the first line by (lines - 1) line heights, so with
		// 3 lines of 20 it starts 40 higher and the last line lands near insets.y. Case 0 centres
		// the block between the insets, and case 1 puts the first line against size.y minus
		// insets.w.
		switch (valign)
		{
		case -1:
			offsetY += (lineStarts.size() - 1) * getLineHeight() - fnt.getBase() + insets.y - (getLineHeight() - fnt.getLineHeight());
			break;
		case 0:
			offsetY += size.y - insets.w - (fnt.getBase() - fnt.getAscent()) - (size.y - insets.y - insets.w - (lineStarts.size() - 1) * getLineHeight()) / 2 - (getLineHeight() - fnt.getLineHeight());
			break;
		case 1:
			offsetY += size.y - insets.w - (fnt.getBase() - fnt.getAscent());
			break;
		}
		// Kept for mapping the mouse to the text: the first line is drawn at this y.
		drawPos.y = offsetY;
		
		switch (halign)
		{
		case -1:
			for (int line = 0; line < lineStarts.size() - 1; line++)
			{
				String str = text.substring(lineStarts.get(line), lineStarts.get(line + 1));
				g.drawText(fnt, insets.x, offsetY, str, fgColor.x, fgColor.y, fgColor.z, fgColor.w);
				offsetY -= getLineHeight();
			}
			break;
		case 0:
			for (int line = 0; line < lineStarts.size() - 1; line++)
			{
				String str = text.substring(lineStarts.get(line), lineStarts.get(line + 1));
				float w = fnt.getTextWidth(str);
				g.drawText(fnt, insets.x - insets.z + (offsetX - w) / 2, offsetY, str, fgColor.x, fgColor.y, fgColor.z, fgColor.w);
				offsetY -= getLineHeight();
			}
			break;
		case 1:
			for (int line = 0; line < lineStarts.size() - 1; line++)
			{
				String str = text.substring(lineStarts.get(line), lineStarts.get(line + 1));
				g.drawText(fnt, offsetX - fnt.getTextWidth(str) - insets.z, offsetY, str, fgColor.x, fgColor.y, fgColor.z, fgColor.w);
				offsetY -= getLineHeight();
			}
			break;
		// Justified: every line but the last spreads its words by getWordGap so they reach the
		// right inset; the last line is drawn left-aligned after the loop.
		case 2:
			for (int line = 0; line < lineStarts.size() - 2; line++)
			{
				String str = text.substring(lineStarts.get(line), lineStarts.get(line + 1));
				
				String[] words = str.split(" ");
				float dist = getWordGap(fnt, words);
				float x = insets.x;
				for (String word: words)
				{
					g.drawText(fnt, x, offsetY, word, fgColor.x, fgColor.y, fgColor.z, fgColor.w);
					x += fnt.getTextWidth(word) + dist;
				}
				offsetY -= getLineHeight();
			}
			int line = lineStarts.size() - 2;
			// No lines yet (the area had no width at any wrap): nothing to draw.
			if (line < 0)
				break;
			String str = text.substring(lineStarts.get(line), lineStarts.get(line + 1));
			g.drawText(fnt, insets.x, offsetY, str, fgColor.x, fgColor.y, fgColor.z, fgColor.w);
			break;
		}
	}
	
	/**
	 * The space a justified line puts between its words so that they fill the inner width.
	 */
	protected float getWordGap(Font fnt, String[] words)
	{
		float wordsWidth = 0;
		for (String word: words)
			wordsWidth += fnt.getTextWidth(word);
		// Example: an inner width of 100 with words 30 and 40 wide gives a gap of 30. With one
		// word the divisor is zero, but draw places that word at insets.x before any gap is added.
		return (getSize().x - insets.x - insets.z - wordsWidth) / (words.length - 1);
	}
	
	private void wrap()
	{
		int width = (int) getSize().x;
		// Leaves the previous lineStarts in place while the area has no width.
		if (width == 0)
			return;
		wrap((int) (width - insets.x - insets.z), lineStarts);
	}
	
	private void wrap(int width, List<Integer> destLineStarts)
	{
		Font fnt = getDrawFont();
		if (fnt == null)
			return;
		if (splitWords)
			wrapChars(width, fnt, destLineStarts);
		else
			wrapWords(width, fnt, destLineStarts);
	}
	
	/**
	 * Breaks before the first character that would push the line past width. With advances of 4
	 * and width 10, "abcd" gives [0, 2, 4], since c would bring the line to 12. After a '\n' the
	 * next line begins at the following character, and a trailing '\n' adds no empty line.
	 */
	private void wrapChars(int width, Font fnt, List<Integer> lineStarts)
	{
		lineStarts.clear();
		
		float lineWidth = 0;
		lineStarts.add(0);
		int i;
		for (i = 0; i < text.length(); i++)
		{
			// TODO add pair kerning
			float charLength = fnt.getCharAdvance(text.charAt(i));

			if (text.charAt(i) == '\n')
			{
				// line ends after \n (does not start with \n)
				lineWidth = 0;
				if (i < text.length() - 1)
					lineStarts.add(i + 1);
			} else
			{
				if (lineWidth + charLength > width)
				{
					// line starts from this character
					lineStarts.add(i);
					lineWidth = charLength;
				} else
					lineWidth += charLength;
			}
		}
		lineStarts.add(text.length());
	}
	
	/**
	 * Breaks only at word starts, so spaces stay on the line they follow. With advances of 2, no
	 * kerning and width 10, e in "ab cdef" brings the line to 12, so a new line starts at c (index
	 * 3) with width 6, giving [0, 3, 7]. A '\n' opens the next line itself.
	 */
	private void wrapWords(int width, Font fnt, List<Integer> lineStarts)
	{
		lineStarts.clear();
		
		float lineWidth = 0;
		float wordWidth = 0;
		int wordStart = 0;
		boolean wordBeganNewLine = true;
		char prevChar = 0;
		lineStarts.add(0);
		int i;
		for (i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			float charLength = fnt.getCharAdvance(c);
			if (i > 0)
				charLength += fnt.getPairKerning(prevChar, c);

			if (c == ' ')
			{
				// the next non-space character starts a new word
				wordBeganNewLine = true;
				lineWidth += charLength;
				wordWidth += charLength;
			} else if (c == '\n')
			{
				// new line starts at the \n
				lineStarts.add(i);
				lineWidth = 0;
				wordBeganNewLine = true;
			} else
			{
				lineWidth += charLength;
				wordWidth += charLength;
				if (wordBeganNewLine)
				{
					wordStart = i;
					wordWidth = charLength;
				}
				wordBeganNewLine = false;
				// On overflow the new line starts at wordStart and inherits wordWidth, so
				// lineWidth covers the moved word. A word with nothing before it on its line
				// breaks at this character instead; a character alone on its line stays.
				if (lineWidth > width && lineWidth > charLength)
				{
					// The word already fills its whole line, so moving it would not help and it is
					// split at this character.
					if (lineWidth == wordWidth)
					{
						wordStart = i;
						wordWidth = charLength;
					}
					lineStarts.add(wordStart);
					lineWidth = wordWidth;
				}
			}
			prevChar = c;
		}
		lineStarts.add(text.length());
	}
	
	@Override
	@Property
	public Vector2f getPreferredSize()
	{
		if (preferredSize != null)
			return preferredSize;
		
		// Measures at preferredWidth when it is set, otherwise at the current width; with neither,
		// or with no font, the base size is used.
		int width = preferredWidth > 0 ? preferredWidth : (int) getSize().x;
		Font fnt = getDrawFont();
		if (width <= 0 || fnt == null)
			return super.getPreferredSize();
		
		List<Integer> start = new ArrayList<Integer>();
		wrap((int) (width - insets.x - insets.z), start);
		// Lines times line height plus both insets: 3 lines of 20 with insets of 5 give 70.
		return new Vector2f(width, (start.size() - 1) * getLineHeight() + insets.y + insets.w);
	}
	
	protected float getLineHeight()
	{
		// A nonzero lineHeight property overrides the font's line height; with neither, the result
		// is 0.
		if (lineHeight != 0)
			return lineHeight;
		
		if (getDrawFont() != null)
			return getDrawFont().getLineHeight();
		else
			return 0;
	}
}
