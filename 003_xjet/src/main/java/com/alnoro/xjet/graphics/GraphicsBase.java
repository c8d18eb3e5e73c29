package com.alnoro.xjet.graphics;

import com.alnoro.xjet.font.Font;
import com.alnoro.xjet.texture.TextureBinder;
import com.alnoro.xjet.texture.TextureIdGenerator;
import com.alnoro.xjet.texture.TexturePart;
import com.alnoro.xjet.util.XJetLogger;

import org.apache.logging.log4j.Logger;

/**
 * This class builds composite shapes from primitives that subclasses supply: drawLine,
 * drawTriangle, drawTexturedTriangle, drawArc and fillArc. Any change to those primitives affects
 * every shape here.
 */
abstract class GraphicsBase implements Graphics {
    @SuppressWarnings("unused")
    private static final Logger log = XJetLogger.getLogger();

    /**
     * These two fields stay null until their setters are called; nothing in this class checks
     * them.
     */
    protected TextureIdGenerator texIdGenerator;
    protected TextureBinder texBinder;
    protected Program dfProgram;
    protected Program dfShadowProgram;

    /**
     * @param x     x coordinate on screen
     * @param y     y coordinate on screen
     * @param w     width of rectangle
     * @param h     height of rectangle
     * @param red   Red part of color for each vertex
     * @param green Green part of color for each vertex
     * @param blue  Blue part of color for each vertex
     * @param alpha Alpha part of color for each vertex
     */
    public void drawRectangle(float x, float y, float w, float h, float red, float green,
                              float blue, float alpha) {
        // The default outline width is 1.
        drawRectangle(x, y, w, h, red, green, blue, alpha, 1);
    }

    public void drawRectangle(float x, float y, float w, float h, float red, float green,
                              float blue, float alpha, float lineWidth) {
        // The edges go top, right, bottom, left, and each one starts where the previous one ended.
        drawLine(x, y, x + w, y, red, green, blue, alpha, lineWidth);
        drawLine(x + w, y, x + w, y + h, red, green, blue, alpha, lineWidth);
        drawLine(x + w, y + h, x, y + h, red, green, blue, alpha, lineWidth);
        drawLine(x, y + h, x, y, red, green, blue, alpha, lineWidth);
    }

    public void fillRectangle(float x, float y, float w, float h, float r, float g, float b, float a) {
        // The two triangles share the diagonal from (x, y + h) to (x + w, y); the first adds
        // corner (x + w, y + h) and the second adds (x, y).
        drawTriangle(x, y + h, r, g, b, a, x + w, y + h, r, g, b, a, x + w, y, r, g, b, a);
        drawTriangle(x, y + h, r, g, b, a, x + w, y, r, g, b, a, x, y, r, g, b, a);
    }

    public void drawRoundedFrame(float x,
                                 float y,
                                 float w,
                                 float h,
                                 float roundR,
                                 float red,
                                 float green,
                                 float blue,
                                 float alpha) {
        drawRoundedFrame(x, y, w, h, roundR, red, green, blue, alpha, 1);
    }

    public void drawRoundedFrame(float x,
                                 float y,
                                 float w,
                                 float h,
                                 float roundR,
                                 float red,
                                 float green,
                                 float blue,
                                 float alpha,
                                 float lineWidth) {
        // The clamp keeps opposite corner arcs from overlapping. For example, w = 10, h = 4 and
        // roundR = 5 give roundR = 2.
        roundR = Math.min(roundR, Math.min(w, h) / 2);

        // iw and ih are the far arc centres and must be computed from the original x and y, before
        // the shift below. For example, x = 0, w = 10 and r = 2 give iw = 8.
        float iw = x + w - roundR;
        float ih = y + h - roundR;

        // From here on, x and y are the near arc centres; the edge calls subtract roundR again to
        // reach the outer border.
        x += roundR;
        y += roundR;

        drawLine(x, y - roundR, iw, y - roundR, red, green, blue, alpha, lineWidth);
        drawLine(x - roundR + w, y, x - roundR + w, ih, red, green, blue, alpha, lineWidth);
        drawLine(x, y + h - roundR, iw, y + h - roundR, red, green, blue, alpha, lineWidth);
        drawLine(x - roundR, y, x - roundR, ih, red, green, blue, alpha, lineWidth);

        // The segment count grows with the square root of the radius: r = 16 gives 4 + 3 = 7, and
        // r = 0 still gives 3.
        int num_seg = (int) Math.ceil(Math.sqrt(roundR)) + 3;

        drawArc(x, y, roundR, 90, 180, num_seg, red, green, blue, alpha, lineWidth);
        drawArc(x, ih, roundR, 180, 270, num_seg, red, green, blue, alpha, lineWidth);
        drawArc(iw, y, roundR, 0, 90, num_seg, red, green, blue, alpha, lineWidth);
        drawArc(iw, ih, roundR, 270, 360, num_seg, red, green, blue, alpha, lineWidth);
    }

