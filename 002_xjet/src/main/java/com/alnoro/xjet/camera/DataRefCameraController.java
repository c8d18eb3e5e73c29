/*
 * Serves camera handlers through the pilot's head datarefs. Each update reads head position and
 * rotation, lets aircraft-coordinate handlers edit them directly, converts them to world-local
 * coordinates for the remaining handlers, and converts back only what those handlers changed. The
 * datarefs are written only for the parts some handler reported as updated, and handlers returning
 * the release flag are queued for removal by the base class.
 */
package com.alnoro.xjet.camera;

import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.util.XPlaneCoordsUtil;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

public class DataRefCameraController extends AbstractCameraController {
	
	private JXPLMDataRef pilotsHeadX;
	private JXPLMDataRef pilotsHeadY;
	private JXPLMDataRef pilotsHeadZ;
	
	private JXPLMDataRef pilotsHeadPsi;
	private JXPLMDataRef pilotsHeadThe;
	private JXPLMDataRef pilotsHeadPhi;
	
	private Vector3f aircraftPos = new Vector3f();
	private Vector3f aircraftHPR = new Vector3f();
	
	private XPlaneCoordsUtil coordUtil;
	
	/**
	 * Any missing dataref aborts construction with an unchecked exception that wraps the lookup
	 * failure.
	 */
	public DataRefCameraController(XPlaneCoordsUtil coordUtil) throws RuntimeException {
		super(CameraSupport.CAMERA_CONTROL_MODE_DATAREFS);
		try {
				pilotsHeadX = JXPLMDataRef.find("sim/graphics/view/pilots_head_x");
		    	pilotsHeadY = JXPLMDataRef.find("sim/graphics/view/pilots_head_y");
		    	pilotsHeadZ = JXPLMDataRef.find("sim/graphics/view/pilots_head_z");
		    	
		    	pilotsHeadPsi = JXPLMDataRef.find("sim/graphics/view/pilots_head_psi");
		    	pilotsHeadThe = JXPLMDataRef.find("sim/graphics/view/pilots_head_the");
		    	pilotsHeadPhi = JXPLMDataRef.find("sim/graphics/view/pilots_head_phi");
		    	this.coordUtil = coordUtil;		    	
		} catch(DataRefNotFoundException e) {
			throw new RuntimeException("Could not init camera controller", e);
		}		
	}
	
	/**
	 * Reused on each update and handed to handlers as they are, so handler edits land here and are
	 * what gets written back.
	 */
	private Point3f cameraPos = new Point3f();
	private Vector3f cameraRot = new Vector3f();

	private Vector3f cameraVect = new Vector3f();
	private Vector3f transCameraVect = new Vector3f();
	private Matrix4f rotationMatrix = new Matrix4f();
		
	private Point3f transCameraPos = new Point3f();
	private Vector3f transCameraRot = new Vector3f();
	
	private Point3f p2 = new Point3f();
	private Vector3f vect = new Vector3f();
	
	/**
	 * Refreshes the shared cameraPos from the datarefs and copies its values into the caller's
	 * tuple.
	 */
	public void getCameraPosition(Tuple3f posOut) {
		cameraPos.set(pilotsHeadX.getFloatValue(), pilotsHeadY.getFloatValue(), pilotsHeadZ.getFloatValue());
		posOut.set(cameraPos);
	}
	
	public void getCameraRotation(Tuple3f rotOut) {
		// Rotation is packed as x = psi, y = the, z = phi, the same order doUpdate uses for
		// handlers and for writing back.
		cameraRot.set(pilotsHeadPsi.getFloatValue(), pilotsHeadThe.getFloatValue(), pilotsHeadPhi.getFloatValue());
		rotOut.set(cameraRot);
	}
	
	private Matrix4f tempMatrix = new Matrix4f();
	
	@Override
	public void doUpdate() {				
		// With no handlers, the datarefs are neither read nor written.
		if (handlers.isEmpty()) return;
		
		coordUtil.getAircraftPos(aircraftPos);
		coordUtil.getAircraftHPR(aircraftHPR);
		
		cameraPos.set(pilotsHeadX.getFloatValue(), pilotsHeadY.getFloatValue(), pilotsHeadZ.getFloatValue());
		cameraRot.set(pilotsHeadPsi.getFloatValue(), pilotsHeadThe.getFloatValue(), pilotsHeadPhi.getFloatValue());
				
		int updateFlags = 0;
		boolean modifyCoordinatesWorld =  false;		
		
		for (CameraHandler handler : handlers) 
			if (handler.getCoordinateSystem() == CameraSupport.COORDINATES_AIRCRAFT) {
				// When doUpdate runs through update, a handler that returns the release flag is
				// removed only after the loop, because the updating flag is set.
				int flags = handler.updateCamera(cameraPos, cameraRot, false);
				if ((flags & CameraHandler.CAMERA_RELEASE) > 0)
					releaseCamera(handler);
				updateFlags |= flags;
			} else
				modifyCoordinatesWorld = true;
		
		int worldUpdateFlags = 0;
		if (modifyCoordinatesWorld) {
		
			// Conversion happens after the aircraft pass, so world handlers see the edits made by
			// aircraft handlers, and each world handler also sees the edits of earlier world
			// handlers.
			coordUtil.aircraftToWorld(cameraPos, transCameraPos);					
			coordUtil.aircraftToWorldHPR(cameraRot, transCameraRot);

			for (CameraHandler handler : handlers) 
				if (handler.getCoordinateSystem() == CameraSupport.COORDINATES_WORLD_LOCAL) {
					int flags = handler.updateCamera(transCameraPos, transCameraRot, false);
					if ((flags & CameraHandler.CAMERA_RELEASE) > 0)
						releaseCamera(handler);
					worldUpdateFlags |= flags; 
				}
			
			// only world-coordinate changes need converting back to aircraft coordinates
			if ((worldUpdateFlags & CameraHandler.CAMERA_POS_UPDATED) > 0)
				coordUtil.worldToAircraft(transCameraPos, cameraPos);
			if ((worldUpdateFlags & CameraHandler.CAMERA_ROT_UPDATED) > 0)
				coordUtil.worldToAircraftHPR(transCameraRot, cameraRot);
			
		}

		// Example: an aircraft handler returns 2 and a world handler returns 5 (4 plus 1), giving
		// 7. The position comes from the aircraft pass, the rotation from the converted world
		// values, and the world handler is released. If both passes set the position, the
		// converted world value overwrites it.
		updateFlags |= worldUpdateFlags;

		if ((updateFlags & CameraHandler.CAMERA_POS_UPDATED) > 0) {
			pilotsHeadX.setFloatValue(cameraPos.x);
			pilotsHeadY.setFloatValue(cameraPos.y);
			pilotsHeadZ.setFloatValue(cameraPos.z);
		}
		if ((updateFlags & CameraHandler.CAMERA_ROT_UPDATED) > 0) {
			pilotsHeadPsi.setFloatValue(cameraRot.x);
			pilotsHeadThe.setFloatValue(cameraRot.y);
			pilotsHeadPhi.setFloatValue(cameraRot.z);
		}
		
	}
	
}
