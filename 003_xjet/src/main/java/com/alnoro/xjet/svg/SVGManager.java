package com.alnoro.xjet.svg;

import com.alnoro.xjet.graphics.Graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

/**
 * Parses SVG files into glyphs, using the resource name both as a filesystem path and as the cache
 * key.
 */
public class SVGManager {
    private Map<String, SVGGLyph> glyphCache = new HashMap<>();
    private Graphics graphics;

    public SVGManager(Graphics graphics) {
        this.graphics = graphics;
    }

    public SVGGLyph loadSVG(String resourceName) throws IOException {
        // A name already cached returns the same glyph without reading the file again.
        if(glyphCache.containsKey(resourceName)) return glyphCache.get(resourceName);

        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);

        Document doc = f.createDocument(resourceName, new FileInputStream(new File(resourceName)));
        SVGGLyph glyph = new SVGGLyph(doc);

        glyphCache.put(resourceName, glyph);

        return glyph;
    }

    /**
     * Draws the glyph into the rectangle (x, y is its lower left corner). The glyph is rasterized
     * at the drawn size and kept as a texture until it is drawn at another size.
     */
    public void drawGlyph(SVGGLyph glyph, int x, int y, int w, int h) {
        if (glyph.texId < 0 || glyph.texW != w || glyph.texH != h) {
            if (glyph.texId >= 0) {
                graphics.freeTexture(glyph.texId);
            }
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(glyph.render(w, h), "png", png);
                glyph.texId = graphics.loadTexture(new ByteArrayInputStream(png.toByteArray()), null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            glyph.texW = w;
            glyph.texH = h;
        }
        // The image's first row is its top, so the rectangle is drawn from the top edge down.
        graphics.drawTexturedRectangle(glyph.texId, x, y + h, 0, 0, w, -h, 1, 1, 1, 1, 1, 1);
    }
}
