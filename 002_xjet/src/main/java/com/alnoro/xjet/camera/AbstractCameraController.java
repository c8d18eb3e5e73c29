/*
 * Holds the camera handlers for one control mode and lets subclasses serve them in doUpdate.
 * Releases requested while update runs are queued and applied after doUpdate returns.
 */
package com.alnoro.xjet.camera;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCameraController implements CameraController {
	
	protected List<CameraHandler> handlers = new ArrayList<>();
	private List<CameraHandler> handlersToRelease = new ArrayList<>();
	
	private int cameraControllMode;
	private boolean updating = false;
	
	public AbstractCameraController(int cameraControllMode) {
		this.cameraControllMode = cameraControllMode;
	}
	
	public int getControlMode() {
		return cameraControllMode;
	}
	
	public void takeCamera(CameraHandler handler) {
		handlers.add(handler);		
	}

	/**
	 * Queuing avoids removing from the list that doUpdate may be iterating, which for an ArrayList
	 * would throw ConcurrentModificationException.
	 */
	public void releaseCamera(CameraHandler handler) {
		if (updating)
			handlersToRelease.add(handler);
		else
			handlers.remove(handler);
	}
	
	public void releaseAllCameras() {
		if (updating)
			handlersToRelease.addAll(handlers);
		else
			handlers.clear();
	}
	
	public void done() {
		handlers.clear();
	}
	
	public void update() { 		
		updating = true;
		doUpdate();
		updating = false;
		handlers.removeAll(handlersToRelease);
		handlersToRelease.clear();
	}
	
	public abstract void doUpdate();
	
}
