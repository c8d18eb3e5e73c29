/*
 * Reads a line-oriented text font description into a Font and caches it by resource name.
 * parsePlainFont expects record tags in a fixed order (info, common, page, chars with count char
 * records, then an optional kernings block) and throws IOException at the first tag out of place.
 * parseLine turns each line into a tag plus a key/value map, using splitLine to break on runs of
 * spaces and then on '='. The page texture is loaded last, relative to the descriptor's directory.
 * A static field allows one live instance: construction registers it and done() releases it.
 */
package com.alnoro.xjet.font;

import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.texture.Texture;
import com.alnoro.xjet.texture.TextureManager;
import com.alnoro.xjet.util.Pair;
import com.alnoro.xjet.util.XJetLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Font manager loads and handles fonts.
 * Loading font loads also texture related to that font.
 * @see Texture
 */
public class FontManagerImpl implements FontManager {

    private TextureManager textureManager;
    /**
     * Keyed by the exact name passed to loadPlainFont; copies made by Font.setSize or setDrawType
     * are not stored here.
     */
    private Map<String, Font> fontCache = new HashMap<String, Font>();
    private Font defaultFont = null;
    private static final Logger log = XJetLogger.getLogger();
    private ResourceLoader loader;
    private static FontManagerImpl instance;

    public static FontManager getInstance() {
        return instance;
    }

    /**
     * Only clears the static reference so a new manager can be constructed; this object's cache
     * and default font stay as they are.
     */
    public void done() {
        instance = null;
    }

    public FontManagerImpl(TextureManager textureManager, ResourceLoader loader) {
        // A second construction before done() is called fails, which keeps getInstance() pointing
        // at one manager.
        if (instance != null) {
            throw new RuntimeException("Font manager allready constructed.");
        }
        this.textureManager = textureManager;
        this.loader = loader;
        instance = this;
    }

    @Override
    public Font getDefaultFont() {
        return defaultFont;
    }

    /**
     * Delegates to the plain-text loader, so both entry points share one cache and one
     * default-font rule.
     */
    @Override
    public Font loadFont(String name) throws IOException {
        return loadPlainFont(name);
    }

    @Override
    public Font loadPlainFont(String name) throws IOException {
        // A cache hit returns the same Font object each time. If parsing throws, nothing is cached
        // and the default font is left unchanged.
        if (fontCache.containsKey(name)) {
            return fontCache.get(name);
        }
        Font font = parsePlainFont(name);
        fontCache.put(name, font);
        // The first successful load becomes the default unless setDefaultFont has already supplied
        // one.
        if (defaultFont == null) {
            defaultFont = font;
        }
        return font;
    }

