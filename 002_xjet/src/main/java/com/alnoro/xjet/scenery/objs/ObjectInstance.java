/*
 * Holds one placed scenery object: a loaded object reference plus the longitude, latitude and
 * heading it is placed at.
 */
package com.alnoro.xjet.scenery.objs;

import com.alnoro.jxplm.scenery.JXPLMObjectRef;

public class ObjectInstance {
    
    public JXPLMObjectRef obj;
    public float longitude;
    public float latitude;
    public float heading;

    public ObjectInstance(JXPLMObjectRef obj, float longitude, float latitude, float heading) {
        this.obj = obj;
        this.longitude = longitude;
        this.latitude = latitude;
        this.heading = heading;
    }
    
}
