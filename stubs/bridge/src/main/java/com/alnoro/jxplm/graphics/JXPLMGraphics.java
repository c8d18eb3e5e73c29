// Stand-in for the simulator bridge's JXPLMGraphics: graphics state and textures through OpenGL,
// and local coordinates (metres; x east, y up, z south) around a reference point given by the
// setting jxplm.refPoint ("lat,lon", default 0,0) on a spherical earth.
package com.alnoro.jxplm.graphics;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;

public class JXPLMGraphics {
    private static final double EARTH_RADIUS = 6378137;
    private static final String[] REF = System.getProperty("jxplm.refPoint", "0,0").split(",");
    private static final double REF_LAT = Double.parseDouble(REF[0].trim());
    private static final double REF_LON = Double.parseDouble(REF[1].trim());

    public static void setGraphicsState(boolean fog, int texUnits, boolean lighting, boolean alphaTest,
                                        boolean alphaBlend, boolean depthTest, boolean depthWrite) {
        enable(GL_FOG, fog);
        for (int unit = 0; unit < 4; unit++) {
            glActiveTexture(GL_TEXTURE0 + unit);
            enable(GL_TEXTURE_2D, unit < texUnits);
        }
        glActiveTexture(GL_TEXTURE0);
        enable(GL_LIGHTING, lighting);
        enable(GL_ALPHA_TEST, alphaTest);
        enable(GL_BLEND, alphaBlend);
        if (alphaBlend) {
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        }
        enable(GL_DEPTH_TEST, depthTest);
        glDepthMask(depthWrite);
    }

    private static void enable(int cap, boolean on) {
        if (on) {
            glEnable(cap);
        } else {
            glDisable(cap);
        }
    }

    public static void bindTexture2d(int texture, int unit) {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, texture);
        glActiveTexture(GL_TEXTURE0);
    }

    public static void generateTextureNumbers(int[] textures) {
        glGenTextures(textures);
    }

    /** Local x, y, z to latitude, longitude and altitude (metres). */
    public static void localToWorld(double x, double y, double z, double[] out) {
        out[0] = REF_LAT + Math.toDegrees(-z / EARTH_RADIUS);
        out[1] = REF_LON + Math.toDegrees(x / (EARTH_RADIUS * Math.cos(Math.toRadians(REF_LAT))));
        out[2] = y;
    }

    /** Latitude, longitude and altitude (metres) to local x, y, z. */
    public static void worldToLocal(double lat, double lon, double alt, double[] out) {
        out[0] = Math.toRadians(lon - REF_LON) * EARTH_RADIUS * Math.cos(Math.toRadians(REF_LAT));
        out[1] = alt;
        out[2] = -Math.toRadians(lat - REF_LAT) * EARTH_RADIUS;
    }
}