    private Font parsePlainFont(String name) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(loader.getResourceInputStream(name)));
        String line;
        // Info line
        line = parseLine(reader, m);
        if (!"info".equals(line)) {
            throw new IOException("Could not parse font, info expected.");
        }
        Font font = new Font();
        // Expects exactly four comma-separated integers, e.g. padding=1,2,3,4; fewer values throw
        // ArrayIndexOutOfBoundsException and non-numeric ones NumberFormatException. When the key
        // is absent, the array keeps its zero initializer.
        if (m.containsKey("padding")) {
            String[] padding = m.get("padding").split(",");
            font.padding[0] = Integer.valueOf(padding[0]);
            font.padding[1] = Integer.valueOf(padding[1]);
            font.padding[2] = Integer.valueOf(padding[2]);
            font.padding[3] = Integer.valueOf(padding[3]);
        }
        if (m.containsKey("spacing")) {
            String[] spacing = m.get("spacing").split(",");
            font.spacing[0] = Integer.valueOf(spacing[0]);
            font.spacing[1] = Integer.valueOf(spacing[1]);
        }
        String val = m.get("size");
        if (val == null) {
            throw new IOException("Could not parse font, size not found.");
        }
        // The file's size is the reference size, so the loaded font starts at scale 1.
        font.defaultSize = Integer.valueOf(val);
        font.size = font.defaultSize;
        // Common line
        line = parseLine(reader, m);
        if (!"common".equals(line)) {
            throw new IOException("Could not parse font, info expected.");
        }
        // Unlike padding and ascent, lineHeight, base and pages are required; a missing key passes
        // null to Integer.valueOf, which throws NumberFormatException rather than IOException.
        font.lineHeight = Integer.valueOf(m.get("lineHeight"));
        font.base = Integer.valueOf(m.get("base"));
        if (m.containsKey("ascent")) {
            font.ascent = Integer.valueOf(m.get("ascent"));
        }
        int pages = Integer.valueOf(m.get("pages"));
        if (pages != 1) {
            throw new IOException("1 pages expected, got " + String.valueOf(pages) + ".");
        }
        // page
        line = parseLine(reader, m);
        if (!"page".equals(line)) {
            throw new IOException("Could not parse font, page expected.");
        }
        // Only the file name is kept here; the texture is loaded after all glyphs and kernings are
        // read.
        String fileName = m.get("file");
        // chars
        line = parseLine(reader, m);
        if (!"chars".equals(line)) {
            throw new IOException("Could not parse font, chars expected.");
        }
        int numChars = Integer.valueOf(m.get("count"));
        // Reads exactly count char records; each record is keyed by its id, so a repeated id
        // replaces the earlier glyph.
        for (int i = 0; i < numChars; i++) {
            line = parseLine(reader, m);
            if (!"char".equals(line)) {
                throw new IOException("Could not parse font, char expected.");
            }
            // char
            int x = Integer.valueOf(m.get("x"));
            int y = Integer.valueOf(m.get("y"));
            int width = Integer.valueOf(m.get("width"));
            int height = Integer.valueOf(m.get("height"));
            int xoffset = Integer.valueOf(m.get("xoffset"));
            int yoffset = Integer.valueOf(m.get("yoffset"));
            int xadvance = Integer.valueOf(m.get("xadvance"));
            int id = Integer.valueOf(m.get("id"));
            Glyph glyph = new Glyph(x, y, width, height, xoffset, yoffset, xadvance);
            font.glyphs.put(id, glyph);
        }
        // kernings
        String peekLine = parseLine(reader, m);
        if ("kernings".equals(peekLine)) {
            int numKerns = Integer.valueOf(m.get("count"));
            for (int i = 0; i < numKerns; i++) {
                line = parseLine(reader, m);
                if (!"kerning".equals(line)) {
                    throw new IOException("Could not parse font, kerning expected.");
                }
                int first = Integer.valueOf(m.get("first"));
                int second = Integer.valueOf(m.get("second"));
                float amount = Float.valueOf(m.get("amount"));
                font.kerning.put(new Pair<Integer>(first, second), amount);
            }
        }
        // Resolves the page file against the descriptor's parent directory, e.g. fonts/a.fnt with
        // file=a.png gives fonts/a.png; a name without a directory leaves the bare file name.
        File file = new File(new File(name).getParentFile(), fileName);
        try {
            font.texture = textureManager.load(file.toString(), Texture.WrapMode.CLAMP_TO_EDGE, Texture.Format.RGBA);
        } catch (UnsupportedOperationException ne) {
            font.texture = textureManager.load(file.toString(), Texture.WrapMode.CLAMP_TO_EDGE, Texture.Format.ALPHA);
        }
        // Without an ascent key, ascent is derived from the other metrics, e.g. lineHeight 32 and
        // base 26 give 6.
        if (font.ascent == 0) {
            font.ascent = font.lineHeight - font.base;
        }

        return font;
    }

    /**
     * Skips blank lines, then clears the map before returning, so keys from the previous record
     * never leak into the next; at end of input it returns null with an empty map. A line of only
     * spaces yields an empty tag. Example: page id=0 file="a.png" returns page with id=0 and
     * file=a.png.
     */
    private static String parseLine(BufferedReader reader, Map<String, String> m) throws IOException {
        String line = new String();
        while (line != null && line.length() == 0) {
            line = reader.readLine();
        }
        m.clear();
        if (line == null) {
            return null;
        }
        String[] parts = splitLine(line, ' ');
        if (parts.length < 1) {
            return new String();
        }
        String tag = parts[0];
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            String[] values = splitLine(part, '=');
            // A token must split into exactly two pieces, so a=, a bare word or a value containing
            // its own = such as a=b=c throws IOException.
            if (values.length != 2) {
                throw new IOException("Font parsing error: [" + line + "] [" + part + "]");
            }
            String key = values[0];
            String val = values[1];
            if (val.startsWith("\"")) {
                // Drops the first and last character, assuming the value opens and closes with a
                // quote.
                val = val.substring(1, val.length() - 1);
            }
            m.put(key, val);
        }
        return tag;
    }

    /**
     * Splits on runs of the separator and drops empty pieces, in two passes: the first counts
     * non-separator to separator transitions plus one for text ending the line, the second cuts at
     * the same transitions. Example with ' ': " a  b " gives ["a", "b"], and a line of only
     * separators gives an empty array.
     */
    private static String[] splitLine(String line, char c) {
        if (line.length() == 0) {
            return new String[0];
        }
        int parts = 0;
        for (int i = 1; i < line.length(); i++) {
            char c0 = line.charAt(i - 1);
            char c1 = line.charAt(i);

            if ((c0 != c) && (c1 == c)) {
                parts++;
            }
        }
        if (line.charAt(line.length() - 1) != c) {
            parts++;
        }
        String[] results = new String[parts];
        int partIdx = 0;
        int start = 0;
        for (int i = 1; i < line.length(); i++) {
            char c0 = line.charAt(i - 1);
            char c1 = line.charAt(i);

            if ((c0 == c) && (c1 != c)) {
                start = i;
            }
            if ((c0 != c) && (c1 == c)) {
                results[partIdx] = line.substring(start, i);
                partIdx++;
            }
        }
        if (line.charAt(line.length() - 1) != c) {
            results[partIdx] = line.substring(start, line.length());
        }
        return results;
    }

    @Override
    public void setDefaultFont(Font font) {
        this.defaultFont = font;
    }
}
