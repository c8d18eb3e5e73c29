/*
 * Loads the simulator's current 3D world and projection matrices into OpenGL, so that later
 * drawing uses the simulator's camera. The singleton constructor looks up the datarefs once and
 * stores them in static fields. On each call, setupDraw reads both matrices into reusable 16-float
 * arrays and loads them into the projection and modelview matrix stacks.
 */
package com.alnoro.xjet.scenery;

import com.alnoro.jxplm.data.JXPLMDataRef;

import static org.lwjgl.opengl.GL11.GL_MODELVIEW;
import static org.lwjgl.opengl.GL11.GL_PROJECTION;
import static org.lwjgl.opengl.GL11.glLoadMatrixf;
import static org.lwjgl.opengl.GL11.glMatrixMode;

public class Pseudo3dDrawHelper {

	private static JXPLMDataRef
	s_pos_x = null
	,s_pos_y = null
	,s_pos_z = null
	,s_matrix_wrl = null
	,s_matrix_proj = null
	,s_screen_width = null
	,s_screen_height = null
	;
	
	private Pseudo3dDrawHelper() {
		try {
			s_pos_x = JXPLMDataRef.find("sim/flightmodel/position/local_x");
			s_pos_y = JXPLMDataRef.find("sim/flightmodel/position/local_y");
			s_pos_z = JXPLMDataRef.find("sim/flightmodel/position/local_z");
			s_matrix_wrl = JXPLMDataRef.find("sim/graphics/view/world_matrix");
			s_matrix_proj = JXPLMDataRef.find("sim/graphics/view/projection_matrix_3d");
			s_screen_width = JXPLMDataRef.find("sim/graphics/view/window_width");
			s_screen_height = JXPLMDataRef.find("sim/graphics/view/window_height");
		} catch (Exception e) {
			// Any failed lookup aborts construction, so inst stays null and the next getInstance
			// call tries again.
			throw new RuntimeException("Could not init graphics datarefs.", e);
		}
	}
	
	private static Pseudo3dDrawHelper inst;
	private static float[] mv = new float[16];
	private static float[] proj = new float[16];
	
	public static Pseudo3dDrawHelper getInstance() {
		if (inst == null) {
			inst = new Pseudo3dDrawHelper();
		}
		return inst;
	}
	
	public void setupDraw() {
		float[] planePos = new float[] {
			s_pos_x.getFloatValue()
			,s_pos_y.getFloatValue()
			,s_pos_z.getFloatValue()
			,1.0f
			};
		// Reads 16 floats from offset 0 into the shared static buffers, which every call
		// overwrites.
		s_matrix_wrl.getFloatArrayValue(0, mv);
		s_matrix_proj.getFloatArrayValue(0, proj);
		
		glMatrixMode(GL_PROJECTION);
		glLoadMatrixf(proj);
		
		glMatrixMode(GL_MODELVIEW);
		glLoadMatrixf(mv);
	}
	
}
