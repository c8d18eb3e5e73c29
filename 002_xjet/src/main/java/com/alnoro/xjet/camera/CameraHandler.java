/*
 * Contract for code that edits camera position and rotation; updateCamera returns the flag
 * constants combined as distinct bits with bitwise OR.
 */
package com.alnoro.xjet.camera;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public interface CameraHandler {
	
	public int CAMERA_RELEASE = 1;
	public int CAMERA_POS_UPDATED = 2;
	public int CAMERA_ROT_UPDATED = 4;
	
	public int getCoordinateSystem();
	public int getControlMode();
			
	public int updateCamera(Point3f pos, Vector3f rot, boolean force);
		
}
