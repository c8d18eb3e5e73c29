/*
 * A tree list control that draws every visible node of a TreeItem tree by reusing one
 * itemComponent as a stamp: each row loads the item's state into it, positions it and has the
 * current window draw it. Rows are stacked from the top of the box downward, with y decreasing:
 * the yShift cursor starts at the larger of content height and box height, and each row subtracts
 * its own height. mousePressed repeats the same walk to find the clicked row, selects it, toggles
 * folding and fires events. getPreferredHeight sums the same rows. itemComponent must be set
 * before postInit, draw or mousePressed, since all of them dereference it.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.subsys.ui.XJetWindow;
import com.alnoro.xjet.util.TreeItem;

import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

public class BaseTreeBox<T> extends BaseUIComponent implements TreeBox<T>, MouseListener {

	public static final String PROP_ITEM = "item";
	public static final String PROP_LEVEL = "level";
	
	public static final String EVENT_ADD_ITEM = "addItem";
	public static final String EVENT_REMOVE_ITEM_IDX = "removeItemIdx";
	
	private float rowHeight;
	
	private TreeItem<T> root = null;
	/**
	 * Compared by identity in draw, so only the exact TreeItem instance is highlighted.
	 */
	private TreeItem selection;
	
	/**
	 * Set at the end of postInit; before that, setRoot skips the size query.
	 */
	boolean initialized = false;
	
	public BaseTreeBox(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
		addMouseListener(this);
		addEventListener(new SimpleEventListener(EVENT_ADD_ITEM) {
			@Override
			public void typedEventFired(Component component, Event event) {
		
			}
		});
		addEventListener(new SimpleEventListener(EVENT_REMOVE_ITEM_IDX) {
			@Override
			public void typedEventFired(Component component, Event event) {
				
			}
		});
	}
	
	@Override
	@Property
	public TreeItem<T> getRoot() {
		return root;
	}
	
	@Override
	@Property
	public void setRoot(TreeItem<T> root) {
		this.root = root;
		if (initialized)
			getSize();
		// Changing the root changes the number of visible rows, so listeners are told the new
		// preferred size.
		fireEvent(new SimpleEvent(EVENT_PREFERRED_SIZE_CHANGED, getPreferredSize()));
	}
	
	@Override
	public void postInit() {
		getSize();
		fireEvent(new SimpleEvent(EVENT_PREFERRED_SIZE_CHANGED, getPreferredSize()));
		initialized = true;
		itemComponent.postInit();
		super.postInit();
	}
	
	@Override
	@Property
	public TreeItem<T> getSelectedItem() {
		return selection;
	}
	
	@Override
	@Property
	public void setSelectedItem(TreeItem<T> selection) {
		this.selection = selection;
	}

	@Property
	public boolean drawStrips = false;
	
	@Property
	public boolean showRoot = false;
	
	@Property
	public Vector4f stripColor = new Vector4f(0, 0, 0, 0.5f);
	
	/**
	 * Scratch rectangle (x, y, width, height) shared by draw and mousePressed, so no Point4f is
	 * allocated per row.
	 */
	private Point4f ipos = new Point4f();
	
	@SuppressWarnings("unchecked")
	@Override
	public void draw(Graphics graphics) {
		// Without a root there are no rows.
		if (root == null)
			return;
		Point4f clip = getClipRect();
		// Without a clip rect the whole component is the visible area, in its own coordinates.
		if (clip == null)
			clip = new Point4f(0, 0, getSize().x, getSize().y);
		// Example: rows totalling 60 in a box 100 high start at 100, so rows of 20 land at y 80,
		// 60 and 40, leaving the gap below the last row.
		yShift = getPreferredHeight(root);
		yShift = Math.max(yShift, getSize().y);
		draw(graphics, root, 0, clip);
	}
	
	/**
	 * Running row cursor; draw and mousePressed each reset it before walking, so the two walks
	 * must not overlap.
	 */
	private transient float yShift;
	
	@SuppressWarnings("unchecked")
	private void draw(Graphics graphics, TreeItem<T> item, int level, Point4f clip) {		
		// A hidden root takes no row, but its children are still walked at level 1.
		if (showRoot || item != root) {
			itemComponent.setSelected(item == selection);
			itemComponent.setFolded(item.isFolded());
			itemComponent.setLeaf(item.isLeaf());
			itemComponent.setItem(item.getValue());		
			Vector2f dims = itemComponent.getPreferredSize();
			float ydims = dims.y;
			yShift -= ydims;
			// Rows span the box's own width (position.z) and the item's preferred height.
			ipos.set(0, yShift, position.z, ydims);
			// The row is drawn only if [ipos.y, ipos.y + height) overlaps the clip's vertical span
			// [clip.y, clip.y + clip.w). Skipped rows still consumed yShift, so later rows keep
			// their places.
			if (clip.y < ipos.y + ydims && clip.y + clip.w > ipos.y) {
				// The depth reaches the item component as the level property; a PropertyException
				// is swallowed and the row is still drawn.
				try { itemComponent.setProperty(PROP_LEVEL, level); } catch (PropertyException e) { }
				itemComponent.setPosition(ipos);
				XJetWindow.getCurrentWindow().drawTree(itemComponent, graphics);
			}
		}
		// Pre-order walk into unfolded non-leaf nodes only; getPreferredHeight and mousePressed
		// use the same order, so heights and hits line up with the drawn rows.
		if (!item.isFolded() && !item.isLeaf())
			for (TreeItem<T> child : item.getItems())
				draw(graphics, child, level + 1, clip);
	}
	
	@Override
	@Property
	public ItemComponent<T> getItemComponent() {
		return itemComponent;
	}
	
	@Override
	@Property
	public void setItemComponent(ItemComponent<T> itemComponent) {
		this.itemComponent = itemComponent;
	}
	
	/**
	 * Fired with the value of the newly selected item.
	 */
	public static final String EVENT_SELECTION_CHANGED = "selectionChanged";
	
	private ItemComponent<T> itemComponent;
	
	@Override
	public boolean mousePressed(Point2f point, Point2f rel, MouseButton button) {
		// Same starting offset as draw, so clicks are tested against the rows exactly where they
		// were drawn. Without a root no row is hit.
		if (root == null)
			return false;
		yShift = getPreferredHeight(root);
		yShift = Math.max(yShift, getSize().y);
		return mousePressed(point, rel, button, root);
	}
	
	@SuppressWarnings("unchecked")
	private boolean mousePressed(Point2f point, Point2f rel, MouseButton button, TreeItem<T> item) {
		if (showRoot || item != root) {
			itemComponent.setItem(item.getValue());
			Vector2f dims = itemComponent.getPreferredSize();
			float ydims = dims.y;
			yShift -= ydims;
			// Rows are visited top-down, so the first row whose bottom lies at or below the click
			// contains it. Example: rows at 80–100 and 60–80 and a click at y 70: the first fails
			// (70 < 80), the second hits (70 >= 60). A click below the last row hits nothing and
			// yields false.
			if (point.y >= yShift) {
				ipos.set(0, yShift, position.z, ydims);
				itemComponent.setPosition(ipos);
				this.selection = item;
				if (!item.isLeaf()) {
					// Only non-leaf rows toggle; this changes which rows are visible, hence the
					// preferred-size event.
					item.setFolded(!item.isFolded());
					fireEvent(new SimpleEvent(EVENT_PREFERRED_SIZE_CHANGED, getPreferredSize()));
				}
				fireSimpleEvent(EVENT_SELECTION_CHANGED, this.selection.getValue());
				return true;
			}
		} 
		if (!item.isFolded() && !item.isLeaf())
			for (TreeItem<T> child : item.getItems()) {
				if (mousePressed(point, rel, button, child))
					return true;
				if (point.y >= yShift)
					return false;
			}
		return false;
	}

	@Override
	public boolean mouseReleased(Point2f point, Point2f rel, MouseButton button) {
		return true;
	}

	@Override
	public boolean mouseDragged(Point2f point, Point2f rel, MouseButton button) {
		return true;
	}

	@Override
	public void mouseMoved(Point2f point, Point2f rel) { }

	@Override
	public void mouseEntered(Point2f point, Point2f rel) { }

	@Override
	public void mouseLeft(Point2f point, Point2f rel) { }

	@Override
	public boolean mouseWheel(Point2f point, Point2f rel, MouseWheel wheel, int steps) { return false; }
	
	@Override
	@Property
	public Vector2f getPreferredSize() {
		if (itemComponent == null || root == null)
			return super.getPreferredSize();
		// Width is whatever the item component currently prefers, not the widest row.
		float xdim = itemComponent.getPreferredSize().x;
		float ydim = getPreferredHeight(root);
		return new Vector2f(xdim, ydim);
	}
	
	@SuppressWarnings("unchecked")
	private float getPreferredHeight(TreeItem<T> item) {
		float h = 0;
		if (showRoot || item != root) {
			itemComponent.setItem(item.getValue());
			h = itemComponent.getPreferredSize().y;
		}
		if (!item.isFolded() && !item.isLeaf()) {
			for (TreeItem<T> child : item.getItems())
				h += getPreferredHeight(child);
			return h;
		}
		return h;
	}
	
	private void updatePreferredSize() { }

}
