package com.alnoro.xjet.svg;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Document;

/**
 * A parsed SVG document that SVGManager draws into a rectangle. Batik's renderer paints it into an
 * image of the drawn size; SVGManager keeps that image as a texture.
 */
public class SVGGLyph {

    final Document document;

    /** The texture of the last rasterization and the size it was made for; -1 before the first. */
    int texId = -1, texW, texH;

    public SVGGLyph(Document document) {
        this.document = document;
    }

    /** Paints the document scaled (keeping its aspect, centred) into a w x h image. */
    BufferedImage render(int w, int h) {
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        // A document without its own size takes the drawn one.
        BridgeContext ctx = new BridgeContext(new UserAgentAdapter() {
            @Override
            public Dimension2D getViewportSize() {
                return new Dimension(w, h);
            }
        });
        try {
            GraphicsNode node = new GVTBuilder().build(ctx, document);
            Dimension2D size = ctx.getDocumentSize();
            double scale = Math.min(w / size.getWidth(), h / size.getHeight());
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.translate((w - size.getWidth() * scale) / 2, (h - size.getHeight() * scale) / 2);
            g.scale(scale, scale);
            node.paint(g);
            g.dispose();
        } finally {
            ctx.dispose();
        }
        return img;
    }
}
