/*
 * Loads each named scenery object through ScenerySubsystem.loadSceneryObject and pairs the
 * resulting reference with its world positions in a DSFObjEntry. Names that cannot be found are
 * logged and skipped, so objectInstances can hold fewer entries than the input map, in the map's
 * iteration order.
 */
package com.alnoro.xjet.scenery;

import com.alnoro.jxplm.scenery.JXPLMDrawInfo;
import com.alnoro.jxplm.scenery.JXPLMObjectRef;
import com.alnoro.jxplm.scenery.ObjectRefNotFoundException;
import com.alnoro.xjet.util.XJetLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class DSFObjects {
	
	private static final Logger LOG = XJetLogger.getLogger();

	class DSFObjEntry {
		
		/**
		 * Stores the position array as given, without copying it.
		 */
		DSFObjEntry(JXPLMObjectRef obj, Point3d[] worldPos) {
			this.obj = obj;
			this.worldPos = worldPos;
		}
		
		JXPLMObjectRef obj;
		/**
		 * All positions in this array share one object reference.
		 */
		Point3d[] worldPos;
		
		JXPLMDrawInfo[] drawInfo;
		
	}
	
	List<DSFObjEntry> objectInstances = new LinkedList<DSFObjEntry>();
	
	/**
	 * List of scenery objects from DSF file
	 * 
	 * @param ssys subsystem used to load the objects
	 * @param objects object names mapped to their world positions
	 */
	public DSFObjects(ScenerySubsystem ssys, Map<String, Point3d[]> objects) {
		Iterator<Map.Entry<String, Point3d[]>> i = objects.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, Point3d[]> n = i.next();
			String objectName = n.getKey();
			Point3d[] positions = n.getValue();
			
			try {
				JXPLMObjectRef obj = ssys.loadSceneryObject(objectName);
				objectInstances.add(new DSFObjEntry(obj, positions));
			} catch (ObjectRefNotFoundException e) {
				LOG.log(Level.ERROR, "Could not load object.", e);
			}
		}
	}

}
