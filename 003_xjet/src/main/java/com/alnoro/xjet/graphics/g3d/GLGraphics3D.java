/*
 * Queues 3D work from callers and draws it inside the simulator's stage callbacks. drawElement,
 * drawReflectedElement and drawBillboard only append to per-frame lists. draw3d at stage 25
 * snapshots the camera datarefs and the current GL matrices, derives frustum planes from them and
 * draws the billboards. At stage 30 it draws the queued elements, placed in the flight model's
 * frame when the view is external. frameFinished empties the lists, so callers queue again every
 * frame, and setProcess3dclickables must be set before initDraw3d for the selection target and
 * pixel pack buffers to be created.
 */
package com.alnoro.xjet.graphics.g3d;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_BGRA;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER;

import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.graphics.JXPLMGraphics;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.mesh.Billboard;
import com.alnoro.xjet.mesh.Element3D;
import com.alnoro.xjet.texture.TexturePart;
import com.alnoro.xjet.util.XJetLogger;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;

public class GLGraphics3D implements Graphics3D {

	/**
	 * Looked up once in initDraw3d; if one lookup throws, the lookups after it are skipped and
	 * those fields stay null.
	 */
	private JXPLMDataRef viewX, viewY, viewZ, viewPitch, viewRoll, viewHeading, viewIsExternal, localx, localy, localz, quaternion;
	
	private JXPLMDataRef hdr_pass_dr;
	
	/**
	 * Camera position and angles copied at stage 25; billboards turn to face lastViewX, lastViewY
	 * and lastViewZ.
	 */
	private float lastViewX, lastViewY, lastViewZ;
	private float viewPitch_, viewRoll_, viewHeading_;
	
	private double localXPosition, localYPosition, localZPosition;
	/**
	 * Reused array for the four attitude quaternion components read at stage 30, so no array is
	 * allocated per frame.
	 */
	private float[] quaternions;
	
	/**
	 * Counts stage-25 calls since the last frameFinished, so billboards are drawn once per frame
	 * unless the render-type dataref reads 1.
	 */
	private int hdr_pass;
	
	public GLGraphics3D(Graphics gr) {
		this.gr = gr;
		quaternions = new float[4];
		selectionBuffer = BufferUtils.createIntBuffer(100);
	}
	
	private int mouseX, mouseY, screenWidth, screenHeight;
	
	@Override
	public void setMousePos(int mouseX, int mouseY) {
		this.mouseX = mouseX;
		this.mouseY = mouseY;
	}

	@Override
	public void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	
	/**
	 * One queued element; a non-null reflectionTexture is sphere-mapped over it in
	 * draw3dAdditions.
	 */
	private static class DrawCommand {
		Element3D element;
		TexturePart texture;
		TexturePart reflectionTexture;
		boolean clickable = false;
		DrawCommand(Element3D element) {
			this.element = element;
		}
		DrawCommand(Element3D element, TexturePart texture, TexturePart reflectionTexture) {
			this.element = element;
			this.texture = texture;
			this.reflectionTexture = reflectionTexture;
		}
		DrawCommand(Element3D element, TexturePart texture, TexturePart reflectionTexture, boolean clickable) {
			this.element = element;
			this.texture = texture;
			this.reflectionTexture = reflectionTexture;
			this.clickable = clickable;
		}
	}
	
	private List<DrawCommand> objectsToDraw = new LinkedList<DrawCommand>();
	private Matrix4f projectionMatrix = new Matrix4f();
	private Matrix4f modelMatrix = new Matrix4f();
	private Matrix4f clipMatrix = new Matrix4f();
	/**
	 * Six clip planes stored as (a, b, c, d), filled by extractMatrixes in the order right, left,
	 * bottom, top, far, near.
	 */
	private Vector4f[] frustum = new Vector4f[]{ new Vector4f(), new Vector4f(), new Vector4f(), new Vector4f(), new Vector4f(), new Vector4f() };
	/**
	 * Billboards grouped by texture id, so each group draws under one bind, since setTexture skips
	 * an id that is already bound.
	 */
	private Map<Integer, List<Billboard>> billboardsToDraw = new HashMap<Integer, List<Billboard>>();
	
