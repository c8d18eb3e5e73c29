/*
 * Builds a rectangular traffic circuit around a runway as a list of pattern segments, using
 * settings inherited from AirportPattern. postInit first fills in any segment count left at -1
 * from the leg lengths and the segment spacing. It then walks the circuit in order: upwind, a
 * turn, crosswind, a turn, and the first part of downwind under departure angles. It then switches
 * to landing angles for final, the turn onto base, and base with its closing turn. addTurn places
 * the points of each quarter turn between two straight legs, and the finished list goes to
 * setSegments.
 */
package com.alnoro.xjet.comp.scenery.apt;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;

public class RectangularAirportPattern extends AirportPattern {

    public RectangularAirportPattern(String name, Component component) {
        super(name,component);
    }

    /**
     * Distance from the runway end at which final begins; it moves the final leg and shortens the
     * computed downwind count.
     */
    @Property
    public float landingDistance = 0f;

    /**
     * A count of -1 here and in the following counters means postInit derives it from the leg
     * length; any other value is kept as given.
     */
    @Property
    public int upwindSegments = -1;

    @Property
    public int downwindSegments = -1;

    @Property
    public int crosswindSegments = -1;

    @Property
    public int baseSegments = -1;

    @Property
    public int finalSegments = -1;

    /**
     * Number of points inside each quarter turn; the turn's two ends are left to the adjoining
     * straight legs.
     */
    @Property
    public int turnSegments = 3;

    @Property
    public int crosswindLength = 800;

    @Property
    public int upwindLength = 1000;

    @Property
    public int finalLength = 1000;

