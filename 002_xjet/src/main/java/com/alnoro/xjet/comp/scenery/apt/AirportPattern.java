/*
 * Draws an airport traffic pattern as a chain of rectangular frames standing in the air, each
 * frame made of four GL line segments around one AirportPatternSegment. setSegments supplies the
 * segments in runway-relative coordinates, and they are turned into a vertex buffer lazily on the
 * first enabled draw. Each draw then shifts the drawing to the runway center's local position and
 * renders the buffer in the configured color. The component registers itself with the scenery
 * object manager in postInit and unregisters in done.
 */
package com.alnoro.xjet.comp.scenery.apt;

import com.alnoro.jxplm.graphics.JXPLMGraphics;
import com.alnoro.jxplm.scenery.JXPLMProbeInfo;
import com.alnoro.jxplm.scenery.JXPLMProbeRef;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.scenery.BaseSceneryComponent;
import com.alnoro.xjet.scenery.SceneryObject;

import java.nio.FloatBuffer;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class AirportPattern extends BaseSceneryComponent implements SceneryObject {

    private List<AirportPatternSegment> segments = null;
    /**
     * Built lazily by fillVertexBuffer and reused across draws; only setEnabled(false) drops it,
     * so changes to segments or frameWidth show at the next draw after re-enabling.
     */
    private FloatBuffer vertexBuffer = null;

    private boolean enabled;

    public static final int DIRECTION_LEFT = -1;
    public static final int DIRECTION_RIGHT = 1;

    @Property
    public Vector2d runwayCenter;

    @Property
    public float runwayElevation = 0;

    @Property
    public float runwayHeading;

    @Property
    public float runwayLength;

    @Property
    public float frameWidth = 50;

    @Property
    public float frameHeight = 30;

    /**
     * Output array for worldToLocal, holding the runway center's local x, y and z.
     */
    private double[] localOrigin = new double[3];

    @Property
    public float turnRadius = 200;

    @Property
    public Vector2d departureAngles = new Vector2d(5, 10);
    @Property
    public Vector2d landingAngles = new Vector2d(2.5, 5);

    @Property
    public int direction = DIRECTION_LEFT;

    @Property
    public int altitude = 1200;

    @Property
    public int minTakeoffDistance = 0;

    @Property
    public int maxTakeoffDistance = 0;

    @Property
    public int segmentDistance = 100;

    @Property
    public Vector4f color = new Vector4f(1.0f, 0.0f, 0.0f, 1.0f);

    public AirportPattern(String id, Component parent) {
        super(id, parent);
    }

    @Property
    public boolean isEnabled() {
        return enabled;
    }

    @Property
    public void setEnabled(boolean newValue) {
        enabled = newValue;
        if (!enabled) {
            vertexBuffer = null;
        }
    }

    @Override
    public void draw(int phase, int layer) {
        if (!enabled) return;
        if (vertexBuffer == null) {
            fillVertexBuffer();
        }

        // Push all client attribute bits
        GL11.glPushClientAttrib(GL11.GL_CLIENT_ALL_ATTRIB_BITS);

        JXPLMGraphics.setGraphicsState(false, 0, false, false, true, true, false);

        // Only the vertex array is fed; the colour and texture arrays are switched off so no
        // earlier pointers are read, and the client-attribute push restores their state
        // afterwards.
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
        GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

        vertexBuffer.rewind();
        GL11.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);

        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_NICEST);
        GL11.glLineWidth(2.0f);

        // Recomputed on every draw, so the frames follow the runway center even without a
        // localCoordsChanged call.
        JXPLMGraphics.worldToLocal(runwayCenter.x, runwayCenter.y, runwayElevation, localOrigin);                

        // Segment positions are relative to the runway center, so drawing is shifted to its local
        // position, and only for this draw.
        GL11.glPushMatrix();
        GL11.glTranslated(localOrigin[0], localOrigin[1], localOrigin[2]);

        GL11.glColor4f(color.x, color.y, color.z, color.w);
        // Each segment contributes eight vertices, i.e. four GL_LINES pairs; 10 segments give 80
        // vertices and 40 lines.
        GL11.glDrawArrays(GL11.GL_LINES, 0, segments.size() * 8);
        GL11.glPopMatrix();

        GL11.glPopClientAttrib();
    }

    @Override
    public void localCoordsChanged() {
        JXPLMGraphics.worldToLocal(runwayCenter.x, runwayCenter.y, runwayElevation, localOrigin);
    }

    @Override
    public void postInit() {
        super.postInit();

        scenerySubsys.getObjManager().addObject(this);
    }

    @Override
    public void done() {
        super.done();

        scenerySubsys.getObjManager().removeObject(this);
    }

    protected void setSegments(List<AirportPatternSegment> segments) {
        this.segments = segments;
    }

    private void fillVertexBuffer() {
        // Eight vertices of three floats per segment, e.g. 10 segments need 240 floats; this must
        // match the vertex count drawn in draw.
        vertexBuffer = BufferUtils.createFloatBuffer(segments.size() * 8 * 3);

        JXPLMGraphics.worldToLocal(runwayCenter.x, runwayCenter.y, runwayElevation, localOrigin);

        AirportPatternSegment firstSegment = segments.get(0);

        JXPLMProbeRef probeRef = JXPLMProbeRef.create(0);
        JXPLMProbeInfo info = new JXPLMProbeInfo();
        probeRef.probeTerrainXYZ(info, (float)localOrigin[0], (float)localOrigin[1], (float)localOrigin[2]);

        float offset = 0;
        float yOffset = -offset;

        Vector3f tmp = new Vector3f();
        Matrix3f rot = new Matrix3f();

        for (AirportPatternSegment segment : segments) {
            // tmp becomes the half-width vector across the segment's heading; with heading 0 and
            // frameWidth 50 it stays (-25, 0, 0), so the two frame sides sit at x+25 and x-25.
            rot.rotY((float)Math.toRadians(-segment.heading));

            tmp.set(-frameWidth / 2, 0, 0);
            rot.transform(tmp);

            // Vertices go in pairs forming bottom edge, one side, top edge and other side, with
            // height on the GL y axis and the segment's y coordinate used as z.
            addVertex(segment.x-tmp.x, yOffset+segment.bottom, segment.y-tmp.z);
            addVertex(segment.x+tmp.x, yOffset+segment.bottom, segment.y+tmp.z);

            addVertex(segment.x+tmp.x, yOffset+segment.bottom, segment.y+tmp.z);
            addVertex(segment.x+tmp.x, yOffset+segment.top, segment.y+tmp.z);

            addVertex(segment.x+tmp.x, yOffset+segment.top, segment.y+tmp.z);
            addVertex(segment.x-tmp.x, yOffset+segment.top, segment.y-tmp.z);

            addVertex(segment.x-tmp.x, yOffset+segment.top, segment.y-tmp.z);
            addVertex(segment.x-tmp.x, yOffset+segment.bottom, segment.y-tmp.z);
        }

        probeRef.destroy();
    }

    private void addVertex(float x, float y, float z) {
        vertexBuffer.put(x);
        vertexBuffer.put(y);
        vertexBuffer.put(z);
    }

}
