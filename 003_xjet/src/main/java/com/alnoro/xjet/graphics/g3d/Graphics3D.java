/*
 * Contract for a 3D layer: callers queue billboards and elements each frame, draw3d runs per host
 * stage, frameFinished drops the queues, and initDraw3d and done bracket GL resources.
 */
package com.alnoro.xjet.graphics.g3d;

import com.alnoro.xjet.mesh.Billboard;
import com.alnoro.xjet.mesh.Element3D;
import com.alnoro.xjet.texture.TexturePart;

public interface Graphics3D {	
	
	void draw3d(int stage);
	void initDraw3d();
	void done();	
	void frameFinished();

	void drawBillboard(Billboard billboard);

	void drawElement(Element3D element);	
	void drawReflectedElement(Element3D element, TexturePart reflectionTexture);

	/**
	 * Turns processing of clickable 3d elements on or off.
	 * @param enable
	 */
	void setProcess3dclickables(boolean enable);

	void setMousePos(int x, int y);
	void setScreenSize(int width, int height);

}