    public void fillRoundedFrame(float x,
                                 float y,
                                 float w,
                                 float h,
                                 float roundR,
                                 float red,
                                 float green,
                                 float blue,
                                 float alpha) {
        roundR = Math.min(roundR, Math.min(w, h) / 2);

        float iw = x + w - roundR;
        float ih = y + h - roundR;

        x += roundR;
        y += roundR;

        // This middle band spans the full width between the arc centres' rows, with height h - 2r.
        // For x = 0, y = 0, w = 10, h = 6 and r = 2, the band is (0, 2, 10, 2).
        fillRectangle(x - roundR, y, w, ih - y, red, green, blue, alpha);

        // The top and bottom strips run between the arc centres and are r tall. In the same
        // example they are (2, 0, 6, 2) and (2, 4, 6, 2), and the arcs fill the corners.
        fillRectangle(x, y - roundR, w - 2 * roundR, roundR, red, green, blue, alpha);
        fillRectangle(x, y + h - 2 * roundR, w - 2 * roundR, roundR, red, green, blue, alpha);

        int num_seg = (int) Math.ceil(Math.sqrt(roundR)) + 3;

        fillArc(x, y, roundR, 90, 180, num_seg, red, green, blue, alpha);
        fillArc(x, ih, roundR, 180, 270, num_seg, red, green, blue, alpha);
        fillArc(iw, y, roundR, 0, 90, num_seg, red, green, blue, alpha);
        fillArc(iw, ih, roundR, 270, 360, num_seg, red, green, blue, alpha);
    }

    public void drawCircle(float cx, float cy, float rad, int numIters, float red, float green,
                           float blue, float alpha) {
        drawArc(cx, cy, rad, 0, 360, numIters, red, green, blue, alpha);
    }

    public void fillCircle(float cx, float cy, float rad, int numIters, float red, float green,
                           float blue, float alpha) {
        fillArc(cx, cy, rad, 0, 360, numIters, red, green, blue, alpha);
    }

    @Override
    public void drawTexture(TexturePart part, float x, float y, float width, float height, float red, float green, float blue, float alpha, boolean flipV) {
        // Both branches use the same screen triangles as fillRectangle; only the texture Y1 and Y2
        // values are swapped.
        if (flipV) {
            drawTexturedTriangle(part.getTexture().getId(), x, y + height, (float) part.getX1(), (float) part.getY2(), red, green, blue, alpha, x + width, y + height, (float) part.getX2(), (float) part.getY2(), red, green, blue, alpha, x + width, y, (float) part.getX2(), (float) part.getY1(), red, green, blue, alpha);
            drawTexturedTriangle(part.getTexture().getId(), x, y + height, (float) part.getX1(), (float) part.getY2(), red, green, blue, alpha, x + width, y, (float) part.getX2(), (float) part.getY1(), red, green, blue, alpha, x, y, (float) part.getX1(), (float) part.getY1(), red, green, blue, alpha);
        } else {
            drawTexturedTriangle(part.getTexture().getId(), x, y + height, (float) part.getX1(), (float) part.getY1(), red, green, blue, alpha, x + width, y + height, (float) part.getX2(), (float) part.getY1(), red, green, blue, alpha, x + width, y, (float) part.getX2(), (float) part.getY2(), red, green, blue, alpha);
            drawTexturedTriangle(part.getTexture().getId(), x, y + height, (float) part.getX1(), (float) part.getY1(), red, green, blue, alpha, x + width, y, (float) part.getX2(), (float) part.getY2(), red, green, blue, alpha, x, y, (float) part.getX1(), (float) part.getY2(), red, green, blue, alpha);
        }
    }

