package com.alnoro.xjet.graphics;

import com.alnoro.xjet.AddonPlugin;
import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.font.Glyph;
import com.alnoro.xjet.subsys.ui.Geometry;
import com.alnoro.xjet.texture.Texture;
import com.alnoro.xjet.texture.TextureLoader;
import com.alnoro.xjet.util.FileUtils;
import com.alnoro.xjet.util.TransformStack3f;
import com.alnoro.xjet.util.XJetLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.vecmath.Point2f;
import javax.vecmath.Tuple2f;

import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.GLUtil;
import org.lwjgl.system.Callback;
import org.lwjgl.system.MemoryUtil;

/**
 * The Graphics implementation for LWJGL 3.
 *
 */
public class GLGraphics extends GraphicsBase {

    /**
     * The GL capabilities created for this graphics instance.
     */
    private GLCapabilities caps;

    /**
     * @return the caps
     */
    public GLCapabilities getCaps() {
        return caps;
    }
    /**
     * When set, clip rectangles are drawn instead of applied as scissor areas.
     */
    private boolean debug = false;
    private static final Logger LOG = XJetLogger.getLogger();
    /**
     * Drawing statistics.
     */
    int triangles;
    int lines;
    int textures;
    int texturesSize;
    int batches;
    int batchTex;
    int batchTrans;
    int batchNoTex;
    /**
     * The texture currently bound for the batched geometry.
     */
    int currentTexture;
    /**
     * The primitive mode of the batched geometry.
     */
    int currentMode;
    /**
     * The maximum number of vertices that the current vertex buffer can hold.
     */
    int maxVertices;
    /**
     * The current number of vertices.
     */
    int numVertices;
    /**
     * The FloatBuffer holding the vertices.
     */
    FloatBuffer vertexBuffer;
    /**
     * The FloatBuffer holding the texCoords.
     */
    FloatBuffer texBuffer;
    /**
     * The FloatBuffer holding the colors.
     */
    FloatBuffer colorBuffer;
    /**
     * Stack of transforms. We keep track of them in JAVA in order to
     * calculations of mask coordinates to the screen coordinates.
     */
    TransformStack3f transforms = new TransformStack3f();
    /**
     * The clip areas in the hierarchy of elements.
     */
    Stack<Geometry> clipStack = new Stack<Geometry>();
    /**
     * Whether framebuffer objects can be used as render targets.
     */
    boolean fboAvailable = true;
    /**
     * Whether the separate blend functions, blend equations and blend color
     * may be used.
     */
    boolean advancedBlendingAvailable;
    /**
     * Framebuffer textures IDs mapped to Framebuffer ids.
     */
    Map<Integer, Integer> fboByTex = new HashMap<Integer, Integer>();
    /**
     * The Renderbuffer object handles.
     */
    Stack<Integer> RBOs = new Stack<Integer>();
    /**
     * The ID of the framebuffer initially - used only if FBO supported.
     */
    int defaultFbo;
    /**
     * The framebuffer texture id for the mode we currently render into - see
     * setRenderTarget.
     */
    int currentFboTex;

    @Override
    public void drawBegin() {
        // set up the GL capabilities for this thread
        GL.setCapabilities(caps);

        // The full attribute push comes before initShaders and the state changes below, so
        // drawEnd's glPopAttrib undoes all of them.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        if (!shaderInitCalled) {
            initShaders();
            shaderInitCalled = true;
        }
        // Client state, including the vertex arrays and their pointers, is saved separately and
        // restored by glPopClientAttrib in drawEnd.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_ALL_ATTRIB_BITS);

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

