/*
 * Contract for an object that owns the camera handlers of one control mode and updates them.
 */
package com.alnoro.xjet.camera;

public interface CameraController {
	
	public int getControlMode();
	
	public void takeCamera(CameraHandler handler);
	public void releaseCamera(CameraHandler handler);
	public void releaseAllCameras();
	
	public void update();
	public void done();
	
}
