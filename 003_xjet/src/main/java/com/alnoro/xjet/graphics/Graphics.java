package com.alnoro.xjet.graphics;

import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.texture.Texture;
import com.alnoro.xjet.texture.TextureBinder;
import com.alnoro.xjet.texture.TextureIdGenerator;
import com.alnoro.xjet.texture.TexturePart;

import java.io.IOException;
import java.io.InputStream;

import javax.vecmath.Tuple2f;

/**
 * This is an interface which describes the main graphic operations on the platform.
 *
 */
public interface Graphics {

	/**
	 * Inits the object
	 */
	void init();

	/**
	 * Does something before start of drawing
	 */
	void drawBegin();

	/**
	 *  Prepares object to finish drawing
	 */
	void drawEnd();

	/**
	 * Pauses drawing
	 */
	void drawPause();

	/**
	 * Resumes drawing
	 */
	void drawResume();

	/**
	 * Loads new texture from the input stream.
	 *
	 * @param is
	 *            The input stream which is used to load texture.
	 * @param info
	 *            This array, if specified, will fill by {@code width} and {@code
	 *            height} of new texture.
	 * @return The id of new texture
	 * @throws IOException
	 *             This method can throw IO error if can't read data
	 */
	int loadTexture(InputStream is, int[] info) throws IOException;

	/**
	 * Loads new texture using the format and wrap mode from the input stream.
	 *
	 * @param is
	 *            The input stream which is used to load texture.
	 * @param info
	 *            This array, if specified, will fill by {@code width} and {@code
	 *            height} of new texture.
	 * @param wrapMode
	 *            The wrap mode that will be used for texture.
	 * @param textureFormat
	 *            The format for new texture.
	 * @return The id of new texture
	 * @throws IOException
	 *             This method can throw IO error if can't read data
	 */
	int loadTexture(InputStream is, int[] info, Texture.WrapMode wrapMode, Texture.Format textureFormat) throws IOException;

	/**
	 * Generate new texture using width, height, wrap modes and internal format
	 *
	 * @param width
	 * @param height
	 * @param wrapMode
	 * @param format
	 * @return The id of new texture
	 */
	int genTexture(int width, int height, Texture.WrapMode wrapMode, Texture.Format format);

	/**
	 * Loads fragment and vertex shaders and create program from them
	 *
	 * @param vertSrc
	 *            The vertex shader source
	 * @param fragSrc
	 *            The fragment shader source
	 * @return The created program
	 */
	Program loadProgram(String vertSrc, String fragSrc);

	/**
	 * Release texture
	 *
	 * @param id
	 */
	void freeTexture(int id);

	/**
	 * Returns width of text on the screen measured in pixels
	 *
	 * @param font
	 *            The font which is used to measure width.
	 * @param text
	 *            The text for which is returned width.
	 * @return Width of text on the screen
	 */
	float getTextWidth(Font font, String text);

	/**
	 * @param font
	 *            The font which is used to draw the text
	 * @param x
	 *            X coordinate on the screen
	 * @param y
	 *            Y coordinate on the screen
	 * @param text
	 *            The text which will be draw
	 * @param red
	 *            Red part of color for each vertex
	 * @param green
	 *            Green part of color for each vertex
	 * @param blue
	 *            Blue part of color for each vertex
	 * @param alpha
	 *            Alpha part of color for each vertex
	 */
	void drawText(Font font, float x, float y, String text, float red, float green, float blue, float alpha);

	/**
	 * @param font
	 *            The font which is used to draw the text
	 * @param x
	 *            X coordinate on the screen
	 * @param y
	 *            Y coordinate on the screen
	 * @param text
	 *            The text which will be draw
	 * @param red
	 *            Red part of color for each vertex
	 * @param green
	 *            Green part of color for each vertex
	 * @param blue
	 *            Blue part of color for each vertex
	 * @param alpha
	 *            Alpha part of color for each vertex
	 * @param letterSpacing
	 *            The factor applied to the advance and kerning of each glyph
	 */
	void drawText(Font font, float x, float y, String text, float red, float green, float blue, float alpha, float letterSpacing);

	/**
	 * @param font
	 *            The font which is used to draw the text
	 * @param x
	 *            X coordinate on the screen
	 * @param y
	 *            Y coordinate on the screen
	 * @param text
	 *            The text which will be draw
	 * @param clipX
	 *            The minimal x coordinate of the section, which will be
	 *            drawn with the text
	 * @param clipY
	 *            The minimal y coordinate of the section, which will be drawn
	 *            with the text
	 * @param deltaX
	 *            The width of the section, which will be drawn with the text
	 * @param deltaY
	 *            The height of the section, which will be drawn with the text
	 * @param red
	 *            Red part of color for each vertex
	 * @param green
	 *            Green part of color for each vertex
	 * @param blue
	 *            Blue part of color for each vertex
	 * @param alpha
	 *            Alpha part of color for each vertex
	 */
	void drawTextClipped(Font font, float x, float y, String text, float clipX, float clipY, float deltaX, float deltaY,
			float red, float green, float blue, float alpha);