	@Override
	public void draw3d(int stage) {
		if (stage == 25) {
			// Short-circuit: when the render-type dataref is 1 the counter is untouched and every
			// call draws; otherwise only the first call after frameFinished (counter 0 to 1)
			// draws, and later calls (2, 3, ...) skip.
			if (hdr_pass_dr.getIntValue() == 1 || ++hdr_pass == 1) {
				viewPitch_ = viewPitch.getFloatValue();
				viewRoll_ = viewRoll.getFloatValue();
				viewHeading_ = viewHeading.getFloatValue();
				lastViewX = viewX.getFloatValue();
				lastViewY = viewY.getFloatValue();
				lastViewZ = viewZ.getFloatValue();
				// Matrices are read before drawBillboards because its culling uses the frustum
				// planes derived here.
				extractMatrixes();
				drawBillboards();
			}
		} else if (stage == 30) {
			localXPosition = localx.getDoubleValue();
			localYPosition = localy.getDoubleValue();
			localZPosition = localz.getDoubleValue();
			// Culling is off so queued elements show both faces; the push and pop keep the
			// placement below from leaking into later drawing.
			glDisable(GL_CULL_FACE);
			glPushMatrix();
			if (viewIsExternal.getIntValue() != 0) {
				glTranslated(localXPosition, localYPosition, localZPosition);
				
				quaternion.getFloatArrayValue(0, quaternions);
				float q0 = quaternions[0];
				float q1 = quaternions[1];
				float q2 = quaternions[2];
				float q3 = quaternions[3];
				
				// Quaternion to Euler angles with q0 as the scalar part; the identity (1, 0, 0, 0)
				// gives atan2(0, 1) = 0, asin(0) = 0 and atan2(0, 1) = 0, so no rotation.
				float roll = (float) atan2(2*(q0*q1 + q2*q3), 1 - 2*(pow(q1, 2) + pow(q2, 2)));
				float pitch = (float) asin(2 * (q0*q2 - q3*q1));
				float yaw = (float) atan2(2*(q0*q3 + q1*q2) , 1 - 2*(pow(q2, 2) + pow(q3, 2)));
				
				// Radians become degrees and are applied yaw, pitch, roll in that order, with yaw
				// about -y and roll about -z.
				glRotatef((float) (yaw * 180.0 / PI), 0, -1, 0);
				glRotatef((float) (pitch * 180.0 / PI), 1, 0, 0);
				glRotatef((float) (roll * 180.0 / PI), 0, 0, -1);
			}
			if (isProcess3dclickables) {
				process3dclickables();
			}
			draw3dAdditions();
			glPopMatrix();
			glEnable(GL_CULL_FACE);
		}
	}
	
	/**
	 * Each command is moved to its origin, then turned by hpr as heading about y, pitch about x
	 * and roll about z, inside its own matrix push.
	 */
	private void draw3dAdditions() {
		// Setting global state
		JXPLMGraphics.setGraphicsState(false, 0, false, true, true, true, false);
		for (DrawCommand command : objectsToDraw) {
			glPushMatrix();				
			glTranslatef(command.element.origin.x, command.element.origin.y, command.element.origin.z);
			glRotatef(command.element.hpr.x, 0, 1, 0);
			glRotatef(command.element.hpr.y, 1, 0, 0);
			glRotatef(command.element.hpr.z, 0, 0, 1);
			glColor4f(command.element.color.x, command.element.color.y, command.element.color.z, command.element.color.w);
			if (command.reflectionTexture != null) {
				glEnable(GL_TEXTURE_2D);
				glEnable(GL_TEXTURE_GEN_S);
				glEnable(GL_TEXTURE_GEN_T);						
				// Sphere mapping derives texture coordinates from normals and the eye direction,
				// so the element needs no texture coordinates of its own.
				glTexGeni(GL_S, GL_TEXTURE_GEN_MODE, GL_SPHERE_MAP);
	    		glTexGeni(GL_T, GL_TEXTURE_GEN_MODE, GL_SPHERE_MAP);
				setTexture(command.reflectionTexture.getTexture().getId());
			}
			command.element.drawElement();
			// Texgen and texturing are switched off again so the next command without a reflection
			// draws untextured.
			if (command.reflectionTexture != null) {
				glDisable(GL_TEXTURE_GEN_S);
				glDisable(GL_TEXTURE_GEN_T);						
				glDisable(GL_TEXTURE_2D);
			}
			glPopMatrix();
		}
	}
	
	/**
	 * Side of the square selection region in pixels, and the number of pixel pack buffers in the
	 * ring.
	 */
	private static final int selBufDim = 2;
	private static final int selBufCount = 2;
	private int selectionTexture;
	private IntBuffer selectionBuffer;
	
