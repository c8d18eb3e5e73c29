/*
 * Scroll container that shows one content child through a clipped window and moves it according to
 * two scroll-bar children found by name. Each bar's position is a 0..1 fraction of how far the
 * content's preferred size exceeds the pane minus its insets. updateContentPosition turns those
 * fractions into the content's position and clip rect. updateScrollersRange copies the content
 * size into the bars and shows a bar only when the content overflows. postInit wires bar change
 * events to updateContentPosition, and the wheel and right-button drag change bar positions, which
 * then move the content through those events.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.CompoundEventListener;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.EventListener;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.util.XJetLogger;

import javax.vecmath.Point2f;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector2f;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class BaseScrollPane extends BaseUIComponent implements ScrollPane, MouseListener{
	private static final Logger LOG=XJetLogger.getLogger();

	private boolean scrollHorizontally=true;
	private boolean scrollVertically=true;
	/**
	 * x and z are subtracted from the width, y and w from the height, when computing the visible
	 * inner area.
	 */
	protected Point4f insets=new Point4f();

	public static final String
	CONTENT="content",
	HORIZONTAL_SCROLL_BAR="horizontalScrollBar",
	VERTICAL_SCROLL_BAR="verticalScrollBar",
	PROP_SCROLL_POS="scrollPos";

	private UIComponent content, horizontalScrollBar, verticalScrollBar;
	/**
	 * True while updateContentPosition moves the content, so the content listener ignores the
	 * preferred-size events that move may trigger instead of re-entering.
	 */
	private boolean settingContentPos=false;
	/**
	 * Set at the end of postInit; setContent uses it to decide whether listener and layout can be
	 * built now or must wait for postInit.
	 */
	private boolean initialized=false;

	public BaseScrollPane(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
		this.addMouseListener(this);
	}
	
	private EventListener contentListener=null;
	
	/**
	 * Content distance per wheel rotation step; mouseWheel divides it by the scrollable distance
	 * to get a change in the 0..1 position.
	 */
	@Property
	public int scrollSpeed=30;

	// enables panning with the right mouse button
	@Property
	public boolean rightMousePan=false;

	/**
	 * panCursor is shown while right-button panning, and defaultCursor is restored on any button
	 * release.
	 */
	@Property
	public Cursor defaultCursor=new DefaultCursor(), panCursor=new DefaultCursor();

	@Override
	public void postInit() {
		// The bars must already be children under these names; the content must also be set by
		// now, since updateContentPosition and setupContentListener dereference it.
		horizontalScrollBar=(UIComponent)getChild(HORIZONTAL_SCROLL_BAR);
		verticalScrollBar=(UIComponent)getChild(VERTICAL_SCROLL_BAR);

		if(scrollHorizontally) {
			horizontalScrollBar.addEventListener(new SimpleEventListener(BaseScrollBar.EVENT_SCROLLER_POSITION_CHANGED) {

				@Override
				public void typedEventFired(Component source, Event e) {
					updateContentPosition();
				}
			});
		}
		else {
			horizontalScrollBar.setVisible(false);
		}

		if(scrollVertically) {
			verticalScrollBar.addEventListener(new SimpleEventListener(BaseScrollBar.EVENT_SCROLLER_POSITION_CHANGED) {

				@Override
				public void typedEventFired(Component source, Event e) {
					updateContentPosition();
				}
			});
		}
		else {
			verticalScrollBar.setVisible(false);
		}

		// Layout runs before the listener is attached, so this first placement is not reacted to
		// as a preferred-size change.
		updateContentPosition();
		updateScrollersRange();

		setupContentListener();
		
		super.postInit();

		initialized=true;
	}

	private void setupContentListener() {
		// Keeps the same absolute offset when the content's preferred size changes. Example: pane
		// height 100, content 300, scrollPos.y 0.5 gives offset 100; if content grows to 500 the
		// new fraction is 100/400 = 0.25, so the same rows stay in view. When the content no
		// longer overflows, the position becomes 0.
		contentListener=new CompoundEventListener(new String[]{EVENT_PREFERRED_SIZE_CHANGED}) {
			
			@Override
			public void typedEventFired(Component source, Event e) {
				if(settingContentPos) {
					return;
				}
				
				Tuple2f scrollPos=getScrollPos();
				// Uses the content size from before updateContentPosition resizes it, so the
				// offset reflects what was on screen.
				float oldContentXOffset=(content.getSize().x-getSize().x)*scrollPos.x;
				float oldContentYOffset=(content.getSize().y-getSize().y)*scrollPos.y;

				float preOldContentOffsetX=Math.max(0, oldContentXOffset);
				float preOldContentOffsetY=Math.max(0, oldContentYOffset);

				updateContentPosition();
				updateScrollersRange();

				if(content.getSize().x>getSize().x) {
					scrollPos.x=preOldContentOffsetX/(content.getSize().x-getSize().x);
				}
				else {
					scrollPos.x=0;
				}

				if(content.getSize().y>getSize().y) {
					scrollPos.y=preOldContentOffsetY/(content.getSize().y-getSize().y);
				}
				else {
					scrollPos.y=0;
				}

				// Clamps both fractions into 0..1 before they reach the bars.
				scrollPos.x=Math.max(0, scrollPos.x);
				scrollPos.y=Math.max(0f, scrollPos.y);

				scrollPos.x=Math.min(1, scrollPos.x);
				scrollPos.y=Math.min(1f, scrollPos.y);

				// Each bar fires its change event, which runs updateContentPosition again with the
				// corrected fractions.
				setScrollPos(scrollPos);
			}
		};
		
		content.addEventListener(contentListener);
	}

	@Override
	@Property
	public boolean isScrollHorizontally() {
		return scrollHorizontally;
	}

	@Override
	@Property
	public void setScrollHorizontally(boolean scrollHorizontally) {
		this.scrollHorizontally=scrollHorizontally;

		if(horizontalScrollBar!=null) {
			horizontalScrollBar.setVisible(scrollHorizontally);
		}
	}

	@Override
	@Property
	public boolean isScrollVertically() {
		return scrollVertically;
	}

	@Override
	@Property
	public void setScrollVertically(boolean scrollVertically) {
		this.scrollVertically=scrollVertically;

		if(verticalScrollBar!=null) {
			verticalScrollBar.setVisible(scrollVertically);
		}
	}

	@Override
	@Property
	public void setContent(UIComponent content) {
		// Detaches the old content and its listener so the old component no longer reacts to this
		// pane.
		if(this.content!=null) {
			removeChild(this.content);
			this.content.removeEventListener(contentListener);
			contentListener=null;
		}

		this.content=content;
		addChild(content);

		// Before postInit only the child is added and postInit does the rest. Afterwards the bars
		// are reset to 0, and layout runs once more because a bar already at 0 fires no event.
		if(initialized) {
			setupContentListener();
			updateContentPosition();
			updateScrollersRange();

			try {
				horizontalScrollBar.setProperty(BaseScrollBar.PROP_POS, 0f);
				verticalScrollBar.setProperty(BaseScrollBar.PROP_POS, 0f);
			} catch(Exception e) {}

			updateContentPosition();
		}
	}

	@Override
	@Property
	public UIComponent getContent() {
		return content;
	}

	/**
	 * Ranges use the content's actual size, but visibility compares the preferred size with the
	 * inner area; e.g. width 200 with insets 5 and 5 leaves 190, so a preferred width of 250 shows
	 * the horizontal bar. Failures are ignored.
	 */
	private void updateScrollersRange() {
		try {
			horizontalScrollBar.setProperty(BaseScrollBar.PROP_RANGE, content.getSize().x);
			verticalScrollBar.setProperty(BaseScrollBar.PROP_RANGE, content.getSize().y);
			horizontalScrollBar.setVisible((scrollHorizontally) &&
					content.getPreferredSize().x>getSize().x-getInsets().x-getInsets().z);
			verticalScrollBar.setVisible((scrollVertically) &&
					content.getPreferredSize().y>getSize().y-getInsets().y-getInsets().w);
		} catch(Exception e) {}
	}

	private void updateContentPosition() {
		Vector2f size=getSize();

		// Without horizontal scrolling, forces content that supports preferredWidth to the inner
		// width so it is fitted to the pane rather than overflowing sideways.
		if((!scrollHorizontally) && content.hasProperty("preferredWidth")) {
			try {
				content.setProperty("preferredWidth", (int)(size.x-insets.x-insets.z));
			} catch(PropertyException e) {
				LOG.log(Level.WARN, "Could not set preferred width.", e);
			}
		}

		Vector2f preferredSize=content.getPreferredSize();
		Tuple4f insets=getInsets();

		float scrollPosX, scrollPosY;

		try {
			scrollPosX=scrollHorizontally ? (Float)horizontalScrollBar.getProperty(BaseScrollBar.PROP_POS) : 0;
			scrollPosY=scrollVertically ? (Float)verticalScrollBar.getProperty(BaseScrollBar.PROP_POS) : 0;
			
			float contentOffsetX, contentOffsetY;

			// Offset equals overflow times fraction; e.g. size.y 110, insets 5 and 5, preferred
			// 300 and fraction 0.5 give (300-110+10)*0.5 = 100. Both offsets are clamped at 0 when
			// content is smaller than the view.
			contentOffsetY=scrollVertically ? (preferredSize.y-size.y+insets.y+insets.w)*scrollPosY : 0;
			contentOffsetX=Math.max(scrollHorizontally ? (preferredSize.x-size.x+insets.x+insets.z)*scrollPosX : 0, 0);
			contentOffsetY=Math.max(contentOffsetY, 0);

			float w, h;

			// Scrolling axes use the preferred size, others the inner size, and both are raised to
			// at least the inner size so the content always covers the view.
			w=scrollHorizontally ? preferredSize.x : (size.x-insets.x-insets.z);
			h=scrollVertically ? preferredSize.y : (size.y-insets.y-insets.w);

			w=Math.max(w, size.x-insets.x-insets.z);
			h=Math.max(h, size.y-insets.y-insets.w);

			settingContentPos=true;
			// At offset 0 the content's edge y+h sits at size.y-insets.y; with size.y 110,
			// insets.y 5 and h 300, y is -195 at offset 0 and -95 at offset 100. The clip rect is
			// in the content's own coordinates and spans y 200..300, then 100..200, the band lying
			// inside the pane.
			content.setPosition(insets.x-contentOffsetX, -insets.y+size.y-h+contentOffsetY, w, h);
			content.setClipRect(new Point4f(contentOffsetX, insets.y+insets.w-size.y+h-contentOffsetY,
					size.x-insets.x-insets.z, size.y-insets.y-insets.w));
		} catch (Exception e) {
			// Any failure aborts the layout; finally still clears the re-entry flag.
			LOG.log(Level.ERROR, "Could not get scroller positions.", e);
			return;
		} finally {
			settingContentPos=false;
		}
	}

	@Override
	@Property
	public void setInsets(Tuple4f insets) {
		this.insets.set(insets);
	}

	@Override
	@Property
	public Tuple4f getInsets() {
		return insets;
	}

	@Override
	public boolean mouseWheel(Point2f pos, Point2f dPos, MouseWheel direction,
			int rotation) {
		// A wheel on a disabled axis is consumed without scrolling.
		if(direction==MouseWheel.HORIZONTAL) {
			if(!scrollHorizontally) {
				return true;
			}
		}
		else if(direction==MouseWheel.VERTICAL) {
			if(!scrollVertically) {
				return true;
			}
		}

		try {
			// Any direction other than HORIZONTAL uses the vertical bar.
			UIComponent scroller=direction==MouseWheel.HORIZONTAL ? horizontalScrollBar : verticalScrollBar;
			float pos0=(Float)scroller.getProperty(BaseScrollBar.PROP_POS);
			float range=(Float)scroller.getProperty(BaseScrollBar.PROP_RANGE);
			float size=direction==MouseWheel.HORIZONTAL ? getSize().x : getSize().y;
			// With range 500, pane 100, speed 30 and rotation 1, the position drops by 30/400 =
			// 0.075, clamped into 0..1.
			scroller.setProperty(BaseScrollBar.PROP_POS,
					Math.min(1, Math.max(0, pos0-(rotation*scrollSpeed)/(range-size))));
		} catch (PropertyException e) {
			LOG.log(Level.ERROR, "Could not update scroller pos.", e);
		}

		return true;
	}
	
	private Point2f mousePos=new Point2f();
	private boolean panning=false;

	@Override
	public boolean mousePressed(Point2f pos, Point2f dPos,
			MouseButton button) {
		// Only the right button starts panning, and only when rightMousePan is on; the press point
		// becomes the reference for the first drag step.
		if(rightMousePan && button==MouseButton.RIGHT) {
			panning=true;
			mousePos.set(pos);
			setCursor(panCursor);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(Point2f pos, Point2f dPos,
			MouseButton button) {
		// Any button release ends panning.
		panning=false;
		setCursor(defaultCursor);
		return false;
	}

	@Override
	public boolean mouseDragged(Point2f pos, Point2f dPos,
			MouseButton button) {
		if(panning) {
			// mousePos becomes previous minus current, the reverse of this drag step.
			mousePos.sub(pos);

			try {
				if(scrollHorizontally) {
					float pos0=(Float)horizontalScrollBar.getProperty(BaseScrollBar.PROP_POS);
					float range=(Float)horizontalScrollBar.getProperty(BaseScrollBar.PROP_RANGE);
					float size=getSize().x;
					// Dragging left by 20 with range 500 and width 100 raises the position by
					// 20/400 = 0.05. The step is skipped unless the content is larger than the
					// pane, and the vertical branch subtracts, flipping the sign.
					if(range-size>0) {float newPos=Math.min(1, Math.max(0, pos0+mousePos.x/(range-size)));
					horizontalScrollBar.setProperty(BaseScrollBar.PROP_POS, newPos);
					}
				}
				if(scrollVertically) {
					float pos0=(Float)verticalScrollBar.getProperty(BaseScrollBar.PROP_POS);
					float range=(Float)verticalScrollBar.getProperty(BaseScrollBar.PROP_RANGE);
					float size=getSize().y;
					if(range-size>0) {float newPos=Math.min(1, Math.max(0, pos0-mousePos.y/(range-size)));
					verticalScrollBar.setProperty(BaseScrollBar.PROP_POS, newPos);
					}
				}
			} catch(PropertyException e) {}

			// The current point becomes the reference for the next drag step.
			mousePos.set(pos);
		}
		return false;
	}

	@Override
	public void mouseMoved(Point2f pos, Point2f dPos) {
	}

	@Override
	public void mouseEntered(Point2f pos, Point2f dPos) {
	}

	@Override
	public void mouseLeft(Point2f pos, Point2f dPos) {}

	@Override
	@Property
	public void setPosition(Point4f position) {
		super.setPosition(position);

		// Relayout only once the component reports itself initialized, since bars and content are
		// resolved in postInit.
		if(isInitialized()) {
			updateContentPosition();
			updateScrollersRange();
		}
	}

	@Override
	@Property
	public void setScrollPos(Tuple2f scrollPos) {
		// Setting each bar fires its change event, so the content moves; property errors are
		// ignored.
		try {
			horizontalScrollBar.setProperty(BaseScrollBar.PROP_POS, scrollPos.x);
			verticalScrollBar.setProperty(BaseScrollBar.PROP_POS, scrollPos.y);
		} catch(PropertyException e) {}
	}

	@Override
	@Property
	public Tuple2f getScrollPos() {
		// A new tuple on each call, which setupContentListener modifies and passes back;
		// components stay 0 if a read fails.
		Tuple2f scrollPos=new Vector2f();

		try {
			scrollPos.setX((Float)horizontalScrollBar.getProperty(BaseScrollBar.PROP_POS));
			scrollPos.setY((Float)verticalScrollBar.getProperty(BaseScrollBar.PROP_POS));
		} catch(PropertyException e) {}

		return scrollPos;
	}
}