	/**
	 * Every textured shape in GraphicsBase ends up here. Each vertex takes eight values in the
	 * same order: screen x, y, texture x, y, then red, green, blue, alpha.
	 */
	void drawTexturedTriangle(int textureId, float x1, float y1, float tx1, float ty1, float red1, float green1, float blue1, float alpha1, float x2, float y2, float tx2, float ty2, float red2, float green2, float blue2, float alpha2, float x3, float y3, float tx3, float ty3, float red3, float green3, float blue3, float alpha3);

	/**
	 * Draws textured quadrilateral on the screen
	 * @param textureId The id of texture which is used to draw the quadrilateral
	 * @param x1 X coordinate on the screen for first vertex
	 * @param y1 Y coordinate on the screen for first vertex
	 * @param tx1 X coordinate on the texture for first vertex
	 * @param ty1 Y coordinate on the texture for first vertex
	 * @param red1 Red part of color for first vertex
	 * @param green1 Green part of color for first vertex
	 * @param blue1 Blue part of color for first vertex
	 * @param alpha1 Alpha part of color for first vertex
	 * @param x2 X coordinate on the screen for second vertex
	 * @param y2 Y coordinate on the screen for second vertex
	 * @param tx2 X coordinate on the texture for second vertex
	 * @param ty2 Y coordinate on the texture for second vertex
	 * @param red2 Red part of color for second vertex
	 * @param green2 Green part of color for second vertex
	 * @param blue2 Blue part of color for second vertex
	 * @param alpha2 Alpha part of color for second vertex
	 * @param x3 X coordinate on the screen for third vertex
	 * @param y3 Y coordinate on the screen for third vertex
	 * @param tx3 X coordinate on the texture for third vertex
	 * @param ty3 Y coordinate on the texture for third vertex
	 * @param red3 Red part of color for third vertex
	 * @param green3 Green part of color for third vertex
	 * @param blue3 Blue part of color for third vertex
	 * @param alpha3 Alpha part of color for third vertex
	 * @param x4 X coordinate on the screen for fourth vertex
	 * @param y4 Y coordinate on the screen for fourth vertex
	 * @param tx4 X coordinate on the texture for fourth vertex
	 * @param ty4 Y coordinate on the texture for fourth vertex
	 * @param red4 Red part of color for fourth vertex
	 * @param green4 Green part of color for fourth vertex
	 * @param blue4 Blue part of color for fourth vertex
	 * @param alpha4 Alpha part of color for fourth vertex
	 */
	void drawTexturedQuad(int textureId, float x1, float y1, float tx1, float ty1, float red1,
					   float green1, float blue1, float alpha1, float x2, float y2, float tx2,
					   float ty2, float red2, float green2, float blue2, float alpha2, float x3,
					   float y3, float tx3, float ty3, float red3, float green3, float blue3,
					   float alpha3, float x4, float y4, float tx4, float ty4, float red4,
					   float green4, float blue4, float alpha4);

	/**
	 * Screen corner (x, y) maps to texture point (tx, ty), and the opposite corner maps to (tx +
	 * textureWidth, ty + textureHeight). A negative texture span mirrors the image.
	 */
	void drawTexturedRectangle(int textureId, float x, float y, float tx, float ty, float width,
							   float height, float textureWidth, float textureHeight, float red, float green,
							   float blue, float alpha);

	/**
	 * Each vertex has its own colour. GraphicsBase builds fillRectangle from two of these calls.
	 */
	void drawTriangle(float x1, float y1, float r1, float g1, float b1, float a1, float x2,
						 float y2, float r2, float g2, float b2, float a2, float x3, float y3, float r3,
						 float g3, float b3, float a3);

	/**
	 * Transform calls affect the geometry drawn after them, and pushTransform and popTransform are
	 * declared as a pair.
	 */
	void pushTransform();
	void popTransform();
	void translateTransform(float dx, float dy);
	void scaleTransform(float x,float y);
	void rotateTransform(float angdeg);
	/**
	 * This overload has no width argument. The outlines in GraphicsBase use the lineWidth overload
	 * below.
	 */
	void drawLine(float x1, float y1, float x2, float y2, float r, float g, float b, float a);

	/**
	 * GraphicsBase draws every rectangle and rounded-frame outline through this overload, so line
	 * thickness for all outlines depends on it.
	 */
	void drawLine(float x1, float y1, float x2, float y2, float r, float g, float b, float a,
                         float lineWidth);

	void drawMask();

	void drawUnderMask();

	void drawMaskEnd();

	void setClipArea(float x, float y, float width, float height);