    @Override
    public void postInit() {

        super.postInit();

        // Example: upwindLength 1000, turnRadius 200 and segmentDistance 100 give (800/100)+1 = 9
        // segments; Math.max keeps at least one even when the turn radius exceeds the leg.
        if(upwindSegments == -1) {
            upwindSegments = (int)((upwindLength - turnRadius)/ segmentDistance)+1;
            upwindSegments = Math.max(1, upwindSegments);
        }

        if(crosswindSegments == -1) {
            crosswindSegments = (int)((crosswindLength - 2*turnRadius)/ segmentDistance)+1;
            crosswindSegments = Math.max(1, crosswindSegments);
        }

        if(baseSegments == -1) {
            baseSegments = (int)((crosswindLength - 2*turnRadius)/ segmentDistance)+1;
            baseSegments = Math.max(1, baseSegments);
        }

        if(downwindSegments == -1) {
            // Downwind spans the takeoff roll, upwind and final lengths, less the landing offset
            // and both turn radii.
            downwindSegments = (int)((maxTakeoffDistance + upwindLength + finalLength-landingDistance - 2*turnRadius)/ segmentDistance)+1;
            downwindSegments = Math.max(1, downwindSegments);
        }

        if(finalSegments == -1) {
            finalSegments = (int)((finalLength - turnRadius)/ segmentDistance)+1;
            finalSegments = Math.max(1, finalSegments);
        }

        // shortened length of a quarter-circle turn
        float turnArc = (float)(turnRadius*Math.PI/2f) * 0.7f;

        // Upwind starts at runwayLength/2 - maxTakeoffDistance along the runway axis and runs
        // toward smaller values, so upwindLast lies upwindLength further on.
        float upwindFirst = runwayLength/2 - maxTakeoffDistance;
        float upwindLast = upwindFirst - upwindLength;
        // Spacing divides by segments-1 so the points reach both leg ends; Math.max avoids a
        // division by zero when there is a single segment.
        float usw = (upwindLast - upwindFirst + turnRadius)/Math.max(1, upwindSegments-1);

        // Pattern altitude is in feet; multiplying by 0.3048 converts it to metres before the
        // runway elevation is subtracted, giving the height to climb.
        float height = altitude*0.3048f - runwayElevation;

        // The climb angle is the larger of the configured top departure angle and the angle needed
        // to reach pattern height over upwind, crosswind, one turn arc and the spread between
        // takeoff distances.
        double topAngle = Math.max(
                departureAngles.y,
                Math.toDegrees(Math.atan(height / (upwindLength+crosswindLength-2*turnRadius+turnArc+maxTakeoffDistance-minTakeoffDistance))));

        double bottomAngle = Math.max(
                departureAngles.x,
                (float)Math.toDegrees(Math.atan(height / (upwindLength+crosswindLength-2*turnRadius+turnArc))));

        AirportPatternSegmentBuilder builder = new AirportPatternSegmentBuilder();

        builder.setRotation(runwayHeading);

        builder.setTopAngle(topAngle);
        builder.setBottomAngle(bottomAngle);

        builder.setTargetPatternHeight(height);


        // The departure frame starts tall enough to cover the spread between the minimum and
        // maximum takeoff points at the top departure angle.
        builder.setTop((float)Math.tan(Math.toRadians(departureAngles.y))*(maxTakeoffDistance-minTakeoffDistance)+frameHeight/2);
        builder.setBottom(-frameHeight/2);
        builder.setMinFrameHeight(frameHeight);
        for(int i=0; i<upwindSegments; i++) {
            builder.addSegment(0, upwindFirst + usw*i, 0);
        }

        addTurn(builder, turnRadius*direction, upwindLast+turnRadius, -direction*90, direction);

        float crosswindFirst = turnRadius*direction;
        float crosswindLast = (crosswindLength - turnRadius)*direction;
        float csw = (crosswindLast - crosswindFirst) / Math.max(1, crosswindSegments-1);
        for(int i=0; i<crosswindSegments; i++) {
            builder.addSegment(crosswindFirst+csw*i, upwindLast, 270);
        }

        addTurn(builder, (crosswindLength - turnRadius)*direction, upwindLast+turnRadius, 0, direction);

        float finalFirst = runwayLength/2 -landingDistance;
        float finalLast = runwayLength/2 -landingDistance+finalLength;

        float downwindFirst = crosswindLength;
        float downwindLast = finalLast;

        float dsw = (downwindLast - upwindLast -2*turnRadius) / Math.max(1, downwindSegments-1);
        // Only the first half of downwind, plus one point, is laid here under departure angles;
        // the rest of the circuit uses landing angles.
        for(int i=0; i<=downwindSegments/2; i++) {
            builder.addSegment(downwindFirst*direction, upwindLast+turnRadius+dsw*i, 180);
        }

        // landing config
        builder.setTop(frameHeight/2);
        builder.setBottom(-frameHeight/2);
        builder.setBottomAngle(landingAngles.x);
        builder.setTopAngle(landingAngles.y);

        float finalSW = (finalLast-finalFirst-turnRadius) / Math.max(1, finalSegments-1);
        for(int i=0; i<finalSegments; i++) {
            builder.addSegment(0, finalFirst+finalSW*i, 0);
        }

        addTurn(builder, turnRadius*direction, finalLast-turnRadius, -direction*90, -direction);

        float baseDivider = ( (finalLast - upwindLast - 2*turnRadius) / 3 )
                + crosswindLength - 2 * turnRadius + turnArc;

        // The bottom angle is recomputed from the builder's current bottom altitude, so that base
        // descends over a third of downwind plus a crosswind-length leg. It never drops below the
        // departure bottom angle.
        builder.setBottomAngle(Math.max(
                Math.toDegrees(Math.atan(
                        (height - builder.getBottomAltitude() - frameHeight/2) / baseDivider)), bottomAngle));

        float topDivider = crosswindLength - 2 * turnRadius + turnArc;

        builder.setTopAngle(Math.max(topAngle,
                Math.toDegrees(Math.atan(
                        (height - builder.getTopAltitude() + frameHeight/2) / topDivider))));

        float baseFirst = turnRadius*direction;
        float baseLast = (crosswindLength-turnRadius)*direction;
        float bsw = (baseLast - baseFirst) / Math.max(1, baseSegments-1);
        for(int i=0; i<baseSegments; i++) {
            builder.addSegment(baseFirst+bsw*i, finalLast, 90);
        }

        addTurn(builder, (crosswindLength - turnRadius)*direction, finalLast-turnRadius, 180, -direction);

        setSegments(builder.build());

        float downwindTurn = -(finalLast - upwindLast -2*turnRadius) / Math.max(1, downwindSegments-1);
        for(int i=0; i<downwindSegments/2; i++) {
            builder.addSegment(downwindFirst*direction, finalLast-turnRadius+downwindTurn*i, 180);
        }
    }

    private void addTurn(AirportPatternSegmentBuilder builder, float cx, float cy, float heading, int dir) {
        // With turnSegments 3 the step is 22.5 degrees, so points fall at 22.5, 45 and 67.5
        // degrees past heading; 0 and 90 are left to the straight legs.
        float angle = heading + 90/(float)(turnSegments+1)*dir;
        float seg = 90/(float)(turnSegments+1)*dir;

        for(int i=0; i<turnSegments; i++) {
            // Each point lies on the circle around (cx, cy) and faces 90 degrees less than its
            // position angle.
            builder.addSegment(
                    cx+turnRadius*(float)Math.sin(Math.toRadians(angle)),
                    cy-turnRadius*(float)Math.cos(Math.toRadians(angle)),
                    angle-90);
            angle += seg;
        }
    }
}
