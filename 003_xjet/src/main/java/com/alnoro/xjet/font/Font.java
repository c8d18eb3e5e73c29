/*
 * Holds one loaded bitmap font: glyph rectangles and advances keyed by character code, kerning
 * amounts keyed by code pairs, padding and spacing arrays, vertical metrics and the page texture.
 * Metric getters multiply stored source units by scale, which setSize derives from defaultSize.
 * setSize and setDrawType leave the receiver unchanged and return a copy that shares its maps,
 * arrays and texture. A tab is measured and looked up as a space.
 */
package com.alnoro.xjet.font;

import com.alnoro.xjet.texture.TexturePart;
import com.alnoro.xjet.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class Font {

    public static enum DrawType {

        NORMAL(0), DISTANCE_FIELD(1), DISTANCE_FIELD_SHADOW(2);
        private int value;

        DrawType(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Any code other than 0, 1 or 2, such as 7 or -1, falls back to NORMAL instead of failing.
         */
        public static DrawType fromInt(int val) {
            switch (val) {
                case 0:
                    return NORMAL;
                case 1:
                    return DISTANCE_FIELD;
                case 2:
                    return DISTANCE_FIELD_SHADOW;
            }
            return NORMAL;
        }
    }

    //TODO: return immutable paddings/spacings, or keep copies
    int[] padding = {0, 0, 0, 0};
    int[] spacing = {0, 0};
    int lineHeight;
    int defaultSize;
    int ascent;
    int size;
    int base;
    float scale = 1;
    DrawType drawType = DrawType.NORMAL;
    Map<Integer, Glyph> glyphs = new HashMap();
    Map<Pair<Integer>, Float> kerning = new HashMap();
    TexturePart texture;

    Font() {
    }

    /**
     * Copies the scalar fields but shares both arrays, both maps and the texture by reference, so
     * writing into getPadding() on one copy also changes the original. The pair field is not
     * copied; its initializer gives each instance its own lookup key.
     */
    Font(Font font) {
        this.padding = font.padding;
        this.spacing = font.spacing;
        this.lineHeight = font.lineHeight;
        this.defaultSize = font.defaultSize;
        this.size = font.size;
        this.scale = font.scale;
        this.ascent = font.ascent;
        this.base = font.base;
        glyphs = font.glyphs;
        kerning = font.kerning;
        texture = font.texture;
        drawType = font.drawType;
    }

    public float getCharWidth(char c) {
        if (c == '\t') {
            return getCharWidth(' ');
        }
        if (glyphs.containsKey((int) c)) {
            return scale * glyphs.get((int) c).width;
        } else {
            return 0;
        }
    }

    public float getCharAdvance(char c) {
        if (c == '\t') {
            return getCharAdvance(' ');
        }
        if (glyphs.containsKey((int) c)) {
            return scale * glyphs.get((int) c).xAdvance;
        } else {
            return 0;
        }
    }

    public int[] getPadding() {
        return padding;
    }

    public int[] getSpacing() {
        return spacing;
    }

    public float getTextWidth(String text) {
        return getTextWidth(text, 1);
    }

    /**
     * Sums each character's advance plus its kerning toward the next character, then adds the last
     * character's advance alone, e.g. "AV" = adv(A) + kern(A,V) + adv(V). The argument scale is
     * applied on top of the font's own scale, which is already inside both terms. An empty string
     * yields 0.
     */
    public float getTextWidth(String text, float scale) {
        float width = 0;
        for (int i = 0; i < text.length() - 1; i++) {
            width += getCharAdvance(text.charAt(i)) + getPairKerning(text.charAt(i), text.charAt(i + 1));
        }
        if (text.length() > 0) {
            width += getCharAdvance(text.charAt(text.length() - 1));
        }

        return width * scale;
    }

    // Reused lookup key for kerning pairs
    Pair<Integer> pair = new Pair(0, 0);

    /**
     * Overwrites this instance's key in place rather than allocating one per call, so the lookup
     * reflects only the current pair; a pair with no entry contributes 0.
     */
    public float getPairKerning(char first, char second) {
        pair.setFirst((int) first);
        pair.setSecond((int) second);
        Float kern = kerning.get(pair);
        if (kern == null) {
            return 0;
        }
        return scale * kern;
    }

    public TexturePart getTexturePart() {
        return texture;
    }

    /**
     * Get glyph shape.
     * @param c
     * @return 
     */
    public Glyph getGlyph(char c) {
        if (c == '\t') {
            return getGlyph(' ');
        }
        return glyphs.get((int) c);
    }

    public float getBase() {
        return scale * base;
    }

    public float getLineHeight() {
        return scale * lineHeight;
    }

    public float getAscent() {
        return scale * ascent;
    }

    /**
     * Scale is computed against defaultSize, not the current size: with defaultSize 32,
     * setSize(16) gives 0.5 and setSize(16).setSize(64) gives 2.
     */
    public Font setSize(int size) {
        Font font = new Font(this);
        font.size = size;
        font.scale = (float) size / defaultSize;
        return font;
    }

    public Font setDrawType(DrawType drawType) {
        Font font = new Font(this);
        font.drawType = drawType;
        return font;
    }

    public float getScale() {
        return scale;
    }

    public DrawType getDrawType() {
        return drawType;
    }
}
