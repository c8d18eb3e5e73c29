/*
 * Holds scenery objects in insertion order and forwards draw, with both render types, to each one;
 * an object added twice is drawn twice, and removeObject drops only its first occurrence.
 */
package com.alnoro.xjet.scenery;

import java.util.ArrayList;

public class SceneryObjectManager {

	private ArrayList<SceneryObject> objects = new ArrayList<SceneryObject>();
	
	public void draw(int planeRenderType, int worldRenderType) {
		for (SceneryObject object : objects) {
			object.draw(planeRenderType, worldRenderType);
		}
	}
	
	public void addObject(SceneryObject object) {
		objects.add(object);
	}

	public void removeObject(SceneryObject object) {
		objects.remove(object);
	}
	
}
