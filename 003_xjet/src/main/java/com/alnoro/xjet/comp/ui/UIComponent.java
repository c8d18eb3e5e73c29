package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.XJetWindow;

import javax.vecmath.Point4f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector2f;

/**
 * Base contract for UI elements. The position and clip rect are Point4f values laid out as (x, y,
 * width, height). UIComponentDepthComparator orders components by getDepth, then getFocusIndex,
 * then the length of getSize, then name. Changing any of these can therefore change the order of
 * siblings.
 */
public interface UIComponent
extends Component
{
	/**
	 * Returns the position of this component and its size.
	 * The Point4f object is saved in format (x, y, width, height).
	 * 
	 * @return position of this component and its size
	 */
	@Property Point4f getPosition();
	
	/**
	 * Sets the position of this component and its size.
	 * The Point4f object is saved in format (x, y, width, height).
	 * 
	 * @param position position of this component and its size
	 */
	@Property void setPosition(Point4f position);
	
	/**
	 * Sets the position of this component and its size.
	 * 
	 * @param x X coordinate of the position
	 * @param y Y coordinate of the position
	 * @param width width of the component
	 * @param height height of the component
	 */
	void setPosition(float x, float y, float width, float height);
	
	/**
	 * Returns the depth of this component.
	 * 
	 * @return the depth of this component
	 */
	@Property int getDepth();
	
	/**
	 * Sets the depth of this component.
	 * 
	 * @param depth the depth of this component
	 */
	@Property void setDepth(int depth);
	
	/**
	 * Sorts the component's children according to their depth.
	 */
	void sortChildrens();
	
	/**
	 * Returns the clipping rect of this component.
	 * The Point4f object is saved in format (x, y, width, height).
	 * 
	 * @return the clipping rect of this component
	 */
	@Property Point4f getClipRect();
	
	/**
	 * Sets the clipping rect of this component.
	 * 
	 * @param clipRect the clipping rect of this component
	 */
	@Property void setClipRect(Point4f clipRect);
	
	/**
	 * Returns the size of this component.
	 * 
	 * @return the size of this component.
	 */
	@Property Vector2f getSize();
	
	/**
	 * Sets the size of this component.
	 * 
	 * @param size the size of this component
	 */
	@Property void setSize(Vector2f size);
	
	/**
	 * Float overload of setSize(Vector2f), taking width first and then height.
	 */
	void setSize(float width, float height);
	
	/**
	 * Returns the preferred size of this component.
	 * 
	 * @return the preferred size of this component
	 */
	@Property Vector2f getPreferredSize();
	
	/**
	 * Sets the preferred size of this component. This size is a hint for the layout.
	 * 
	 * @param preferredSize the preferred size of this component
	 */
	@Property void setPreferredSize(Vector2f preferredSize);
	
	/**
	 * Sets the Foreground (text etc.) color of this component.
	 * 
	 * @param fgColor the Foreground (text etc.) color of this component.
	 */
	@Property void setFgColor(Tuple4f fgColor);
	
	/**
	 * Returns the Foreground (text etc.) color of this component.
	 * 
	 * @return the Foreground (text etc.) color of this component
	 */
	@Property Tuple4f getFgColor();
	
	/**
	 * Sets the Background (fill) color of this component.
	 * 
	 * @param bgColor the Background (fill) color of this component.
	 */
	@Property void setBgColor(Tuple4f bgColor);
	
	/**
	 * Returns the Background (fill) color of this component.
	 * 
	 * @return the Background (fill) color of this component
	 */
	@Property Tuple4f getBgColor();

	/**
	 * Returns whether this component is visible or not.
	 * 
	 * @return whether this component is visible or not
	 */
	@Property boolean isVisible();
	
	/**
	 * Sets whether this component is visible or not.
	 * 
	 * @param visible whether this component is visible or not
	 */
	@Property void setVisible(boolean visible);
	
	/**
	 * Returns whether this component is enabled (e.g. can get focus input etc.)
	 * or not.
	 * 
	 * @return whether this component is enabled (e.g. can get focus input etc.)
	 * or not
	 */
	@Property boolean isEnabled();
	
	/**
	 * Sets whether this component is enabled (e.g. can get focus input etc.)
	 * or not.
	 * 
	 * @param enabled whether this component is enabled (e.g. can get focus input
	 * etc.) or not
	 */
	@Property void setEnabled(boolean enabled);
	
	/**
	 * Return whether this component is focused.
	 * 
	 * @return whether this component is focused
	 */
	@Property boolean isFocused();
	
	/**
	 * Sets whether this component is focused.
	 * 
	 * @param focused whether this component is focused
	 */
	@Property void setFocused(boolean focused);
	
	/**
	 * Returns the focus index of this component.
	 * 
	 * @return the focus index of this component
	 */
	@Property int getFocusIndex();
	
	/**
	 * Sets the focus index of this component.
	 * 
	 * @param index the focus index of this component
	 */
	@Property void setFocusIndex(int index);
	
	/**
	 * Returns the focus container of this component.
	 * 
	 * @return the focus container of this component
	 */
	@Property FocusContainer getFocusContainer();
	
	/**
	 * Sets the focus container of this component.
	 * 
	 * @param focusContainer the focus container of this component
	 */
	@Property void setFocusContainer(FocusContainer focusContainer);
	
	/**
	 * Returns the cursor of this component.
	 * 
	 * @return the cursor of this component
	 */
	@Property Cursor getCursor();
	
	/**
	 * Returns the horizontal alignment of this component.
	 * 
	 * @return the horizontal alignment of this component
	 */
	@Property int getHalign();
	
	/**
	 * Sets the horizontal alignment of this component.
	 * 
	 * @param align the horizontal alignment of this component
	 */
	@Property void setHalign(int align);
	
	/**
	 * Returns the vertical alignment of this component.
	 * 
	 * @return the vertical alignment of this component
	 */
	@Property int getValign();
	
	/**
	 * Sets the vertical alignment of this component.
	 * 
	 * @param align the vertical alignment of this component
	 */
	@Property void setValign(int align);
	
	/**
	 * Draws this component onto the graphics object
	 * 
	 * @param g graphics object
	 */
	void draw(Graphics g);

	/**
	 * Moves a child to be top most child of this component.
	 * 
	 * @param child child to move to top
	 */
	void moveChildToTop(UIComponent child);

	/**
	 * Moves a child to be bottom most child of this component.
	 * 
	 * @param child child to move to bottom
	 */
	void moveChildToBottom(UIComponent child);
	
	/**
	 * Mouse listeners are read by index from 0 to getMouseListenerCount()-1. Counting and reading
	 * by index together let callers walk the listeners without a collection view.
	 */
	int getMouseListenerCount();
	MouseListener getMouseListener(int index);
	/**
	 * Adding registers a listener, and removing takes the same listener instance back out.
	 */
	void addMouseListener(MouseListener listener);
	void removeMouseListener(MouseListener listener);
	
	/**
	 * Key listeners follow the same rule: indexes run from 0 to getKeyListenerCount()-1.
	 */
	int getKeyListenerCount();
	KeyListener getKeyListener(int index);
	void addKeyListener(KeyListener listener);
	void removeKeyListener(KeyListener listener);
	
	/**
	 * Window that hosts this component.
	 */
	XJetWindow getWindow();
}