    /**
     * Draws textured quadrilateral on the screen
     *
     * @param textureId The id of texture which is used to draw the quadrilateral
     * @param x1        X coordinate on the screen for first vertex
     * @param y1        Y coordinate on the screen for first vertex
     * @param tx1       X coordinate on the texture for first vertex
     * @param ty1       Y coordinate on the texture for first vertex
     * @param red1      Red part of color for first vertex
     * @param green1    Green part of color for first vertex
     * @param blue1     Blue part of color for first vertex
     * @param alpha1    Alpha part of color for first vertex
     * @param x2        X coordinate on the screen for second vertex
     * @param y2        Y coordinate on the screen for second vertex
     * @param tx2       X coordinate on the texture for second vertex
     * @param ty2       Y coordinate on the texture for second vertex
     * @param red2      Red part of color for second vertex
     * @param green2    Green part of color for second vertex
     * @param blue2     Blue part of color for second vertex
     * @param alpha2    Alpha part of color for second vertex
     * @param x3        X coordinate on the screen for third vertex
     * @param y3        Y coordinate on the screen for third vertex
     * @param tx3       X coordinate on the texture for third vertex
     * @param ty3       Y coordinate on the texture for third vertex
     * @param red3      Red part of color for third vertex
     * @param green3    Green part of color for third vertex
     * @param blue3     Blue part of color for third vertex
     * @param alpha3    Alpha part of color for third vertex
     * @param x4        X coordinate on the screen for fourth vertex
     * @param y4        Y coordinate on the screen for fourth vertex
     * @param tx4       X coordinate on the texture for fourth vertex
     * @param ty4       Y coordinate on the texture for fourth vertex
     * @param red4      Red part of color for fourth vertex
     * @param green4    Green part of color for fourth vertex
     * @param blue4     Blue part of color for fourth vertex
     * @param alpha4    Alpha part of color for fourth vertex
     */
    public void drawTexturedQuad(int textureId, float x1, float y1, float tx1, float ty1,
                                 float red1, float green1, float blue1, float alpha1, float x2,
                                 float y2, float tx2, float ty2, float red2, float green2,
                                 float blue2,
                                 float alpha2, float x3, float y3, float tx3, float ty3, float red3,
                                 float green3, float blue3, float alpha3, float x4, float y4,
                                 float tx4, float ty4,
                                 float red4, float green4, float blue4, float alpha4) {
        // The quad is split along the diagonal from vertex 1 to vertex 3, so the four vertices
        // must be listed in order around the outline.
        drawTexturedTriangle(textureId,
                x1, y1, tx1, ty1, red1, green1, blue1, alpha1,
                x2, y2, tx2, ty2, red2, green2, blue2, alpha2,
                x3, y3, tx3, ty3, red3, green3, blue3, alpha3);

        drawTexturedTriangle(textureId,
                x1, y1, tx1, ty1, red1, green1, blue1, alpha1,
                x3, y3, tx3, ty3, red3, green3, blue3, alpha3,
                x4, y4, tx4, ty4, red4, green4, blue4, alpha4);
    }

    /**
     * Draws textured rectangle on the screen
     * @param textureId The id of texture which is used to draw the rectangle
     * @param x X coordinate of top left corner on the screen
     * @param y Y coordinate of top left corner on the screen
     * @param tx X coordinate of top left corner on the texture
     * @param ty Y coordinate of top left corner on the texture
     * @param width Width of the rectangle
     * @param height Height of the rectangle
     * @param textureWidth Width of the part on the texture used for the rectangle
     * @param textureHeight Height of the part on the texture used for the rectangle
     * @param red Red part of color for each vertex
     * @param green Green part of color for each vertex
     * @param blue Blue part of color for each vertex
     * @param alpha Alpha part of color for each vertex
     */
    public void drawTexturedRectangle(int textureId, float x, float y, float tx, float ty, float width, float height, float textureWidth, float textureHeight, float red, float green, float blue, float alpha) {
        drawTexturedQuad(textureId, x, y, tx, ty, red, green, blue, alpha,
                x + width, y, tx + textureWidth, ty, red, green, blue, alpha,
                x + width, y + height, tx + textureWidth, ty + textureHeight, red, green, blue, alpha,
                x, y + height, tx, ty + textureHeight, red, green, blue, alpha);
    }

