/*
 * Panel that draws a single frame component through the current window's drawTree instead of
 * drawing anything itself. Whenever the panel's position or size changes, layoutFrame places the
 * frame at the panel's origin with the panel's width and height, so the frame keeps filling the
 * panel.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.subsys.ui.XJetWindow;

import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;

public class BasePanel extends LayoutedComponent{
	private UIComponent frame;

	public BasePanel(String name, UIComponent parent, AbstractUI ui) {
		super(name, parent, ui);
	}

	@Property
	public void setFrame(UIComponent frame) {
		this.frame=frame;
		// Takes width and height from position.z and position.w; unlike draw and layoutFrame, this
		// path needs a non-null frame.
		this.frame.setPosition(0, 0, position.z, position.w);
		this.frame.setSize(size);
	}

	@Property
	public UIComponent getFrame() {
		return frame;
	}

	@Override
	public void draw(Graphics g) {
		if(frame!=null) {
			XJetWindow.getCurrentWindow().drawTree(frame, g);
		}
	}

	@Override
	@Property
	public void setPosition(Point4f position) {
		super.setPosition(position);
		layoutFrame();
	}

	@Override
	@Property
	public void setSize(Vector2f size) {
		super.setSize(size);
		layoutFrame();
	}
	
	private void layoutFrame() {
		Vector2f size=getSize();
		
		if(frame!=null) {
			// Same (x, y, width, height) layout as setFrame, but skipped while no frame is set.
			frame.setPosition(0, 0, size.x, size.y);
		}
	}
}
