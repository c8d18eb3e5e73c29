/*
 * Base for UI components: keeps a position rectangle (x, y, width, height), optional explicit and
 * preferred sizes, clip rect, colors, visibility, focus, cursor and listener lists. Size falls
 * back to the position's width and height, and preferred size falls back to size. Position and
 * size setters copy the value and fire a change event only when it differs. Siblings are ordered
 * by depth: changing a depth re-sorts the parent's children. postInit gives a zero-sized component
 * its preferred size, aligned by halign and valign.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.EventListener;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.subsys.ui.XJetWindow;
import com.alnoro.xjet.util.XJetLogger;

import java.util.ArrayList;
import java.util.Collections;

import javax.vecmath.Point4f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Logger;

public class BaseUIComponent extends BaseComponent implements UIComponent {

	/**
	 * Set through setInstance; BaseWindow hands it to XJetWindow.init.
	 */
	protected UIComponent instance;
	
	public static final String EVENT_POSITION_CHANGED = "positionChanged";
	
	public static final String EVENT_SIZE_CHANGED = "sizeChanged";
	
	public static final String EVENT_PREFERRED_SIZE_CHANGED = "preferredSizeChanged";
	
	private static final Logger LOG = XJetLogger.getLogger();
	
	private transient ArrayList<MouseListener> mouseListeners = new ArrayList<MouseListener>();
	private transient ArrayList<KeyListener> keyListeners = new ArrayList<KeyListener>();
	private transient ArrayList<EventListener> eventListeners = new ArrayList<EventListener>();
	
	private boolean visible = true;
	
	private boolean enabled = true;
	
	protected Point4f position = new Point4f();
	
	protected Point4f clip;
	
	protected int depth = 0;
	
	protected Vector2f size = null;
	
	protected Vector2f preferredSize = null;
	
	protected Vector4f fgColor = new Vector4f(1, 1, 1, 1);
	
	protected Vector4f bgColor = new Vector4f(0, 0, 0, 1);
	
	private boolean focused = false;
	
	private int focusIndex = -1;
	
	protected Cursor cursor = NoCursor.instance;
	
	private transient FocusContainer focusContainer = null;

	public BaseUIComponent(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent);
		persistent = false;
		this.ui = ui;
	}
	
	public void setInstance(UIComponent instance) {
		this.instance = instance;
	}
	
	@Override
	public int getMouseListenerCount() {
		return mouseListeners.size();
	}
	
	@Override
	public MouseListener getMouseListener(int idx) {
		return mouseListeners.get(idx);
	}
	
	@Override
	public void addMouseListener(MouseListener l) {
		mouseListeners.add(l);
	}
	
	@Override
	public void removeMouseListener(MouseListener l) {
		mouseListeners.remove(l);
	}
	
	@Override
	public int getKeyListenerCount() {
		return keyListeners.size();
	}
	
	@Override
	public KeyListener getKeyListener(int idx) {
		return keyListeners.get(idx);
	}
	
	@Override
	public void addKeyListener(KeyListener l) {
		keyListeners.add(l);
	}
	
	@Override
	public void removeKeyListener(KeyListener l) {
		keyListeners.remove(l);
	}
	
	@Override
	@Property
	public int getFocusIndex() {
		return focusIndex;
	}
	
	@Override
	@Property
	public void setFocusIndex(int focusIndex) {
		this.focusIndex = focusIndex;
	}
	
	@Override
	@Property
	public FocusContainer getFocusContainer() {
		return focusContainer;
	}
	
	@Override
	@Property
	public void setFocusContainer(FocusContainer focusContainer) {
		this.focusContainer = focusContainer;
	}
	
	@Override
	@Property
	public boolean isFocused() {
		return focused;
	}
	
	@Override
	@Property
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	@Override
	@Property
	public Vector2f getPreferredSize() {
		// The stored vector itself is returned, so changing it changes this component's preferred
		// size.
		if (preferredSize != null)
			return preferredSize;
		return getSize();
	}
	
	@Override
	@Property
	public void setPreferredSize(Vector2f preferredSize) {
		// The argument is copied into a vector owned by this component.
		if (this.preferredSize == null)
			this.preferredSize = new Vector2f();
		this.preferredSize.set(preferredSize);
	}
	
	@Override
	public void setPosition(float x, float y, float w, float h) {
		setPosition(new Point4f(x, y, w, h));
	}
	
	protected int halign = 0;

	@Override
	@Property
	public void setHalign(int halign) {
		this.halign = halign;
	}
	
	@Override
	@Property
	public int getHalign() {
		return halign;
	}
	
	protected int valign = 0;

	@Override
	@Property
	public void setValign(int valign) {
		this.valign = valign;
	}
	
	@Override
	@Property
	public int getValign() {
		return valign;
	}
	
	/**
	 * Scratch vector for setSize(float, float); reusing it is harmless because setSize(Vector2f)
	 * copies its argument.
	 */
	private Vector2f newSize = new Vector2f();
	
	@Override
	public void setSize(float w, float h) {
		newSize.set(w, h);
		setSize(newSize);
	}
	
	@Override
	@Property
	public Point4f getClipRect() {
		return clip;
	}

	@Override
	@Property
	public void setClipRect(Point4f clipRect) {
		if (clip == null)
			clip = new Point4f(clipRect);
		else clip.set(clipRect);
	}
	
	@Override
	@Property
	public int getDepth() {
		return depth;
	}
	
	@Override
	@Property
	public void setDepth(int depth) {
		// An unchanged depth returns early, so the parent is not re-sorted.
		if (this.depth == depth)
			return;
		this.depth = depth;
		if (parent != null)
			((UIComponent) parent).sortChildrens();
	}
	
	@Override
	public void sortChildrens() {
		Collections.sort(children, depthComparator);
	}
	
	@Override
	public void moveChildToTop(UIComponent component) {
		// The last child counts as the top. The component gets one more than the highest depth
		// (depths 0, 3, 5 give 6), and setDepth then re-sorts through the component's parent.
		if (children.get(children.size() - 1).equals(component))
			return;
		int maxDepth = Integer.MIN_VALUE + 1;
		for (Component c : children)
			maxDepth = Math.max(maxDepth, ((UIComponent) c).getDepth());
		component.setDepth(maxDepth + 1);
	}
	
	@Override
	public void moveChildToBottom(UIComponent component) {
		// The first child counts as the bottom. The component gets one less than the lowest depth
		// (0, 3, 5 give -1).
		if (children.get(0).equals(component))
			return;
		int minDepth = Integer.MAX_VALUE;
		for (Component c : children)
			minDepth = Math.min(minDepth, ((UIComponent) c).getDepth());
		component.setDepth(minDepth - 1);
	}
	
	public void addChild(UIComponent child) {
		addChild(child, true);
	}
	
	/**
	 * With sort false the children keep insertion order until sortChildrens or a depth change
	 * re-sorts them.
	 */
	public void addChild(UIComponent child, boolean sort) {
		super.addChild(child);
		if (sort)
			Collections.sort(children, depthComparator);
	}
	
	@Override
	@Property
	public boolean isVisible() {
		return visible;
	}
	
	@Override
	@Property
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	@Override
	@Property
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	@Property
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public void draw(Graphics g) { }
	
	@Override
	@Property
	public Point4f getPosition() {
		return position;
	}
	
	private Vector2f defaultSize = new Vector2f();
	
	@Override
	@Property
	public Vector2f getSize() {
		if (size != null)
			return size;
		// Scratch vector refilled on each call, so a kept reference changes with later calls and
		// with the position.
		defaultSize.set(position.z, position.w);
		return defaultSize;
	}
	
	@Override
	@Property
	public void setPosition(Point4f position) {
		// An equal position fires no event; otherwise it is copied into the component's own
		// Point4f.
		if (position.equals(this.position))
			return;
		this.position.set(position);
		fireSimpleEvent(EVENT_POSITION_CHANGED, this.position);
	}
	
	@Override
	@Property
	public void setSize(Vector2f size) {
		// Null drops the explicit size, so getSize falls back to the position's width and height.
		// The event then carries null.
		if (size == null) {
			if (this.size != null) {
				this.size = null;
				fireSimpleEvent(EVENT_SIZE_CHANGED, this.size);
			}
			return;
		}
		// The first time, equals against a null field is false, so a fresh copy is made below.
		if (size.equals(this.size))
			return;
		if (this.size == null)
			this.size = new Vector2f(size);
		else this.size.set(size);
		fireSimpleEvent(EVENT_SIZE_CHANGED, this.size);
	}

	@Override
	@Property
	public void setFgColor(Tuple4f color) {
		// Colors are copied into the existing vectors, not referenced.
		fgColor.set(color);
	}
	
	@Override
	@Property
	public Tuple4f getFgColor() {
		return fgColor;
	}
	
	@Override
	@Property
	public void setBgColor(Tuple4f color) {
		bgColor.set(color);
	}
	
	@Override
	@Property
	public Tuple4f getBgColor() {
		return bgColor;
	}
	
	@Override
	@Property
	public Cursor getCursor() {
		return cursor;
	}
	
	@Property
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	private static UIComponentDepthComparator depthComparator = new UIComponentDepthComparator();
	
	protected AbstractUI ui;
	
	@Override
	public XJetWindow getWindow() {
		// Walks up the parent chain until a component that overrides this, such as BaseWindow,
		// answers. A root without an override yields null.
		if (parent != null)
			return ((UIComponent) parent).getWindow();
		return null;
	}
	
	@Override
	public void postInit() {
		super.postInit();
		// A component with zero width and height takes its preferred size through setPosition, so
		// a window moves with it. halign and valign shift the origin: for width 100, halign 0 moves
		// x by -50, 1 leaves it, and 2 moves it by +50.
		if (position.z == 0 && position.w == 0)
			if (preferredSize != null) {
				setPosition(position.x + preferredSize.x / 2 * (halign - 1), position.y + preferredSize.y / 2 * (valign - 1),
						preferredSize.x, preferredSize.y);
			}
	}
	
}
