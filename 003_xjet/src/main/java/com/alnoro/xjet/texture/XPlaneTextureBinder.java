/*
 * Binds a texture id to texture unit 0 through the X-Plane graphics API.
 */
package com.alnoro.xjet.texture;

import com.alnoro.jxplm.graphics.JXPLMGraphics;

public class XPlaneTextureBinder implements TextureBinder {
    
    public XPlaneTextureBinder() {
    }

    @Override
    public void binTexture(int id) {
    	JXPLMGraphics.bindTexture2d(id,0);
    }
}
