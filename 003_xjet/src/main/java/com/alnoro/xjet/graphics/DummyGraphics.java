/*
 * Implements the Graphics interface with working texture-id bookkeeping only: the two-argument
 * loadTexture hands out increasing integer ids and freeTexture accepts any id without effect.
 * Every other member, including init, the frame and transform calls, blending, masking, render
 * targets, text and all shape drawing, throws UnsupportedOperationException. It can therefore back
 * code that only loads and frees textures through that overload; any path that draws, measures
 * text, sets up the renderer or builds programs fails at its first such call.
 */
package com.alnoro.xjet.graphics;

import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.texture.Texture;
import com.alnoro.xjet.texture.TextureBinder;
import com.alnoro.xjet.texture.TextureIdGenerator;
import com.alnoro.xjet.texture.TexturePart;
import com.alnoro.xjet.util.XJetLogger;

import java.io.IOException;
import java.io.InputStream;

import javax.vecmath.Tuple2f;

import org.apache.logging.log4j.Logger;

public class DummyGraphics implements Graphics {

    private Logger logger = XJetLogger.getLogger();
    /**
     * Counter behind the ids returned by loadTexture; it starts at 0, so the first id is 1, and it
     * is never decremented, so ids are not reused after freeTexture.
     */
    private int texSeq = 0;

    /**
     * Throws, as does drawEnd, so a caller that brackets its drawing in drawBegin/drawEnd fails
     * before any geometry is submitted.
     */
    @Override
    public void drawBegin() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawEnd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Ignores both the stream and the offset array and does not read from either, so three calls
     * return 1, 2 and 3 whatever data is passed.
     */
    @Override
    public int loadTexture(InputStream s, int[] offset) {
        texSeq++;
        return texSeq;
    }

    /**
     * Does nothing, leaving the id counter untouched; freeing an id that was never handed out is
     * accepted silently.
     */
    @Override
    public void freeTexture(int textureId) {
    }

    /**
     * Throws instead of measuring; Font.getTextWidth computes widths from glyph advances and
     * kerning without any Graphics call.
     */
    @Override
    public float getTextWidth(Font txtRndr, String text) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawText(Font txtRndr, float x, float y, String text, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawTexturedTriangle(int textureId, float x, float y, float u, float v, float r, float g, float b, float a, float x1, float y1, float u1, float v1, float r1, float g1, float b1, float a1, float x2, float y2, float u2, float v2, float r2, float g2, float b2, float a2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The transform calls (push, pop, translate, scale, rotate and transform of a point) all
     * throw, so no transform state is ever kept by this class.
     */
    @Override
    public void pushTransform() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void popTransform() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void translateTransform(float x, float y) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void scaleTransform(float x, float y) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void rotateTransform(float phi) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawTriangle(float x, float y, float r, float g, float b, float a, float x1, float y1, float r1, float g1, float b1, float a1, float x2, float y2, float r2, float g2, float b2, float a2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawLine(float px, float py, float rx, float ry, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Masking is a three-step sequence of drawMask, drawUnderMask and drawMaskEnd; each step
     * throws here, so the sequence stops at its first call.
     */
    @Override
    public void drawMask() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawUnderMask() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawMaskEnd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setClipArea(float x, float y, float w, float h) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Render-target calls throw, including getNewRenderTargetId and recreateTexture, so no id
     * issued by loadTexture can be used as a render target.
     */
    @Override
    public int setRenderTarget(int fboTex, boolean clear, boolean clip) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getNewRenderTargetId(int width, int height) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void recreateTexture(int globalId, int width, int height) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * All blending setters and resetBlending throw, so a caller cannot change or restore blend
     * state through this class.
     */
    @Override
    public void setBlendFunc(int sFactor, int dFactor) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBlendFuncSeparate(int sFactor, int dFactor, int sAlpha, int dAlpha) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBlendEquation(int mode) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBlendEquationSeparate(int color, int alpha) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resetBlending() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBlendColor(float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawRectangle(float x, float y, float width, float height, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawCircle(float x, float y, float radius, int segments, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawTexture(TexturePart part, float ltx, float lty, float width, float height, float r, float g, float b, float a, boolean flipped) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws, so setup code that calls init before loading textures cannot use this class, even
     * though loadTexture itself works without init.
     */
    @Override
    public void init() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Both setup hooks throw, so no TextureBinder or TextureIdGenerator is ever accepted; ids come
     * only from the internal counter.
     */
    @Override
    public void setTexureBinder(TextureBinder binder) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTextureIdGenerator(TextureIdGenerator t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawPause() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawResume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws, so shutdown code calling done() must handle UnsupportedOperationException when given
     * this class.
     */
    @Override
    public void done() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fillRectangle(float x, float y, float width, float height, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawRoundedFrame(float x, float y, float width, float height, float cornerRadius, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fillRoundedFrame(float x, float y, float width, float height, float cornerRadius, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawArc(float p1x, float p1y, float radius, float degreeFrom, float degreeTo, int divisions, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fillArc(float p1x, float p1y, float radius, float degreeFrom, float degreeTo, int divisions, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fillCircle(float x, float y, float radius, int count, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Unlike the two-argument overload, this variant, which takes a wrap mode and format, throws,
     * so callers choosing a format get no id from this class.
     */
    @Override
    public int loadTexture(InputStream in, int[] offset, Texture.WrapMode wrapMode, Texture.Format format) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawTextClipped(Font txtRndr, float x, float y, String text, float clipX, float clipY, float clipWidth, float clipHeight, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawTexturedQuad(int textureId, float x, float y, float u, float v, float r, float g, float b, float a, float x1, float y1, float u1, float v1, float r1, float g1, float b1, float a1, float x2, float y2, float u2, float v2, float r2, float g2, float b2, float a2, float x3, float y3, float u3, float v3, float r3, float g3, float b3, float a3) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawTexturedRectangle(int textureId, float x, float y, float u, float v, float width, float height, float textureWidth, float textureHeight, float r, float g, float b, float a) {
         throw new UnsupportedOperationException("Not supported yet.");
   }

    /**
     * Throws, so no Program object is produced and shader loading through this class always fails.
     */
    @Override
    public Program loadProgram(String vertexShader, String fragmentShader) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void transform(Tuple2f v) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void clipAreaScreen(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDebug(boolean debug) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawLine(float px, float py, float rx, float ry, float r, float g, float b, float alpha, float lineWidth) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawArc(float p1x, float p1y, float radius, float degreeFrom, float degreeTo, int divisions, float r, float g, float b, float a, float thickness) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawRoundedFrame(float x, float y, float width, float height, float cr, float r, float g, float b, float a, float thickness) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fillTriangle(float px, float py, float rx, float ry, float sx, float sy, float r, float g, float b, float a) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void drawRectangle(float x, float y, float width, float height, float r, float g, float b, float a, float thickness) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Creating an empty texture of a given size throws; the only way to obtain an id here is the
     * two-argument loadTexture.
     */
    @Override
    public int genTexture(int width, int height, Texture.WrapMode wrapMode, Texture.Format format) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws like the other text calls, including drawTextClipped; letterSpacing is never read.
     */
    @Override
    public void drawText(Font txtRndr, float x, float y, String text, float r, float g, float b, float a, float letterSpacing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
