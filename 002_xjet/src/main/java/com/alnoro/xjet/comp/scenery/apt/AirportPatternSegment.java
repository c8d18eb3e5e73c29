/*
 * Plain record of one pattern frame: its center in the horizontal plane, heading in degrees, and
 * bottom and top heights.
 */
package com.alnoro.xjet.comp.scenery.apt;

class AirportPatternSegment {

    public float x;
    public float y;
    public float heading;
    public float bottom, top;

    public AirportPatternSegment(float x, float y, float heading, float bottom, float top) {
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.bottom = bottom;
        this.top = top;
    }

}
