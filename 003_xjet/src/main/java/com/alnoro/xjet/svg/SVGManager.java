package com.alnoro.xjet.svg;

import com.alnoro.xjet.graphics.Graphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

    public void drawGlyph(SVGGLyph glyph, int x, int y, int w, int h) {

    }
}
