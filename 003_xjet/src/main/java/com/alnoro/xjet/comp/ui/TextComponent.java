/*
 * Base contract for components that show a string of text in a given font, with four-value insets.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.font.Font;

import javax.vecmath.Tuple4f;

public interface TextComponent extends UIComponent {

	public void setFont(Font font);

	public Font getFont();

	public void setText(String text);

	public String getText();

	public void setInsets(Tuple4f insets);

	public Tuple4f getInsets();
}
