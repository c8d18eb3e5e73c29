package com.alnoro.xjet.texture;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.graphics.JXPLMGraphics;
import com.alnoro.xjet.data.DefaultDataContainer;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.graphics.GraphicsContext;
import com.alnoro.xjet.texture.Texture.Format;
import com.alnoro.xjet.texture.TextureLoader.Image;
import com.alnoro.xjet.util.XJetLogger;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.Logger;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER;

/**
 * Renders a region of a TexturePart into its own render target each frame and reads it back
 * through pixel buffer objects, for comparison with an image.
 */
public class TextureMatcher {
	// Triple buffering
	public static final int BUFFER_COUNT = 3;
	private int[] pbos = new int[BUFFER_COUNT];
	private int fbo = 0;
	private Graphics graphics;
	private Logger LOG = XJetLogger.getLogger();

	private ByteBuffer byteBuffer = null;
	
	int textureWidth, textureHeight, textureId;
	int regionWidth, regionHeight, x=0, y=0;
	Format fmt;
	// The current frame number
	private long frame = 1;

	byte[] buffer1, buffer2;
	
	private TexturePart part;
	
	// xplm
	private static JXPLMDataRef updateRef;
	
	/**
	 * Utility for comparing a region of a TexturePart and an image byte by byte.
	 * Creates GL objects, so it needs a current GL context.
	 */
	public TextureMatcher(TexturePart part, int x, int y, int w, int h) {
		// Registered once for all matchers. update() does nothing unless this dataref holds 1.
		if (updateRef==null) {
			try {
				DefaultDataContainer c=new DefaultDataContainer(1);
				updateRef=JXPLMDataRef.register("xjet/debug/textureMatcher",1, true, c, c);				
			}
			catch (Exception e) {
				LOG.error(e);
			}
			
		}
		this.part = part;
		
		graphics=GraphicsContext.getGraphics();
		
		textureId=part.getTexture().getId();
		textureWidth=part.getTexture().getWidth();
		textureHeight=part.getTexture().getHeight();
		fmt=Format.RGBA;

		regionWidth=w;
		regionHeight=h;
		this.x=x;
		this.y=y;
		// Sized for RGBA, so an 8x8 region needs 256 bytes.
		buffer1=new byte[regionWidth*regionHeight*fmt.getComponents()];
		buffer2=new byte[regionWidth*regionHeight*fmt.getComponents()];

		fbo=graphics.getNewRenderTargetId(regionWidth,regionHeight);
		
		glGenBuffers(pbos);
		for (int i=0; i<BUFFER_COUNT; i++) {
			glBindBuffer(GL_PIXEL_PACK_BUFFER,pbos[i]);
			glBufferData(GL_PIXEL_PACK_BUFFER, regionWidth * regionHeight * fmt.getComponents(), GL_DYNAMIC_READ);
		}
		glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
		
		// bind fbo
		glBindTexture(GL_TEXTURE_2D, fbo);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glBindTexture(GL_TEXTURE_2D, 0);
		
	}
	