	void clipAreaScreen(int x,int y,int width,int height);

	void transform(Tuple2f parameter);

	int setRenderTarget(int fboTex, boolean clear,boolean clip);

	int getNewRenderTargetId(int width,int height);

	void recreateTexture(int id, int width, int height);

	/**
	 * The factors and modes are plain int codes handed to the platform; this interface does not
	 * check them. The Separate variants set RGB and alpha independently.
	 */
	void setBlendFunc(int sfactor, int dfactor);

	/**
	 * @param sFactorRGB
	 *            Specified how the red, green, and blue blending factors are
	 *            computed.
	 * @param dFactorRGB
	 *            Specified how the red, green, and blue destination blending
	 *            factors are computed.
	 * @param sFactorAlpha
	 *            Specified how the alpha source blending factor is computed.
	 * @param dFactorAlpha
	 *            Specified how the alpha destination blending factor is computed.
	 */
	void setBlendFuncSeparate(int sFactorRGB, int dFactorRGB, int sFactorAlpha, int dFactorAlpha);

	/**
	 * @param mode
	 *            Specifies how source and destination colors are combined
	 */
	void setBlendEquation(int mode);

	/**
	 * @param modeRGB
	 *            Specifies how source and destination colors are combined.
	 * @param modeAlpha
	 *            Specifies how source and destination colors are combined.
	 */
	void setBlendEquationSeparate(int modeRGB, int modeAlpha);

	void resetBlending();

	void setBlendColor(float r, float g, float b, float a);

	/**
	 * GraphicsBase gives this overload a line width of 1.
	 */
	void drawRectangle(float x, float y, float width, float height, float red, float green, float blue, float alpha);

	/**
	 * This draws an outline of four lines; use fillRectangle for a solid area.
	 */
	void drawRectangle(float x, float y, float width, float height, float red, float green, float blue, float alpha, float lineWidth);

	void fillRectangle(float x, float y, float width, float height, float red, float green, float blue, float alpha);

	/**
	 * GraphicsBase clamps roundR to half the smaller side, so an oversized radius gives a stadium
	 * or circle shape instead of crossing arcs.
	 */
	void drawRoundedFrame(float x, float y, float width, float height, float roundR, float red, float green, float blue, float alpha, float lineWidth);

	/**
	 * GraphicsBase gives this overload a line width of 1.
	 */
	void drawRoundedFrame(float x, float y, float width, float height, float roundR, float red, float green, float blue, float alpha);

	/**
	 * This uses the same roundR clamping as drawRoundedFrame. The area is filled with rectangles
	 * and quarter-circle fills.
	 */
	void fillRoundedFrame(float x, float y, float width, float height, float roundR, float red, float green, float blue, float alpha);

	/**
	 * Angles are in degrees: GraphicsBase passes 0 to 360 for a whole circle and 90-degree spans
	 * for corners. numIters sets how finely the arc is split; GraphicsBase passes
	 * ceil(sqrt(radius)) + 3.
	 */
	void drawArc(float cx, float cy, float rad, float angStart, float angEnd, int numIters, float red, float green, float blue, float alpha);

	void drawArc(float cx, float cy, float rad, float angStart, float angEnd, int numIters, float red, float green, float blue, float alpha, float lineWidth);

	/**
	 * This fills the sector between angStart and angEnd. It uses the same degree and numIters
	 * rules as drawArc.
	 */
	void fillArc(float cx, float cy, float rad, float angStart, float angEnd, int numIters, float red, float green, float blue, float alpha);

	/**
	 * GraphicsBase draws this as a drawArc call from 0 to 360 degrees.
	 */
	void drawCircle(float cx, float cy, float rad, int numIters, float red, float green, float blue, float alpha);

	/**
	 * GraphicsBase draws this as a fillArc call from 0 to 360 degrees.
	 */
	void fillCircle(float cx, float cy, float rad, int numIters, float red, float green, float blue, float alpha);

	/**
	 * The texture coordinates come from the part's X1/Y1/X2/Y2 corners. With flipV set,
	 * GraphicsBase swaps Y1 and Y2 so the image is drawn upside down.
	 */
	void drawTexture(TexturePart part, float x, float y, float width, float height, float red, float green, float blue, float alpha, boolean flipV);

	/**
	 * Sets special binder which will bind texture to the platform.
	 *
	 * @param texBinder The new texture binder
	 */
	void setTexureBinder(TextureBinder texBinder);

	/**
	 * Set special generator which generates ID for texture objects.
	 *
	 * @param texIdGenerator The new texture ID generator
	 */

	void setTextureIdGenerator(TextureIdGenerator texIdGenerator);

	void done();

	void setDebug(boolean mDebug);

	/**
	 * One colour covers the whole triangle, unlike drawTriangle, which takes a colour per vertex.
	 */
	void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3, float red, float green, float blue, float alpha);
}
