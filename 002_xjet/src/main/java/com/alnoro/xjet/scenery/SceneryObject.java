/*
 * Drawable scenery item that receives both render types and notices that local coordinates
 * changed.
 */
package com.alnoro.xjet.scenery;

public interface SceneryObject {      

	void draw(int planeRenderType, int worldRenderType);
	
	void localCoordsChanged();
}
