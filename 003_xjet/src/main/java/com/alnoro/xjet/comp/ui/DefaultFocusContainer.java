/*
 * Tracks which component under a container holds keyboard focus and works out the order focus
 * moves in. Each call that asks for the first, next or previous target rescans the whole visible,
 * enabled subtree from the container. Because of this, setContainerComponent must be called before
 * any other method. The inner comparator sets the order: higher focus index first, then higher y,
 * then lower x. When there is no next target, next falls back to first, and when there is no
 * previous target, previous falls back to last.
 */
package com.alnoro.xjet.comp.ui;

import java.util.Comparator;

import javax.vecmath.Point4f;

public class DefaultFocusContainer implements FocusContainer {

	private UIComponent container;
	private UIComponent focusTarget;

	private Comparator<UIComponent> focusComparator = new DefaultComponentFocusComparator();

	/**
	 * Every scanComponents call resets these to null and rebuilds them; previous and next stay
	 * null when no target is set.
	 */
	private UIComponent first = null;
	private UIComponent last = null;
	private UIComponent previous = null;
	private UIComponent next = null;

	@Override
	public void setFocused(boolean focused) {
		container.setFocused(focused);

		// With no target set, getNextTarget finds no next component and returns first, so gaining
		// focus lands on the earliest component in the order.
		if (focused && focusTarget == null) {
			focusTarget = getNextTarget();
		}

		if (focusTarget != null) {
			focusTarget.setFocused(focused);
		}
	}

	@Override
	public UIComponent getContainerComponent() {
		return container;
	}

	@Override
	public void setContainerComponent(UIComponent container) {
		this.container = container;
	}

	@Override
	public UIComponent getFirstTarget() {
		scanComponents();
		return first;
	}

	class DefaultComponentFocusComparator implements Comparator<UIComponent> {
		@Override
		public int compare(UIComponent component1, UIComponent component2) {
			if (component1.getFocusIndex() != component2.getFocusIndex()) {
				// The result is negated so larger focus indices sort first: indices 2 and 1 give
				// -1, which places the index-2 component earlier.
				return -Integer.valueOf(component1.getFocusIndex()).compareTo(component2.getFocusIndex());
			}
			Point4f pos1 = component1.getPosition();
			Point4f pos2 = component2.getPosition();

			if (pos1.y != pos2.y) {
				return -Float.valueOf(pos1.y).compareTo(pos2.y);
			}
			if (pos1.x != pos2.x) {
				return Float.valueOf(pos1.x).compareTo(pos2.x);
			}
			return component1.hashCode() - component2.hashCode();
		}
	}

	@Override
	public void setFocusTarget(UIComponent focusTarget) {
		if (focusTarget == this.focusTarget) {
			return;
		}
		if (this.focusTarget != null) {
			this.focusTarget.setFocused(false);
		}
		this.focusTarget = focusTarget;
		if (focusTarget != null)
			focusTarget.setFocused(true);
	}

	@Override
	public UIComponent getFocusTarget() {
		return focusTarget;
	}

	@Override
	public UIComponent getNextTarget() {
		scanComponents();
		if (next != null)
			return next;
		return first;
	}

	@Override
	public UIComponent getPreviousTarget() {
		scanComponents();
		if (previous != null)
			return previous;
		return last;
	}

	private void scanComponents() {
		first = null;
		last = null;
		previous = null;
		next = null;

		scanComponents(container);
	}

	/**
	 * Children are visited before the component itself, and a hidden or disabled component is
	 * skipped together with its whole subtree. Only components with a positive focus index count.
	 * first keeps the smallest by the comparator and last the largest; on a tie, the later visited
	 * component wins.
	 */
	private void scanComponents(UIComponent component) {
		if (!component.isVisible() || !component.isEnabled())
			return;

		for (int i = 0; i < component.getChildCount(); i++)
			scanComponents((UIComponent) component.getChild(i));

		if (component.getFocusIndex() > 0) {
			if (first == null) {
				first = component;
			} else if (focusComparator.compare(component, first) <= 0) {
				first = component;
			}

			if (last == null) {
				last = component;
			} else if (focusComparator.compare(component, last) >= 0) {
				last = component;
			}

			if (focusTarget != null) {
				// previous becomes the largest component ordered before the target, and next the
				// smallest ordered after it. The target itself compares as 0 and is skipped.
				if (focusComparator.compare(component, focusTarget) < 0) {
					if (previous == null)
						previous = component;
					else if (focusComparator.compare(previous, component) < 0) {
						previous = component;
					}
				} else if (focusComparator.compare(component, focusTarget) > 0) {
					if (next == null)
						next = component;
					else if (focusComparator.compare(next, component) > 0)
						next = component;
				}
			}
		}

	}

	private boolean focused;
}
