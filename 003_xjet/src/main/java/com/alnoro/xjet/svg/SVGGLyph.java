package com.alnoro.xjet.svg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.batik.parser.AWTPathProducer;
import org.apache.batik.parser.AWTTransformProducer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A parsed SVG document that SVGManager draws into a rectangle. It paints its basic shapes (path,
 * rect, circle, ellipse, line, polyline, polygon in groups, with transforms and plain colour fills
 * and strokes) into an image of the drawn size; SVGManager keeps that image as a texture.
 */
public class SVGGLyph {

    final Document document;

    /** The texture of the last rasterization and the size it was made for; -1 before the first. */
    int texId = -1, texW, texH;

    public SVGGLyph(Document document) {
        this.document = document;
    }

    /** Paints the document scaled (keeping its aspect, centred) into a w x h image. */
    BufferedImage render(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Element root = document.getDocumentElement();
        float[] box = numbers(root.getAttribute("viewBox"));
        if (box.length < 4) {
            box = new float[]{0, 0, number(root.getAttribute("width"), w), number(root.getAttribute("height"), h)};
        }
        double scale = Math.min(w / box[2], h / box[3]);
        g.translate((w - box[2] * scale) / 2, (h - box[3] * scale) / 2);
        g.scale(scale, scale);
        g.translate(-box[0], -box[1]);
        Map<String, String> style = new HashMap<>();
        style.put("fill", "black");
        paint(g, root, style);
        g.dispose();
        return img;
    }

    private void paint(Graphics2D g, Element e, Map<String, String> inherited) throws IOException {
        Map<String, String> style = new HashMap<>(inherited);
        for (String name : new String[]{"fill", "stroke", "stroke-width", "opacity", "fill-opacity", "stroke-opacity"}) {
            if (e.hasAttribute(name)) {
                style.put(name, e.getAttribute(name));
            }
        }
        for (String decl : e.getAttribute("style").split(";")) {
            String[] kv = decl.split(":");
            if (kv.length == 2) {
                style.put(kv[0].trim(), kv[1].trim());
            }
        }
        // Opacity multiplies down the tree, unlike the other properties, which children replace.
        style.put("opacity", String.valueOf(number(inherited.get("opacity"), 1) * number(e.getAttribute("opacity"), 1)));
        AffineTransform saved = g.getTransform();
        if (e.hasAttribute("transform")) {
            g.transform(AWTTransformProducer.createAffineTransform(e.getAttribute("transform")));
        }
        Shape shape = shape(e);
        if (shape != null) {
            float opacity = number(style.get("opacity"), 1);
            Color fill = color(style.get("fill"), opacity * number(style.get("fill-opacity"), 1));
            if (fill != null && !e.getLocalName().equals("line") && !e.getLocalName().equals("polyline")) {
                g.setColor(fill);
                g.fill(shape);
            }
            Color stroke = color(style.get("stroke"), opacity * number(style.get("stroke-opacity"), 1));
            if (stroke != null) {
                g.setColor(stroke);
                g.setStroke(new BasicStroke(number(style.get("stroke-width"), 1)));
                g.draw(shape);
            }
        } else if (!e.getLocalName().equals("defs")) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    paint(g, (Element) n, style);
                }
            }
        }
        g.setTransform(saved);
    }

    private static Shape shape(Element e) throws IOException {
        switch (e.getLocalName()) {
            case "path":
                return AWTPathProducer.createShape(new StringReader(e.getAttribute("d")),
                        "evenodd".equals(e.getAttribute("fill-rule")) ? PathIterator.WIND_EVEN_ODD : PathIterator.WIND_NON_ZERO);
            case "rect":
                float rx = number(e.getAttribute("rx"), number(e.getAttribute("ry"), 0));
                float ry = number(e.getAttribute("ry"), rx);
                return new RoundRectangle2D.Float(number(e.getAttribute("x"), 0), number(e.getAttribute("y"), 0),
                        number(e.getAttribute("width"), 0), number(e.getAttribute("height"), 0), 2 * rx, 2 * ry);
            case "circle":
            case "ellipse":
                float r = number(e.getAttribute("r"), 0);
                float erx = number(e.getAttribute("rx"), r), ery = number(e.getAttribute("ry"), r);
                return new Ellipse2D.Float(number(e.getAttribute("cx"), 0) - erx, number(e.getAttribute("cy"), 0) - ery, 2 * erx, 2 * ery);
            case "line":
                return new Line2D.Float(number(e.getAttribute("x1"), 0), number(e.getAttribute("y1"), 0),
                        number(e.getAttribute("x2"), 0), number(e.getAttribute("y2"), 0));
            case "polyline":
            case "polygon":
                float[] p = numbers(e.getAttribute("points"));
                Path2D.Float path = new Path2D.Float();
                for (int i = 0; i + 1 < p.length; i += 2) {
                    if (i == 0) {
                        path.moveTo(p[0], p[1]);
                    } else {
                        path.lineTo(p[i], p[i + 1]);
                    }
                }
                if (e.getLocalName().equals("polygon")) {
                    path.closePath();
                }
                return path;
            default:
                return null;
        }
    }

    private static final Map<String, Color> NAMED = Map.of("black", Color.BLACK, "white", Color.WHITE,
            "red", Color.RED, "green", new Color(0, 128, 0), "lime", Color.GREEN, "blue", Color.BLUE,
            "yellow", Color.YELLOW, "gray", Color.GRAY, "grey", Color.GRAY, "orange", new Color(255, 165, 0));

    /** #rgb, #rrggbb, rgb(r, g, b) or a common colour name; null for none and what it can't read. */
    private static Color color(String value, float alpha) {
        if (value == null) {
            return null;
        }
        value = value.trim().toLowerCase();
        Color c = NAMED.get(value);
        if (value.startsWith("#") && value.length() == 4) {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        }
        if (value.startsWith("#") && value.length() == 7) {
            c = new Color(Integer.parseInt(value.substring(1), 16));
        } else if (value.startsWith("rgb(")) {
            float[] v = numbers(value.substring(4, value.indexOf(')')));
            c = new Color((int) v[0], (int) v[1], (int) v[2]);
        }
        return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255 * Math.max(0, Math.min(1, alpha))));
    }

    private static float number(String value, float otherwise) {
        if (value == null || value.isEmpty()) {
            return otherwise;
        }
        return Float.parseFloat(value.replace("px", "").trim());
    }

    private static float[] numbers(String value) {
        String[] parts = value.trim().split("[\\s,]+");
        if (value.trim().isEmpty()) {
            return new float[0];
        }
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i]);
        }
        return result;
    }
}