        // The buffers survive between frames, so GL is pointed at them again. Before the first
        // reserveSpace they are null and are pointed there instead.
        if (vertexBuffer != null) {
            GL11.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
            GL11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texBuffer);
            GL11.glColorPointer(4, GL11.GL_FLOAT, 0, colorBuffer);
        }

        // reset the statistics
        triangles = 0;
        lines = 0;
        batches = 0;
        batchTex = 0;
        batchTrans = 0;
        batchNoTex = 0;

        numVertices = 0;
        currentTexture = -1;
        // the default is triangle array

        currentMode = GL11.GL_TRIANGLES;

        transforms.clear();
        // INFINITE stays at the bottom. pushTransform adds a copy above it, and drawEnd's
        // popTransform removes the copy, applies INFINITE again and so disables scissoring.
        clipStack.clear();
        clipStack.push(Geometry.INFINITE);
        pushTransform();
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_NICEST);
        GL11.glLineWidth(1);
        lineWidth = 1;
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    @Override
    public void drawEnd() {
    	// Draws the remaining geometry and pops the matrix pushed in drawBegin. This runs before
    	// the attributes are popped, so the last batch uses this frame's state.
    	popTransform();

    	GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
    	GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
    	GL11.glPopAttrib();
    	GL11.glPopClientAttrib();
    }

    /**
     * Draws the geometry accumulated so far.
     */
    private void dumpBuffers() {
        if (numVertices > 0) {
            // Draws every queued vertex with the current mode, texture, program, matrix and blend
            // state, so callers flush before changing any of these.
            GL11.glDrawArrays(currentMode, 0, numVertices);
            numVertices = 0;
            ++batches;
            // clear() only resets position and limit; the buffers and maxVertices are kept for the
            // next batch.
            vertexBuffer.clear();
            texBuffer.clear();
            colorBuffer.clear();
        }
    }

    @Override
    public int loadTexture(InputStream imageData, int[] dimensions) throws IOException {
        return loadTexture(imageData, dimensions, Texture.WrapMode.CLAMP_TO_EDGE, Texture.Format.RGBA);
    }

    @Override
    public int loadTexture(InputStream imageData, int[] dimensions,
            Texture.WrapMode wrapmode, Texture.Format format) throws IOException {
        int tex = 0;
        if (texIdGenerator != null) {
            tex = texIdGenerator.genTextureId();
        }
        // load the image into the texture

        TextureLoader.loadTexture(tex, imageData, format);
        // apply texture parameters

        switch (wrapmode) {
            case REPEAT:
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                break;
            case MIRRORED_REPEAT:
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL14.GL_MIRRORED_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL14.GL_MIRRORED_REPEAT);
                break;
            case CLAMP_TO_BORDER:
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
                break;
            case CLAMP_TO_EDGE:
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                break;
            default:
                break;
        }

        // Without a texIdGenerator tex stays 0 and -1 is returned, even though the wrap parameters
        // above were applied.
        if (tex == 0) {
            return -1;
        }

        // Binds the new texture, flushing pending geometry, so the size queries below read this
        // texture.
        setTexture(tex);

        if (dimensions != null) {
            dimensions[0] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            dimensions[1] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);

            if (dimensions[0] > 0 && dimensions[1] > 0) {
                // texturesSize counts pixels: a 256 by 128 texture adds 32768. Like textures, it
                // is reset in init() and not in drawBegin().
                texturesSize += dimensions[0] * dimensions[1];
            }
        }

        ++textures;
        return tex;
    }

    @Override
    public int genTexture(int w, int h, Texture.WrapMode wrapmode, Texture.Format format) {
        int textureId = 0;
        if (texIdGenerator != null) {
            textureId = texIdGenerator.genTextureId();
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);

        // scaling params - when texture is scaled for smaller/larger size
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);

        // wrapping params - when texture coords is lower than 0.0 or higher than 1.0
        // clamp to edge
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        // The zero-filled buffer is w * h * components bytes: 64 by 32 with 4 components gives
        // 8192.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format.toGl(), w, h, 0, format.toGl(), GL11.GL_UNSIGNED_BYTE, BufferUtils.createByteBuffer(w * h * format.getComponents()));

        return textureId;
    }

    /**
     * Sets a certain texture.
     *
     * @param tex The id of the texture.
     */
    private void setTexture(int tex) {
        // currentTexture caches the last bound texture. drawBegin sets it to -1, so the first call
        // in a frame always binds, even for id 0.
        if (currentTexture == tex) {
            return;
        }
        // dumpBuffers() has to be first otherwise
        // currentTexture will change and errors will arrive
        if (numVertices != 0) {
            // batchTex counts only flushes forced by a texture change while vertices were pending.
            ++batchTex;
        }
        dumpBuffers();

        // Enabled again each time because disableTexture may have turned 2D texturing off.
        GL11.glEnable(GL11.GL_TEXTURE_2D);

        if (texBinder != null) {
            texBinder.binTexture(tex);
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        }

        currentTexture = tex;
    }

    @Override
    public void freeTexture(int id) {
        GL11.glDeleteTextures(id);
    }

    @Override
    public float getTextWidth(Font f, String str) {
        return f.getTextWidth(str);
    }

    @Override
    public void drawText(Font f, float x, float y, String str, float r, float g, float b, float a, float letterSpacing) {
        drawText(f, x, y, str, 0, 0, 10000.0f, 10000.0f, r, g, b, a, false, letterSpacing);
    }

    @Override
    public void drawTextClipped(Font f, float x, float y, String str, float clipX, float clipY, float clipWidth, float clipHeight,
            float r, float g, float b, float a) {
        drawText(f, x, y, str, clipX, clipY, clipWidth, clipHeight, r, g, b, a, true, 1.0f);
    }

    /**
     * Draws text on screen with specific coordinates, color and clipping area.
     *
     * @param f The Font to be used.
     * @param x The X coordinate on the screen.
     * @param y The Y coordinate on the screen.
     * @param str The String that is to be drawn.
     * @param clipX Left X of the clip.
     * @param clipY Top Y of the clip.
     * @param clipWidth Text clip width
     * @param clipHeight Text clip height
     * @param r The red value of the color.
     * @param g The green value of the color.
     * @param b The blue value of the color.
     * @param a The alpha value of the color.
     * @param clip Whether the glyphs are drawn clipped.
     * @param spacing Factor applied to the advance and kerning of each glyph.
     */
    private void drawText(Font f, float x, float y, String str, float clipX,
            float clipY, float clipWidth, float clipHeight, float r, float g,
            float b, float a, boolean clip, float spacing) {
        // Flushes first so earlier geometry is not drawn with the distance-field program selected
        // below.
        dumpBuffers();

        // Without the programs (initShaders failed) program 0 draws the glyphs as plain textures.
        switch (f.getDrawType()) {
            case DISTANCE_FIELD:
                GL20.glUseProgram(dfProgram == null ? 0 : ((GLProgram) dfProgram).programObj);
                break;
            case DISTANCE_FIELD_SHADOW:
                GL20.glUseProgram(dfShadowProgram == null ? 0 : ((GLProgram) dfShadowProgram).programObj);
                break;
            default:
                break;
        }
        float xx = x;
        float scale = f.getScale();

        float base = f.getBase();

        int[] padding = f.getPadding();

        Texture texture = f.getTexturePart().getTexture();
        float tw = texture.getWidth();
        float th = texture.getHeight();

        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            Glyph glyph = f.getGlyph(ch);

            // Characters without a glyph draw nothing and neither move the pen nor apply kerning.
            if (glyph != null) {
                // padding is read as left, top, right, bottom: the atlas rectangle grows by
                // padding[0] and padding[2] across and by padding[1] and padding[3] down.
                float x2 = glyph.x - padding[0];
                float y2 = glyph.y - padding[1];
                float w2 = glyph.width + padding[0] + padding[2];
                float h2 = glyph.height + padding[1] + padding[3];

                float x3 = glyph.xOffset * scale;
                // This works out to yMod = y + base - glyph.yOffset * scale. For base 20, yOffset
                // 4 and scale 1 the glyph starts at y + 16, and the negative height below extends
                // it toward smaller Y.
                float y3 = base - (glyph.yOffset + h2) * scale;
                float xMod = xx + x3;
                float yMod = y + h2 * scale + y3;

                // Once the pen passes the right edge of the clip the rest of the string is
                // skipped. Unclipped calls pass a 10000 by 10000 area, so their text also stops
                // past x 10000.
                if (xMod > clipX + clipWidth) {
                    break;
                }

                if (clip) {
                    if (xMod + w2 >= clipX) {
                        // Texture coordinates are divided by the atlas size: glyph.x 64 with
                        // padding[0] 2 on a 256-wide atlas gives u = 62 / 256.
                        drawTexturedRectangleClipped(texture.getId(),
                                xMod, yMod, x2 / tw, y2 / th, w2 * scale,
                                -h2 * scale, w2 / tw, h2 / th, clipX, clipY,
                                clipWidth, clipHeight, r, g, b, a);
                    }
                } else {
                    drawTexturedRectangle(texture.getId(), xMod, yMod, x2 / tw,
                            y2 / th, w2 * scale, -h2 * scale, w2 / tw, h2 / th,
                            r, g, b, a);
                }

                // The advance is multiplied by both the font scale and spacing; the kerning below
                // is only multiplied by spacing.
                xx += scale * glyph.xAdvance * spacing;

                if (i < str.length() - 1) {
                    // Kerning pairs with the next character, so the last character gets none.
                    xx += f.getPairKerning(ch, str.charAt(i + 1)) * spacing;
                }
            }
        }
        // Flushes while the program is still in use, so the glyphs are drawn with it before it is
        // unbound.
        dumpBuffers();

        switch (f.getDrawType()) {
            case DISTANCE_FIELD:
            case DISTANCE_FIELD_SHADOW:
                GL20.glUseProgram(0);
                break;
            default:
                break;
        }

    }

    @Override
    public void drawTexturedTriangle(int texid, float x1, float y1, float u1,
            float v1, float r1, float g1, float b1, float a1, float x2,
            float y2, float u2, float v2, float r2, float g2, float b2,
            float a2, float x3, float y3, float u3, float v3, float r3,
            float g3, float b3, float a3) {
        // Texture first, then mode: each flushes on change, so a batch only ever holds one texture
        // and one mode.
        ++triangles;
        setTexture(texid);
        setMode(GL11.GL_TRIANGLES);
        addVertex(x1, y1, r1, g1, b1, a1, u1, v1);
        addVertex(x2, y2, r2, g2, b2, a2, u2, v2);
        addVertex(x3, y3, r3, g3, b3, a3, u3, v3);
    }

    /**
     * Sets the type of geometry to be used.
     *
     * @param mode This is the mode to be used. Everything drawn before the mode
     * is changed will be rendered first.
     */
    private void setMode(int mode) {
        if (currentMode == mode) {
            return;
        }
        dumpBuffers();

        currentMode = mode;
    }

    /**
     * Adds a vertex to the current geometry.
     *
     * @param x The X coordinate of the vertex.
     * @param y The Y coordinate of the vertex.
     * @param r The red value of the vertex color.
     * @param g The green value of the vertex color.
     * @param b The blue value of the vertex color.
     * @param a The alpha value of the vertex color.
     * @param u The U coordinate of the texture of the vertex.
     * @param v The V coordinate of the texture of the vertex.
     */
    private void addVertex(float x, float y, float r, float g, float b,
            float a, float u, float v) {
        reserveSpace(1);

        vertexBuffer.put(x);
        vertexBuffer.put(y);
        texBuffer.put(u);
        texBuffer.put(v);
        colorBuffer.put(r);
        colorBuffer.put(g);
        colorBuffer.put(b);
        colorBuffer.put(a);

        ++numVertices;
    }

    /**
     * Make sure there is enough room to allocate the number of wanted vertices.
     * If not we allocate more.
     *
     * @param wantedNumVerts The space we want to allocate.
     */
    private void reserveSpace(int wantedNumVerts) {
        if (numVertices + wantedNumVerts <= maxVertices) {
            return;
        }

        // Grows in whole blocks of 1024 vertices, one block more than wantedNumVerts fills. With
        // maxVertices 1024 and one vertex wanted it becomes 2048, giving 4096 floats for positions
        // and for texture coordinates, and 8192 for colors.
        maxVertices += (wantedNumVerts / 1024 + 1) * 1024;

        vertexBuffer = reallocateFloatBuffer(vertexBuffer, maxVertices * 2);
        texBuffer = reallocateFloatBuffer(texBuffer, maxVertices * 2);
        colorBuffer = reallocateFloatBuffer(colorBuffer, maxVertices * 4);

        // The buffers were replaced, so GL is pointed at the new ones; the old pointers would
        // refer to the discarded buffers. The new buffers' positions lie after the copied
        // vertices, so GL gets their start addresses.
        GL11.glVertexPointer(2, GL11.GL_FLOAT, 0, MemoryUtil.memAddress0(vertexBuffer));
        GL11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, MemoryUtil.memAddress0(texBuffer));
        GL11.glColorPointer(4, GL11.GL_FLOAT, 0, MemoryUtil.memAddress0(colorBuffer));
    }

    /**
     * Creates new FloatBuffer and puts in the values of an old one if present.
     *
     * @param oldBuffer The old FloatBuffer.
     * @param newSize The size of the new FloatBuffer.
     * @return The created FloatBuffer.
     */
    private FloatBuffer reallocateFloatBuffer(FloatBuffer oldBuffer,
            int newSize) {
        FloatBuffer newBuff = BufferUtils.createFloatBuffer(newSize);

        // flip() limits the old buffer to the queued data, so only pending vertices are copied.
        // The new buffer's position ends right after them, ready for the next put.
        if (oldBuffer != null) {
            oldBuffer.flip();
            newBuff.put(oldBuffer);
        }

        return newBuff;
    }

    @Override
    public void pushTransform() {
        // No flush is needed because glPushMatrix copies the current matrix without changing it.
        // The top clip is duplicated so that a clipAreaScreen call at this level is undone by
        // popTransform.
        GL11.glPushMatrix();
        transforms.pushTransform();
        clipStack.push(clipStack.peek());
    }

    @Override
    public void popTransform() {
    	// Queued vertices are drawn under the inner matrix and clip before both are popped. The
    	// parent's clip is then applied to GL again.
    	dumpBuffers();
        GL11.glPopMatrix();
        transforms.popTransform();
        clipStack.pop();
        setClipRect(clipStack.peek());
    }

    @Override
    public void translateTransform(float x, float y) {
    	// The batch holds untransformed coordinates and is drawn with whatever matrix is current
    	// at flush time, so queued vertices must be drawn before the matrix changes or they would
    	// pick up the new transform.
    	dumpBuffers();
        GL11.glTranslatef(x, y, 0.0f);
        transforms.translateTransformI(x, y);
    }

    @Override
    public void scaleTransform(float sx, float sy) {
    	// Flushes for the same reason as translateTransform: queued vertices belong to the old
    	// matrix.
    	dumpBuffers();
        GL11.glScalef(sx, sy, 1.0f);
        transforms.scaleTransformI(sx, sy);
    }

    @Override
    public void rotateTransform(float angle) {
    	// The same angle goes to GL and to the Java stack, so transform() stays in step with the
    	// GL matrix.
    	dumpBuffers();
        GL11.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        transforms.rotateTransform(angle);
    }

    @Override
    public void fillTriangle(float x1, float y1, float x2, float y2, float x3,
            float y3, float r, float g, float b, float a) {
        ++triangles;
        disableTexture();

        setMode(GL11.GL_TRIANGLES);

        addVertex(x1, y1, r, g, b, a, 0.0f, 0.0f);
        addVertex(x2, y2, r, g, b, a, 0.0f, 0.0f);
        addVertex(x3, y3, r, g, b, a, 0.0f, 0.0f);
    }

    @Override
    public void drawTriangle(float x1, float y1, float r1, float g1, float b1,
            float a1, float x2, float y2, float r2, float g2, float b2,
            float a2, float x3, float y3, float r3, float g3, float b3,
            float a3) {
        ++triangles;
        disableTexture();

        setMode(GL11.GL_TRIANGLES);

        addVertex(x1, y1, r1, g1, b1, a1, 0.0f, 0.0f);
        addVertex(x2, y2, r2, g2, b2, a2, 0.0f, 0.0f);
        addVertex(x3, y3, r3, g3, b3, a3, 0.0f, 0.0f);
    }

    /**
     * Disable the 2D texture feature to draw a primitive.
     */
    private void disableTexture() {
        // Only a positive currentTexture means textured vertices may be queued. After drawBegin it
        // is -1 and is left unchanged here, while texturing is still disabled below on every call.
        if (currentTexture > 0) {
            if (numVertices > 0) {
                ++batchNoTex;
            }
            dumpBuffers();
            currentTexture = 0;
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, float r,
            float g, float b, float a) {
        drawLine(x1, y1, x2, y2, r, g, b, a, 1.0f);
    }
    private float lineWidth = 1.0f;

    /**
     * Sets the line width.
     *
     * @param width Line width in OpenGL coordinates.
     */
    private void setLineWidth(float width) {
        // lineWidth mirrors the GL line width so an unchanged width causes no flush. The flush
        // matters because glLineWidth applies to every line in the next draw, including ones
        // already queued. drawBegin resets both to 1.
        if (width != lineWidth) {
            dumpBuffers();
            GL11.glLineWidth(width);
            lineWidth = width;
        }
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, float r,
            float g, float b, float a, float lineWidth) {
        disableTexture();

        setMode(GL11.GL_LINES);
        setLineWidth(lineWidth);

        addVertex(x1, y1, r, g, b, a, 0.0f, 0.0f);
        addVertex(x2, y2, r, g, b, a, 0.0f, 0.0f);
    }

    @Override
    public void drawArc(float centerX, float centerY, float radius,
            float start, float end, int segments, float r,
            float g, float b, float a) {
        drawArc(centerX, centerY, radius, start, end, segments, r, g, b, a, 1.0f);
    }

    @Override
    public void drawArc(float centerX, float centerY, float radius,
            float start, float end, int segments, float r,
            float g, float b, float a, float lineWidth) {
        disableTexture();

        setMode(GL11.GL_LINE_STRIP);
        setLineWidth(lineWidth);

        start = (float) Math.toRadians(start);
        end = (float) Math.toRadians(end);
        // segments must be at least 1. The loop emits segments + 1 points, so start 0, end 90 and
        // segments 4 give five points 22.5 degrees apart.
        float step = (end - start) / segments;
        float segment = start;

        for (int i = 0; i <= segments; ++i) {
            // The sine is negated, so increasing angles run toward negative Y.
            addVertex(centerX + radius * (float) Math.cos(segment), centerY + radius
                    * -(float) Math.sin(segment), r, g, b, a, 0, 0);
            segment += step;
        }
        // Flushed at once because the next strip queued in the same batch would be joined to this
        // one.
        dumpBuffers();
    }

    @Override
    public void fillArc(float centerX, float centerY, float radius,
            float start, float end, int segments, float r,
            float g, float b, float a) {
        disableTexture();

        setMode(GL11.GL_TRIANGLE_FAN);

        start = (float) Math.toRadians(start);
        end = (float) Math.toRadians(end);
        float step = (end - start) / segments;
        float segment = start;

        // The centre is the fan's hub and the loop adds segments + 1 rim points, so the fan has
        // segments + 2 vertices. It is flushed at the end for the same reason as drawArc.
        addVertex(centerX, centerY, r, g, b, a, 0, 0);
        for (int i = 0; i <= segments; ++i) {
            addVertex(centerX + radius * (float) Math.cos(segment), centerY + radius
                    * -(float) Math.sin(segment), r, g, b, a, 0, 0);
            segment += step;
        }
        dumpBuffers();
    }

    @Override
    public void drawMask() {
        dumpBuffers();
        // Saves stencil state for drawMaskEnd. drawMask, drawUnderMask and drawMaskEnd are called
        // in this order, with the mask shape drawn between the first two.
        GL11.glPushAttrib(GL11.GL_STENCIL_BUFFER_BIT);
        GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        // Bit 0 of the stencil is set wherever the mask shape covers. Color writes are off, so the
        // mask itself leaves no color.
        GL11.glStencilMask(0x1);
        GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0x1);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
        GL11.glColorMask(false, false, false, false);
    }

    @Override
    public void drawUnderMask() {
        dumpBuffers();
        // GL_STENCIL_BUFFER_BIT does not save the color mask, so colors are enabled again here and
        // not by the pop in drawMaskEnd.
        GL11.glColorMask(true, true, true, true);
        // Only pixels covered by the mask pass, and the stencil is left unchanged.
        GL11.glStencilFunc(GL11.GL_EQUAL, 1, 0x1);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
    }

    @Override
    public void drawMaskEnd() {
        dumpBuffers();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        // Pops the attribute pushed in drawMask.
        GL11.glPopAttrib();
    }
    private Point2f p2f = new Point2f();

    @Override
    public void setClipArea(float x, float y, float width, float height) {
        throw new UnsupportedOperationException();
    }

    private void setClipRect(Geometry clip) {
    	
        if (!debug) {
        	dumpBuffers();
            // Geometry.INFINITE means no clip, so scissoring is turned off instead of set.
            if (clip.equals(Geometry.INFINITE)) {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            } else {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            	// glScissor takes window pixel coordinates and ignores the current matrix, so clip
            	// is already in screen space.
            	GL11.glScissor(clip.x, clip.y, clip.w, clip.h);
            }
        }else{
        	// draw the clip area instead of applying it
        	dumpBuffers();
        	// In debug mode the clip is drawn as a half-transparent red rectangle under an
        	// identity modelview, and no scissoring is applied.
        	GL11.glPushMatrix();
        	GL11.glLoadIdentity();
        	drawRectangle(clip.x, clip.y, clip.w, clip.h, 1.0f, 0.0f, 0.0f, 0.5f);
        	dumpBuffers();
        	GL11.glPopMatrix();
        }
    }

    @Override
    public void clipAreaScreen(int x, int y, int w, int h) {
        Geometry clip = new Geometry(x, y, w, h);
        // The top entry is replaced by its intersection with the new area, so nested clips can
        // only shrink. popTransform brings back the parent's area.
        clip = clipStack.pop().intersect(clip);
        clipStack.push(clip);
        setClipRect(clip);
    }

    /**
     * This method will transform a vertex coordinates using the current
     * transform stack.
     *
     * @param point The Point which is to be transformed.
     */
    @Override
    public void transform(Tuple2f point) {
        transforms.transform(point);
    }

    @Override
    public int setRenderTarget(int fboTex, boolean clear, boolean clip) {
    	dumpBuffers();
        if (!fboAvailable) {
            throw new RuntimeException("FBO not available");
        }
        // A texture id starts rendering into that texture; -1 ends it and binds the saved
        // framebuffer. Only one level is kept: a second start before the -1 call overwrites
        // defaultFbo and currentFboTex.
        if (-1 != fboTex) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            // save projection matrix
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            // Projection, modelview and all attributes are pushed here and popped in reverse order
            // in the -1 branch.
            GL11.glPushMatrix();
            // save model view
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            // save OpenGL attributes
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);

            int[] dims = new int[2];

            // bind to Texture in order to obtain width and height

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, fboTex);

            // obtain needed information from Texture object

            dims[0] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            dims[1] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);

            defaultFbo = getCurrentFbo();
            // The FBO already in fboByTex for this texture is reused.
            int fbo = getFbo(fboTex, dims[0], dims[1]);
            if (-1 == fbo) {
                throw new RuntimeException("Can't create FBO");
            }
            currentFboTex = fboTex;
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            // Unbinds the target texture so it is not sampled while it is the color attachment
            // being written. The binds above bypassed setTexture, so its cache is reset as in
            // drawBegin and the next setTexture binds again.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            currentTexture = -1;
            prepareFbo(dims[0], dims[1], clear, clip);
        } else {

            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, defaultFbo);
            // generate necessary mipmap stages
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, currentFboTex);
            // Mipmaps are rebuilt from what was just rendered into the texture.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            // restore OpenGL attributes
            GL11.glPopAttrib();
            // restore modelview
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            // restore projection
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);

            // The binds above bypassed setTexture, so the cached currentTexture is bound again to
            // keep GL in step with the cache.
            if (currentTexture > 0) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, currentTexture);
            }
        }

        // Always returns 0.
        return 0;
    }

    private void prepareFbo(int w, int h, boolean clear, boolean resetPosition) {
        GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // The clear color is opaque black; color and depth are cleared only when clear is set.
        if (clear) {
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        }
        // setup matrices
        if (resetPosition) {
            GL11.glViewport(0, 0, w, h);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            // One unit per texel, origin at the bottom-left, Y up.
            GL11.glOrtho(0, w, 0, h, -1, 1);

            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();
        }
    }

    private int getCurrentFbo() {
        return GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
    }

    private int getFbo(int tex, int w, int h) {
        // The FBO and its depth-stencil RBO are created once per texture with the size given then.
        // Later calls return the cached FBO whatever w and h are.
        if (!fboByTex.containsKey(tex)) {
            // create Render Buffer object that can hold ALL depth and stencil
            // information
            int previousRbo = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
            int rbo = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, rbo);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER,
                    GL30.GL_DEPTH24_STENCIL8, w, h);
            // The previous RBO binding is restored, as is the draw framebuffer binding below, so
            // the caller's bindings are unchanged.
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, previousRbo);

            // create and bind new FBO
            int fboId = GL30.glGenFramebuffers();

            int oldFbo = getCurrentFbo();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fboId);

            // assign tex as color attachment #0
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex,
                    0);

            // assign rbo to all the depth and stencil attachments of the framebuffer
            GL30.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER,
                    GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, rbo);

            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldFbo);

            fboByTex.put(tex, fboId);
            // Kept so done() can delete it.
            RBOs.push(rbo);

            return fboId;
        } else {
            return fboByTex.get(tex);
        }
    }

    Stack<Integer> renderTargetsIDs = new Stack<Integer>();
    int componentsRenderTargetsCounter;

    @Override
    public int getNewRenderTargetId(int width, int height) {
        int texid = 0;

        // Create a new OpenGL texture
        int previousFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);

        if (texIdGenerator != null) {
            texid = texIdGenerator.genTextureId();
        }
        //generate a byte buffer for the texture
        ByteBuffer buffer = BufferUtils.createByteBuffer(height * width * 4);
        // set the buffer to transparent blackness
        for (int i = 0; i < height * width * 4; ++i) {
            buffer.put((byte) 0);
        }
        buffer.rewind();
        // create OpenGL Image of above buffer
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texid);
        GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width,
                height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
                GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
                GL12.GL_CLAMP_TO_EDGE);
        // min vs. mag filter
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        int previousRbo = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
        int rbo = GL30.glGenRenderbuffers();

        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, rbo);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, width, height);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, previousRbo);

        // create and bind new FBO
        int fboId = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboId);

        // assign tex as color attachment #0
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texid, 0);

        // assign rbo to all the depth and stencil attachments of the framebuffer
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, rbo);

        // The previous framebuffer binding is restored.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFbo);

        // Registered in fboByTex so setRenderTarget reuses this FBO instead of creating a second
        // one.
        fboByTex.put(texid, fboId);
        RBOs.add(0, rbo);
        // Recorded so done() deletes the texture. Textures from loadTexture and genTexture are not
        // deleted there.
        renderTargetsIDs.push(texid);
        ++componentsRenderTargetsCounter;

        return texid;
    }

    @Override
    public void recreateTexture(int texid, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texid);

        // scaling params - when texture is scaled for smaller/larger size
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);

        // wrapping params - when texture coords is lower than 0.0 or higher than 1.0
        // clamp to edge

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
                GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
                GL12.GL_CLAMP_TO_EDGE);

        // The 0L pointer allocates storage without uploading any data before mipmaps are built.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height,
                0, GL11.GL_RGBA, GL11.GL_BYTE, 0L);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);

        if (currentTexture > 0) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, currentTexture);
        }
    }

    @Override
    public void setBlendFunc(int sfactor, int dfactor) {
        // Flushes so queued geometry is blended with the old factors.
        dumpBuffers();
        GL11.glBlendFunc(sfactor, dfactor);
    }

    @Override
    public void setBlendFuncSeparate(int sfactorRGB, int dfactorRGB, int sfactorAlpha, int dfactorAlpha) {
        // Ignored without advanced blending, with no flush and no error.
        if (!advancedBlendingAvailable) {
            return;
        }

        dumpBuffers();
        GL14.glBlendFuncSeparate(sfactorRGB, dfactorRGB, sfactorAlpha, dfactorAlpha);
    }

    @Override
    public void setBlendEquation(int mode) {
        if (!advancedBlendingAvailable) {
            return;
        }
        dumpBuffers();
        GL14.glBlendEquation(mode);
    }

    @Override
    public void setBlendEquationSeparate(int modeRGB, int modeAlpha) {
        if (!advancedBlendingAvailable) {
            return;
        }

        dumpBuffers();
        GL20.glBlendEquationSeparate(modeRGB, modeAlpha);
    }

    @Override
    public void resetBlending() {
        dumpBuffers();
        // The basic alpha blend is always restored; the equation is reset only when advanced
        // blending is available.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        if (!advancedBlendingAvailable) {
            return;
        }
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
    }

    @Override
    public void setBlendColor(float red, float green, float blue, float alpha) {
        if (!advancedBlendingAvailable) {
            return;
        }
        dumpBuffers();
        GL14.glBlendColor(red, green, blue, alpha);
    }
    private Callback debugProc = null;
    
    @Override
    public void init() {

        texBinder = null;
        texIdGenerator = null;
        numVertices = 0;
        vertexBuffer = null;
        texBuffer = null;
        colorBuffer = null;
        texturesSize = 0;
        textures = 0;
        lines = 0;
        triangles = 0;
        batchNoTex = 0;
        batchTrans = 0;
        batches = 0;
        currentTexture = 0;
        defaultFbo = 0;
        currentFboTex = 0;

        // In LWJGL3 threads need to "construct" the Capabilities for themselves.
        try {
            LOG.debug("About to init graphics.");
            // Runs on the thread whose GL context is current. drawBegin applies caps again with
            // GL.setCapabilities for the drawing thread.
            caps = GL.createCapabilities();
            
            // Enabled by the xjet.debugGL system property, compared case-insensitively with
            // "true". GL debug messages then go to glLog.txt in the plugin directory, and done()
            // frees the callback.
            if ("true".equals(System.getProperty("xjet.debugGL","false").toLowerCase())){
            	AddonPlugin plugin = AddonPlugin.getInstance();
            	File logFile = new File(plugin.getPluginDirectory(),"glLog.txt");
            	
        		debugProc = GLUtil.setupDebugMessageCallback(new PrintStream(new FileOutputStream(logFile)));
            	
            }
            
            
            LOG.debug("Graphics initialized.");
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so caps may remain null.
            LOG.error("Could not init graphics.");
            ex.printStackTrace();
        }
    }

    private boolean shaderInitCalled = false;

    private void initShaders() {
        // Called lazily from drawBegin so a GL context is current. Both programs share
        // distField.vert, and a failure is only logged.
        try {
            dfProgram = createProgram(FileUtils.readAll(GLGraphics.class.getResourceAsStream("distField.vert")), FileUtils.readAll(GLGraphics.class.getResourceAsStream("distField.frag")));
            dfShadowProgram = createProgram(FileUtils.readAll(GLGraphics.class.getResourceAsStream("distField.vert")), FileUtils.readAll(GLGraphics.class.getResourceAsStream("distFieldShadow.frag")));
        } catch (Exception ex) {
            LOG.warn("Could not load text shaders. Will fallback to simple font rendering.");
            LOG.debug("Error loading distant field programs.", ex);
        }
    }

    @Override
    public void drawPause() {
        // Queued geometry is drawn before other code uses the GL context.
        dumpBuffers();
    }

    @Override
    public void drawResume() {
        // Other code may have changed the array pointers during the pause, so they are set again.
        if (vertexBuffer != null) {
            GL11.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
            GL11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texBuffer);
            GL11.glColorPointer(4, GL11.GL_FLOAT, 0, colorBuffer);
        }
    }

    @Override
    public void done() {
    	if (debugProc != null){
    		debugProc.free();
    	}

        // clear() only resets positions; the buffers themselves are kept.
        if (vertexBuffer != null) {
            vertexBuffer.clear();
        }
        if (texBuffer != null) {
            texBuffer.clear();
        }
        if (colorBuffer != null) {
            colorBuffer.clear();
        }

        // Deletes every FBO from getFbo and getNewRenderTargetId, then their RBOs, then the
        // render-target textures.
        for (Integer i : fboByTex.values()) {
            GL30.glDeleteFramebuffers(i);
        }

        for (Integer i : RBOs) {
            GL30.glDeleteRenderbuffers(i);
        }

        for (Integer i : renderTargetsIDs) {
            GL11.glDeleteTextures(i);
        }
    }

    @Override
    public Program loadProgram(String vertex, String fragment) {
        return createProgram(vertex, fragment);
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public class GLProgram implements Program {

        public int programObj = 0;
        public int vertexShader = 0;
        public int fragmentShader = 0;
    }

    private GLProgram createProgram(String vSource, String fSource) {
        GLProgram retval = new GLProgram();

        try {
            retval.vertexShader = createShader(vSource, GL20.GL_VERTEX_SHADER);
            retval.fragmentShader = createShader(fSource, GL20.GL_FRAGMENT_SHADER);

            retval.programObj = GL20.glCreateProgram();

            if (retval.programObj == 0) {
                throw new RuntimeException("Could not create program object.");
            }

            GL20.glAttachShader(retval.programObj, retval.vertexShader);
            GL20.glAttachShader(retval.programObj, retval.fragmentShader);

            GL20.glLinkProgram(retval.programObj);

            if (GL20.glGetProgrami(retval.programObj, GL20.GL_LINK_STATUS) == 0) {
                String infoLog = GL20.glGetProgramInfoLog(retval.programObj);
                LOG.warn(infoLog);

                throw new RuntimeException("Could not link object.");
            }
            // Validation checks the program against the current GL state and also throws on
            // failure.
            GL20.glValidateProgram(retval.programObj);
            if (GL20.glGetProgrami(retval.programObj, GL20.GL_VALIDATE_STATUS) == 0) {
                String infoLog = GL20.glGetProgramInfoLog(retval.programObj);
                LOG.warn(infoLog);

                throw new RuntimeException("Could not validate object.");
            }
        } catch (Exception ex) {
            // Each object is deleted only if it was created. A failing createShader has already
            // deleted its own shader and leaves the field 0, so nothing is deleted twice.
            if (retval.vertexShader != 0) {
                GL20.glDeleteShader(retval.vertexShader);
            }
            if (retval.fragmentShader != 0) {
                GL20.glDeleteShader(retval.fragmentShader);
            }
            if (retval.programObj != 0) {
                GL20.glDeleteProgram(retval.programObj);
            }
            throw ex;
        }
        return retval;
    }

    private int createShader(String source, int type) {
        int retval = GL20.glCreateShader(type);
        // Returns 0 without throwing when no shader object could be created.
        if (retval == 0) {
            return 0;
        }
        GL20.glShaderSource(retval, source);
        GL20.glCompileShader(retval);

        if (GL20.glGetShaderi(retval, GL20.GL_COMPILE_STATUS) == 0) {
            GL20.glDeleteShader(retval);
            throw new RuntimeException("Error creating shader.");
        }

        return retval;
    }
}