	/**
	 * Renders the region into the render target and reads back the previous frame's pixels.
	 * It should be called only once per frame. 
	 */
	public void update() {
		if (updateRef.getIntValue()!=1) return;
		
		// Set gstate
		graphics.setRenderTarget(fbo, true, true);
		JXPLMGraphics.setGraphicsState(false, 1, false, false, false, false, false);
		
        // Copy the texture
		glEnable(GL_TEXTURE_2D);
		glBindTexture(GL_TEXTURE_2D,textureId);
		glDisable(GL_BLEND);
		glDisable(GL_DEPTH_TEST);
		glDisable(GL_SCISSOR_TEST);
		glDisable(GL_STENCIL_TEST);
		glDisable(GL_CULL_FACE);
		
		// Region origin in texture coordinates is the part origin plus the pixel offset over
		// texture size. For example, x=256 on a 1024-wide texture adds 0.25. A part given from
		// x2 to x1 (or y2 to y1) is walked backwards.
		double u = part.getX1() + x/(double)textureWidth * Math.signum(part.getX2() - part.getX1());
		double v = part.getY1() + y/(double)textureHeight * Math.signum(part.getY2() - part.getY1());
		double w = regionWidth/(double)textureWidth * Math.signum(part.getX2() - part.getX1());
		double h = regionHeight/(double)textureHeight * Math.signum(part.getY2() - part.getY1());
		
        glBegin(GL_QUADS);
        glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        // Texture row v lands at y=regionHeight, so the region's first row ends up at the top of
        // the target.
        glTexCoord2d(u,v);      glVertex2d(0,regionHeight);
        glTexCoord2d(u + w,v);  glVertex2d(regionWidth,regionHeight);
        glTexCoord2d(u + w,v + h);  glVertex2d(regionWidth,0);
        glTexCoord2d(u,v + h);  glVertex2d(0,0);
        glEnd();
        
        // Restore the default render target
        graphics.setRenderTarget(-1, false, false);
        
        // Read the rendered pixels into the current frame's PBO
        glBindTexture(GL_TEXTURE_2D, fbo);
        // With a pack buffer bound, the zero argument below is an offset into it, so the copy
        // stays on the GPU instead of blocking.
        glBindBuffer(GL_PIXEL_PACK_BUFFER, pbos[(int) (frame%BUFFER_COUNT)]);
        glGetTexImage(GL_TEXTURE_2D, 0, fmt.toGl(),GL_UNSIGNED_BYTE, 0L);
        
        // Map the previous frame's PBO to get its pixels in CPU
        glBindBuffer(GL_PIXEL_PACK_BUFFER, pbos[(int) ((frame-1)%BUFFER_COUNT)]);
        // Frame 4 writes pbos[1] and maps pbos[0]. The mapped buffer is one frame older, which
        // gives its transfer a frame to finish. The pixels are copied into buffer1 before the
        // unmap, after which the mapped memory must not be read.
        glMapBuffer(GL_PIXEL_PACK_BUFFER,GL_READ_ONLY).get(buffer1);
        byteBuffer = ByteBuffer.wrap(buffer1);
        glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
        glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
        
        frame++;
	}
	
	/**
	 * 
	 * @param image
	 * @param tolerance Maximum tolerance per byte
	 */
	public boolean isMatch(Image image, int tolerance) {
		// Nothing has been mapped before the first update(), so no match is possible.
		if (byteBuffer==null) {
			return false;
		}
		ByteBuffer other = image.getBytes();
		// clear() resets position and limit, so both comparisons cover the whole buffers even
		// after earlier reads.
		other.clear();
		byteBuffer.clear();
		if (tolerance==0) {
			return other.equals(byteBuffer);
		}
		int capacity = other.capacity();
		int b1,b2;
		for (int i=0; i<capacity; i++) {
			b1 = other.get() & 0xff;
			b2 = byteBuffer.get() & 0xff;
			if (Math.abs(b1 - b2) > tolerance) {
				return false;
			}	
		}
		return true;
	}
	
	private String byteArrayToString(byte[] buffer) {
		StringBuilder sb=new StringBuilder("[");
		for (int i=0; i<buffer.length; i++) {
			// Masked to unsigned and padded to four characters, so 7 prints as "   7".
			String str = String.valueOf(buffer[i] & 0xff);
			for (int j=0; j<4-str.length(); j++) {
				sb.append(' ');
			}
			sb.append(str);
		}
		sb.append("]");
		return sb.toString();
	}
	
	private String pixelToStr(int i, int j, byte[] b) {
		// 4 components
		int k=(j*regionWidth+i)*4;
		StringBuilder sb=new StringBuilder("(");
		sb.append(String.valueOf(b[k] & 0Xff));
		sb.append(",");
		sb.append(String.valueOf(b[k+1] & 0Xff));
		sb.append(",");
		sb.append(String.valueOf(b[k+2] & 0Xff));
		sb.append(",");
		sb.append(String.valueOf(b[k+3] & 0Xff));
		sb.append(")");
		return sb.toString();
	}

	private void printBuffer(byte[] buffer) {
		int comps = part.getTexture().getFmt().getComponents();
		int v=0;
		// Each pixel becomes one character by its mean component value, drawing the region as one
		// log line per row.
		for (int j=0; j<regionHeight; j++) {
			StringBuilder sb=new StringBuilder("|");
			for (int i=0; i<regionWidth; i++) {
				v=0;
				for (int c=0; c<comps; c++) {
					v+=(buffer[j*regionWidth*comps+i*comps+c] & 0xff);
				}
				v/=comps;
				if (v==0) {
					sb.append(" ");
				}
				else if (v<100) {
					sb.append(".");
				}
				else if (v<200) {
					sb.append("x");
				}
				else {
					sb.append("X");
				}
			}
			sb.append("|");
			LOG.info(sb);
		}
	}
	
	
}