    /**
     * Draws part of textured clipped rectangle on the screen.
     * @param textureId
     * @param x
     * @param y
     * @param tx
     * @param ty
     * @param width
     * @param height
     * @param textureWidth
     * @param textureHeight
     * @param clipX
     * @param clipY
     * @param clipWidth
     * @param clipHeight
     * @param red
     * @param green
     * @param blue
     * @param alpha
     */
    public void drawTexturedRectangleClipped(int textureId, float x, float y, float tx, float ty, float width, float height, float textureWidth, float textureHeight,
                                             float clipX, float clipY, float clipWidth, float clipHeight,
                                             float red, float green, float blue, float alpha) {
        // A negative size is turned into a positive one at the other edge, and the texture span is
        // mirrored so the flip survives. For example, x = 10, width = -4, tx = 0 and textureWidth
        // = 1 become x = 6, width = 4, tx = 1 and textureWidth = -1.
        if (width < 0) {
            x = x + width;
            width = -width;

            tx += textureWidth;
            textureWidth = -textureWidth;
        }
        if (height < 0) {
            y = y + height;
            height = -height;

            ty += textureHeight;
            textureHeight = -textureHeight;
        }

        // Fully outside rectangles return here. This also means the trims below never divide by a
        // zero width or height.
        if (x + width < clipX) return;
        if (x > clipX + clipWidth) return;
        if (y + height < clipY) return;
        if (y > clipY + clipHeight) return;

        // dsc is the fraction cut off the left side, and the texture span loses the same fraction.
        // For example, x = 0, width = 10 and clipX = 4 give dsc = 0.4 and leave width = 6.
        if (clipX > x) {
            float dsc = (clipX - x) / width;

            tx += textureWidth * dsc;
            textureWidth *= (1 - dsc);

            width *= (1 - dsc);
            x = clipX;
        }
        // This check uses x after the left trim, so dsc is the fraction kept. For example, x = 4,
        // width = 6 and a clip right edge of 8 give dsc = 2/3.
        if ((clipX + clipWidth) < (x + width)) {
            float dsc = (clipX + clipWidth - x) / width;

            textureWidth *= dsc;
            width *= dsc;
        }
        if (clipY > y) {
            float dsc = (clipY - y) / height;

            ty += textureHeight * dsc;
            textureHeight *= (1 - dsc);

            height *= (1 - dsc);
            y = clipY;
        }
        if ((clipY + clipHeight) < (y + height)) {
            float dsc = (clipY + clipHeight - y) / height;

            textureHeight *= dsc;
            height *= dsc;
        }

        // The vertices run down, then right, then up, so they stay in order around the outline as
        // drawTexturedQuad requires.
        drawTexturedQuad(textureId,
                x, y, tx, ty, red, green, blue, alpha,
                x, y + height, tx, ty + textureHeight, red, green, blue, alpha,
                x + width, y + height, tx + textureWidth, ty + textureHeight, red, green, blue, alpha,
                x + width, y, tx + textureWidth, ty, red, green, blue, alpha);
    }

    /**
     * Sets special binder which will bind texture to the platform.
     *
     * @param texBinder The new texture binder
     */
    public void setTexureBinder(TextureBinder texBinder) {
        this.texBinder = texBinder;
    }

    /**
     * Set special generator which generates ID for texture objects.
     *
     * @param texIdGenerator The new texture ID generator
     */
    public void setTextureIdGenerator(TextureIdGenerator texIdGenerator) {
        this.texIdGenerator = texIdGenerator;
    }

    /**
     * @param font  The font which is used to draw the text
     * @param x     X coordinate on the screen
     * @param y     Y coordinate on the screen
     * @param text  The text which will be draw
     * @param red   Red part of color for each vertex
     * @param green Green part of color for each vertex
     * @param blue  Blue part of color for each vertex
     * @param alpha Alpha part of color for each vertex
     */
    public void drawText(Font font, float x, float y, String text, float red, float green,
                         float blue, float alpha) {
        // The default letter spacing is 1.
        drawText(font, x, y, text, red, green, blue, alpha, 1);
    }
}
