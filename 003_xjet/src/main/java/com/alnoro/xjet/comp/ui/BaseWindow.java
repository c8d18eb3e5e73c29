/*
 * A panel backed by a native XJetWindow. postInit opens the window with the component's rectangle
 * turned into left, top, right and bottom, where top is y + height, and then applies the
 * positioning mode. Once initialized, position, visibility and positioning mode go to the window;
 * before that they are only stored. While the window is popped out, its position is read back from
 * the OS geometry. The window must be set via setWindow before postInit, since postInit, done and
 * isInFront dereference it.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.jxplm.display.JXPLMWindow;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.subsys.ui.XJetWindow;

import javax.vecmath.Point4f;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class BaseWindow extends BasePanel {

	public static final String EVENT_BRING_TO_FRONT = "bringToFront";
	
	private boolean decorated = false;
	
	protected JXPLMWindow.WindowLayer layer = JXPLMWindow.WindowLayer.WindowLayerFlightOverlay;
	
	protected JXPLMWindow.PositioningMode positioningMode = JXPLMWindow.PositioningMode.WindowFullScreenOnMonitor;
	
	protected XJetWindow window;
	
	public BaseWindow(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
	}

	protected boolean initialized = false;
	
	public void setWindow(XJetWindow window) {
		this.window = window;
	}

	@Override
	public XJetWindow getWindow() {
		return window;
	}
	
	@Override
	public void postInit() {
		Point4f position = getPosition();
		getSize();
		// Example: x 10, y 20, width 300, height 200 open as left 10, top 220, right 310, bottom
		// 20.
		window.init(instance, (int) position.x, (int) (position.y + position.w), (int) (position.x + position.z), 
				(int) position.y, isVisible(), decorated, layer);
		window.setPositioningMode(positioningMode);
		// Set before super.postInit, because that may call setPosition, which forwards geometry
		// only once initialized is true.
		initialized = true;
		super.postInit();
		// Registered only here, so bring-to-front requests before postInit are not handled.
		addEventListener(new SimpleEventListener(EVENT_BRING_TO_FRONT) {
			@Override
			public void typedEventFired(Component component, Event event) {
				if (window != null)
					window.bringToFront();
			}
		});
	}
	
	@Override
	@Property
	public void setPosition(Point4f position) {
		super.setPosition(position);
		// Popped-out windows get their geometry through setGeometryOS, others through setGeometry,
		// with the same left, top, right, bottom order.
		if (initialized) 
			if (isPoppedOut())
				window.setGeometryOS((int) position.x, (int) (position.y + position.w), (int) (position.x + position.z), (int) (position.y));
			else
				window.setGeometry((int) position.x, (int) (position.y + position.w), (int) (position.x + position.z), (int) (position.y));
	}
	
	private int[] geom = new int[4];
	
	@Override
	@Property
	public Point4f getPosition() {
		if (isPoppedOut() && window != null) {
			window.getGeometryOS(geom);
			// geom holds left, top, right, bottom. It becomes x = left, y = bottom, width = right
			// - left, height = top - bottom, in a new Point4f, so changing it does not move the
			// window.
			return new Point4f(geom[0], geom[3], geom[2] - geom[0], geom[1] - geom[3]);
		}
		return super.getPosition();
	}
	
	@Property
	public void setPositioningMode(String positioningMode) {
		// An unknown name makes valueOf throw IllegalArgumentException, and the stored mode stays
		// unchanged.
		this.positioningMode = JXPLMWindow.PositioningMode.valueOf(positioningMode);
		if (initialized)
			window.setPositioningMode(this.positioningMode);
	}
	
	@Property
	public String getPositioningMode() {
		return positioningMode.toString();
	}
	
	@Property
	public void setLayer(String layer) {
		// The layer is read only in postInit, so a change after initialization does not reach the
		// window.
		this.layer = JXPLMWindow.WindowLayer.valueOf(layer);
	}
	
	@Property
	public String getLayer() {
		return layer.toString();
	}
	
	@Override
	public void done() {
		super.done();
		window.done();
	}
	
	@Override
	@Property
	public void setVisible(boolean visible) {
		// After initialization isVisible asks the window, so this compares against the native
		// state.
		if (isVisible() == visible)
			return;
		super.setVisible(visible);
		if (initialized)
			window.setVisible(visible);
	}
	
	@Override
	@Property
	public boolean isVisible() {
		if (initialized)
			return window.isVisible();
		else
			return super.isVisible();
	}
	
	@Property
	public void setDecorated(boolean flag) {
		this.decorated = flag;
	}
	
	@Property
	public boolean isDecorated() {
		return decorated;
	}
	
	@Property
	public boolean isPoppedOut() {
		// Reports false before initialization, and also when the window call throws, after logging
		// a warning.
		if (!initialized)
			return false;
		try {
			return window.isPoppedOut();
		} catch (Exception e) {
			LogManager.getLogger(BaseWindow.class.getSimpleName()).log(Level.WARN, "Error calling isPoppedOut().", e);
			return false;
		}
	}
	
	@Property
	public void setPoppedOut(boolean flag) {
		if (!initialized)
			return;
		// Turning pop-out off restores the stored positioning mode.
		window.setPositioningMode(flag ? JXPLMWindow.PositioningMode.WindowPopOut : positioningMode);
	}
	
	@Property
	public boolean isInFront() {
		return window.isInFront();
	}
	
}
