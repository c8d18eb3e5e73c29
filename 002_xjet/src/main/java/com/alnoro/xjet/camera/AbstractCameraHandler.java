/*
 * Base for camera handlers that stores the control mode used to pick a controller and the
 * coordinate system in which the handler receives camera values.
 */
package com.alnoro.xjet.camera;

public abstract class AbstractCameraHandler implements CameraHandler {

	private int controlMode;
	private int coordinateSystem;

	public AbstractCameraHandler(int controlMode, int coordinateSystem) {
		this.controlMode = controlMode;
		this.coordinateSystem = coordinateSystem;
	}

	@Override
	public int getCoordinateSystem() {
		return coordinateSystem;
	}

	@Override
	public int getControlMode() {
		return this.controlMode;
	}

}
