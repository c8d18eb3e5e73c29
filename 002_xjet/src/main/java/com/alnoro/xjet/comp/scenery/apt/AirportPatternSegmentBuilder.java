/*
 * Builds the list of AirportPatternSegment frames for a pattern. Each addSegment call places a
 * frame at a point and raises its top and bottom heights by the distance travelled since the
 * previous point, at the configured climb angles. Those heights are capped around a target height.
 * A rotation setting turns positions and headings, and build returns the accumulated list itself.
 */
package com.alnoro.xjet.comp.scenery.apt;

import java.util.ArrayList;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point2f;
import javax.vecmath.Vector3f;

public class AirportPatternSegmentBuilder {

    float top = 0;
    float bottom = 0;
    double topAngle = 0;
    double bottomAngle = 0;
    float targetPatternHeight = Float.MAX_VALUE;
    float rotation = 0;
    float minFrameHeight = 30;
    Point2f lastPos;
    Matrix3f rot = new Matrix3f();
    ArrayList<AirportPatternSegment> segments = new ArrayList<>();
    boolean skipBurried = true;

    public AirportPatternSegmentBuilder() {
        rot.setIdentity();
    }

    public void setTop(float newTop) {
        this.top = newTop;
        lastPos = null; // Reset last position
    }

    public void setBottom(float newBottom) {
        this.bottom = newBottom;
        lastPos = null; // Reset last position
    }

    public void setMinFrameHeight(float newHeight) {
        this.minFrameHeight = newHeight;
    }

    public void setTopAngle(double newAngle) {
        this.topAngle = newAngle;
    }

    public void setBottomAngle(double newAngle) {
        this.bottomAngle = newAngle;
    }

    public void setTargetPatternHeight(float newPatternHeight) {
        this.targetPatternHeight = newPatternHeight;
    }

    public void setSkipBurried(boolean newSkipBurried) {
        this.skipBurried = newSkipBurried;
    }

    public void setRotation(float newRotation) {
        this.rotation = newRotation;
        // Replaces the whole matrix, so rotations do not accumulate, and only later addSegment
        // calls are turned.
        rot.rotY((float)Math.toRadians(-newRotation));
    }

    public void addSegment(float x, float y, float heading) {
        Point2f newPos = new Point2f(x,y);

        float distance = 0;
        if (lastPos != null) {
            distance = newPos.distance(lastPos);
        }

        // Climb over the horizontal distance, e.g. 100 units at a 10 degree top angle adds about
        // 17.6; with a target of 1200 and minFrameHeight 30, top is capped at 1215 and bottom at
        // 1185.
        top += distance * Math.tan(Math.toRadians(topAngle));
        top = Math.min(top, targetPatternHeight+minFrameHeight/2);

        bottom += distance * Math.tan(Math.toRadians(bottomAngle));
        bottom = Math.min(bottom, targetPatternHeight-minFrameHeight/2);

        Vector3f tmp = new Vector3f(x,0,y);
        rot.transform(tmp);

        // With skipBurried, frames whose bottom is still at or below zero are left out; kept
        // frames have their bottom clamped to zero.
        if (!skipBurried || bottom > 0) {
            segments.add(new AirportPatternSegment(tmp.x, tmp.z, heading+rotation, Math.max(bottom, 0), top));
        }

        lastPos = newPos;
    }

    public float getTopAltitude() {
        return top;
    }

    public float getBottomAltitude() {
        return bottom;
    }

    public ArrayList<AirportPatternSegment> build() {
        return segments;
    }

}
