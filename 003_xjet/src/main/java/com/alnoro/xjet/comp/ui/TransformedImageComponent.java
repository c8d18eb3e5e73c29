/*
 * Draws the base image turned by angle about its box's centre, with offset t1 applied before the
 * rotation and t2 applied after it.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;

import javax.vecmath.Vector2f;

public class TransformedImageComponent extends BaseImageComponent
{
	public @Property Vector2f t1 = new Vector2f();
	public @Property Vector2f t2 = new Vector2f();
	public @Property float angle = 0;

	public TransformedImageComponent(String name, UIComponent parent, AbstractUI ui)
	{
		super(name, parent, ui);
	}

	@Override
	public void draw(Graphics g)
	{
		if (this.img == null)
		{
			return;
		}
		
		// Push and pop keep these transforms from affecting anything drawn later.
		g.pushTransform();
		
		g.translateTransform(this.t1.x, this.t1.y);
		// Moving to half the width and height, rotating, then moving back turns the image about
		// its centre instead of its corner.
		g.translateTransform(this.position.z/2, this.position.w/2);
		g.rotateTransform(-this.angle);
		g.translateTransform(-this.position.z/2, -this.position.w/2);
		g.translateTransform(this.t2.x, this.t2.y);
		super.draw(g);
		
		g.popTransform();
	}
}
