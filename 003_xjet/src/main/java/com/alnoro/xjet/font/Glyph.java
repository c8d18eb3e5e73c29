package com.alnoro.xjet.font;

/**
 * One character of a bitmap font: its place in the font texture, its offset from the cursor and
 * how far the cursor then moves, in font pixels.
 */
public class Glyph {

    public int x, y, width, height, xOffset, yOffset, xAdvance;

    public Glyph(int x, int y, int width, int height, int xOffset, int yOffset, int xAdvance) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.xAdvance = xAdvance;
    }
}
