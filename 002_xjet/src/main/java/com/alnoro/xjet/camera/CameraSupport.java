/*
 * Routes camera handlers to the controller registered for their control mode and, as a flight-loop
 * listener, updates every registered controller on each callback. A controller is keyed by its
 * control mode, so registering a second controller with the same mode replaces the first. done
 * shuts all controllers down, empties the map and stops the flight-loop callbacks.
 */
package com.alnoro.xjet.camera;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.processing.FlightLoopListener;
import com.alnoro.xjet.processing.FlightLoopSupport;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Vector3f;

public class CameraSupport implements FlightLoopListener {

	public static final int CAMERA_CONTROL_MODE_SDK = 1;
	public static final int CAMERA_CONTROL_MODE_DATAREFS = 2;
	
	public static final int COORDINATES_AIRCRAFT = 1;
	public static final int COORDINATES_WORLD_LOCAL = 2;
	
	private JXPLMDataRef theta;
	private JXPLMDataRef phi;
	private JXPLMDataRef psi;
	
	private JXPLMDataRef localX;
	private JXPLMDataRef localY;
	private JXPLMDataRef localZ;
	
	private Vector3f aircraftPos = new Vector3f();
	private Vector3f aircraftHPR = new Vector3f();
	
	private Map<Integer, CameraController> controllers = new HashMap<Integer, CameraController>();
	
	public CameraSupport() {		
		FlightLoopSupport.getInstance().registerListener(this, 20);
	}

	public void registerCameraController(CameraController controller) {
		controllers.put(controller.getControlMode(), controller);
	}
	
	public void unregisterCameraController(CameraController controller) {
		// The two-argument remove leaves the map untouched when a different controller now holds
		// that mode.
		controllers.remove(controller.getControlMode(), controller);
	}
	
	public void takeCamera(CameraHandler handler) {
		// Requires a controller registered for the handler's mode; otherwise get returns null and
		// the call throws NullPointerException.
		controllers.get(handler.getControlMode()).takeCamera(handler);
	}
	
	public void releaseCamera(CameraHandler handler) {
		controllers.get(handler.getControlMode()).releaseCamera(handler);
	}
	
	public void done() {
		for (CameraController controller : controllers.values())
			controller.done();
		controllers.clear();
		FlightLoopSupport.getInstance().unregisterListener(this);
	}

	public boolean update(float elapsedSinceLastCall, float elapsedSinceLastFlightLoop, int counter) {
		for (CameraController controller : controllers.values())
			controller.update();
		return true;
	}

	public void releaseAllCameras() {
		for (CameraController controller : controllers.values())
			controller.releaseAllCameras();
	}

}