	private int[] zBuffers = new int[selBufCount];
	private int[] pixelBuffers = new int[selBufCount];
	
	private long frame = 1;
	
	private double[] matrix = new double[16];
	private ByteBuffer zbuffer, cbuffer;
	
	private void process3dclickables() {
		
		// Keeps a selBufDim-wide window around the mouse on screen: with width 1920, mouseX 1920
		// gives XMinf 1919 and XMin 1918, and mouseX 0 gives 0.
		int XMinf = Math.max(0, mouseX - selBufDim / 2), XMin = Math.min(screenWidth - selBufDim, XMinf);
		int YMinf = Math.max(0, mouseY - selBufDim / 2), YMin = Math.min(screenHeight - selBufDim, YMinf);
		
		// Adjusting global state
		JXPLMGraphics.setGraphicsState(false, 0, false, true, true, true, true);
		
		// Drawing to the offscreen selection texture
		gr.setRenderTarget(selectionTexture, true, false);
		
		boolean isSuccess = true;
		
		// Moving the origin to mouse focus
		glMatrixMode(GL_PROJECTION);
		glGetDoublev(GL_PROJECTION_MATRIX, matrix);
		glLoadIdentity();
		// Shifts the saved projection so the window corner lands at the origin; one pixel is
		// 2/screenWidth in device units, so XMin 960 on width 1920 shifts by -1.
		glTranslatef(-(XMin * 2f) / screenWidth, -(YMin * 2f) / screenHeight, 0);
		glMultMatrixd(matrix);
		glMatrixMode(GL_MODELVIEW);
		
		glDisable(GL_BLEND);
		glEnable(GL_DEPTH_TEST);		
		gr.setRenderTarget(-1, false, false);
		
		// Readout from texture
		glBindTexture(GL_TEXTURE_2D, selectionTexture);
		
		// The texture readback is queued into buffer frame % 2 with offset 0, so it lands in the
		// bound buffer instead of client memory.
		glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[(int) (frame % pixelBuffers.length)]);
		glGetTexImage(GL_TEXTURE_2D, 0, GL_BGRA, GL_UNSIGNED_BYTE, 0);
		glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
		// Reading the pixels captured in the previous frame
		glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[(int) ((frame - 1) % pixelBuffers.length)]);
		cbuffer = glMapBuffer(GL_PIXEL_PACK_BUFFER, GL_READ_ONLY);
				
		int color = -1;
		boolean is_found = true;
		for (int i=0; i < 4;i++) {
			
			// Pixels are BGRA bytes, so offset 2 is red, 1 green and 0 blue, combined as R + G*256
			// + B*65536.
			int c = cbuffer.get(i * 4 + 2) + cbuffer.get(i * 4 + 1) * 256 + cbuffer.get(i * 4) * 256 * 256;
			
			// All four pixels of the 2x2 region must share one value; the loop stops at the first
			// pixel that differs.
			if (color == -1 || color == c)
				color = c;
			else {
				is_found = false;
				break;
			}
		}
		
		glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
		glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
				
		// Advancing frame swaps which buffer is written and which is read on the next call.
		frame++;
	}
	
	private FloatBuffer buf = BufferUtils.createFloatBuffer(16);
	private float[] data = new float[16];
	
	/**
	 * Reads both matrices from GL and extracts the view frustum's planes from their product.
	 */
	private void extractMatrixes() {
		buf.clear();
		glGetFloatv(GL_PROJECTION_MATRIX, buf);
		buf.get(data);
		projectionMatrix.set(data);
		buf.clear();
		glGetFloatv(GL_MODELVIEW_MATRIX, buf);
		buf.get(data);
		modelMatrix.set(data);
		
		// GL hands out column-major data, which set() reads as rows, so both matrices hold their
		// transposes: modelview times projection gives the transpose of projection times modelview,
		// whose columns are that product's rows.
		clipMatrix.mul(modelMatrix, projectionMatrix);
		
		Vector4f colx = new Vector4f(), coly = new Vector4f(), colz = new Vector4f(), colw = new Vector4f();
		
		// Each plane is the w column plus or minus the x, y or z column of the clip transform,
		// normalized as a whole four-vector.
		clipMatrix.getColumn(3, colw);
		clipMatrix.getColumn(0, colx);
		frustum[0].sub(colw, colx);
		frustum[0].normalize();
		frustum[1].add(colw, colx);
		frustum[1].normalize();
		clipMatrix.getColumn(1, coly);
		frustum[2].add(colw, coly);
		frustum[2].normalize();
		frustum[3].sub(colw, coly);
		frustum[3].normalize();		
		clipMatrix.getColumn(2, colz);
		frustum[4].sub(colw, colz);
		frustum[4].normalize();		
		frustum[5].add(colw, colz);
		frustum[5].normalize();		
	}

	
	@Override
	public void initDraw3d() {
		try {
			viewX = JXPLMDataRef.find("sim/graphics/view/view_x");
			viewY = JXPLMDataRef.find("sim/graphics/view/view_y");
			viewZ = JXPLMDataRef.find("sim/graphics/view/view_z");
			viewPitch = JXPLMDataRef.find("sim/graphics/view/view_pitch");
			viewRoll = JXPLMDataRef.find("sim/graphics/view/view_roll");
			viewHeading = JXPLMDataRef.find("sim/graphics/view/view_heading");
			hdr_pass_dr = JXPLMDataRef.find("sim/graphics/view/plane_render_type");
			viewIsExternal = JXPLMDataRef.find("sim/graphics/view/view_is_external");
			localx = JXPLMDataRef.find("sim/flightmodel/position/local_x");
			localy = JXPLMDataRef.find("sim/flightmodel/position/local_y");
			localz = JXPLMDataRef.find("sim/flightmodel/position/local_z");
			quaternion = JXPLMDataRef.find("sim/flightmodel/position/q");
		} catch (DataRefNotFoundException e) {
			LOG.error("Could not init draw3d. Dataref not found:" + e.toString());
		}
		
		if (isProcess3dclickables) {
		
			// Offscreen target of selBufDim by selBufDim pixels that the selection pass renders
			// into.
			selectionTexture = gr.getNewRenderTargetId(selBufDim, selBufDim);
			
			glGenBuffers(pixelBuffers);
			glGenBuffers(zBuffers);
			
			for (int i=0; i < selBufCount; i++) {
				// 2x2 pixels, 4 bytes each
				glBindBuffer(GL_PIXEL_PACK_BUFFER, pixelBuffers[i]);
				// GL_DYNAMIC_READ hints that data is written by GL and read back by the CPU
				// repeatedly.
				glBufferData(GL_PIXEL_PACK_BUFFER, 16l, GL_DYNAMIC_READ);
				glBindBuffer(GL_PIXEL_PACK_BUFFER, zBuffers[i]);
				glBufferData(GL_PIXEL_PACK_BUFFER, 16l, GL_DYNAMIC_READ);
			}

			// Unbinding makes later pixel reads target client memory again instead of these
			// buffers.
			glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
		}
	}

	@Override
	public void done() {
		// Frees the buffers only while the flag is set, matching what initDraw3d allocated if the
		// flag has not changed since.
		if (isProcess3dclickables) {
			glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
			glDeleteBuffers(zBuffers);
			glDeleteBuffers(pixelBuffers);
		}
	}
	
	private final Logger LOG = XJetLogger.getLogger();
	
	// RENDERING LOGIC	
	private Graphics gr;

	@Override
	public void frameFinished() {
		// Queues hold a single frame; resetting hdr_pass lets the next frame's stage 25 draw
		// billboards again.
		billboardsToDraw.clear();
		objectsToDraw.clear();
		hdr_pass = 0;
	}
	
	private void drawBillboards() {
		if (billboardsToDraw.isEmpty())
			return;
		
		JXPLMGraphics.setGraphicsState(true, 1, true, false, true, true, false);
		glEnable(GL_TEXTURE_2D);
		glPushAttrib(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); //Save color and depth state
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		
		for (List<Billboard> l : billboardsToDraw.values()) {
			for (Billboard b : l) {
				drawTexturedBillboard(b.texId, b.width, b.height, b.x, b.y, b.z, b.r, b.g, b.b, b.alpha, b.u1, b.v1, b.u2, b.v2);
			}
		}
		
		// Depth writes are switched back on before the saved attributes are restored.
		glDepthMask(true);
		glPopAttrib();
	}
	
	/**
	 * Turns the quad toward the camera: first a yaw about the vertical to face the viewer's
	 * horizontal direction, then a pitch up or down toward the viewer.
	 */
	private void drawTexturedBillboard(int texId, float width, float height, float x, float y, float z, float r, float g, float b, float alpha, float u1, float v1, float u2, float v2) {
        float w = width / 2;
        float h = height / 2;
        
        Vector3f dir = new Vector3f();
        Vector3f dir2 = new Vector3f();
        Vector3f cross = new Vector3f();
        Vector3f toViewer = new Vector3f();
        
        // Bounding radius is the larger half-extent: a 4 by 2 billboard is tested with radius 2.
        if(!isSphereInFrustum(x, y, z, w > h ? w : h)) return; // CULL BILLBOARDS OUTSIDE VIEWPORT
       	setTexture(texId);

        glPushMatrix();
        glTranslatef(x, y, z);
        
        //Compute the primitive direction vector 
        dir.x = 0;
        dir.y = 0;
        dir.z = 1;

        //Compute destination vector from origin
        dir2.x = lastViewX - x;
        // Only horizontal components are kept, so the first rotation is about a vertical axis; a
        // viewer straight along +z gives dir2 (0, 0, 1), angle 0 and no yaw.
        dir2.y = 0;
        dir2.z = lastViewZ - z;

        dir2.normalize();

        //Compute the cross product axis
        cross.cross(dir, dir2);

        //Compute the angle of rotation around the cross axis
        double angle = Math.acos(dir.dot(dir2));
        glRotatef((float) (angle * 180 / Math.PI), cross.x, cross.y, cross.z);
    
        //Compute view-pitch
        toViewer.x = lastViewX - x;
        toViewer.y = lastViewY - y;
        toViewer.z = lastViewZ - z;
        toViewer.normalize();
        // The angle between the horizontal direction and the full direction to the viewer is the
        // elevation; the rotation axis is -x when the viewer is above and +x when below.
        double dot2 = dir2.dot(toViewer);
        if (toViewer.y < 0)
            glRotatef((float)(Math.acos(dot2) * 180 / Math.PI), 1, 0, 0);
        else
            glRotatef((float) (Math.acos(dot2) * 180 / Math.PI), -1, 0, 0);

     //END COMPUTE BILLBOARD ROTATION
        
        glBegin(GL_QUADS);
        glColor4f(r, g, b, alpha);
        // Corners run top-left, top-right, bottom-right, bottom-left, mapping u1..u2 across and
        // v1..v2 down the quad.
        glTexCoord2f(u1, v1);
        glVertex3f(-w, h, 0);
        glTexCoord2f(u2, v1);
        glVertex3f(w, h, 0);		
        glTexCoord2f(u2, v2);
        glVertex3f(w, -h, 0);
        glTexCoord2f(u1, v2);
        glVertex3f(-w, -h, 0);
        glEnd();
        
        glPopMatrix();
	}
	
    /**
     * A sphere is rejected once its centre lies radius or more behind any plane; otherwise it
     * counts as visible.
     */
    private boolean isSphereInFrustum(float x, float y, float z, float radius) {		
 		for (int i = 0; i < 6; i++) {
 			float dist = frustum[i].x * x + frustum[i].y * y + frustum[i].z * z + frustum[i].w;
 			if (dist <= -radius) return false;
 		}
 		return true;
     }
    
    /**
     * Reads the current binding to skip redundant binds, enables texturing when nothing was bound,
     * and binds on texture unit 0.
     */
    private void setTexture(int id) {
    	int r = glGetInteger(GL_TEXTURE_BINDING_2D);
    	if (r != id) {
    		if (r == 0)
    			glEnable(GL_TEXTURE_2D);
    		JXPLMGraphics.bindTexture2d(id, 0);
    	}
    } 
    
	@Override
	public void drawBillboard(Billboard billboard) {
		List<Billboard> l;
		// A texture id seen for the first time gets a fresh list.
		if (billboardsToDraw.containsKey(billboard.texId))
			l = billboardsToDraw.get(billboard.texId);
		else {
			l = new LinkedList<Billboard>();
			billboardsToDraw.put(billboard.texId, l);
		}
		l.add(billboard);
	}	

	@Override
	public void drawElement(Element3D element) {
		objectsToDraw.add(new DrawCommand(element));
	}

	@Override
	public void drawReflectedElement(Element3D element, TexturePart texturePart) {
		objectsToDraw.add(new DrawCommand(element, null, texturePart));
	}
	
	/**
	 * Off by default; initDraw3d, draw3d and done all read it.
	 */
	private boolean isProcess3dclickables = false;

	@Override
	public void setProcess3dclickables(boolean enable) {
		this.isProcess3dclickables = enable;
	}
}
