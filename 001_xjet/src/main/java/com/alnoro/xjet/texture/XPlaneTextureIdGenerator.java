/*
 * Obtains one fresh texture ID by asking JXPLMGraphics to fill a single-element array and
 * returning its only entry.
 */
package com.alnoro.xjet.texture;

import com.alnoro.jxplm.graphics.JXPLMGraphics;

public class XPlaneTextureIdGenerator implements TextureIdGenerator {
    @Override
    public int genTextureId() {
        int[] tmp = new int[1];
        JXPLMGraphics.generateTextureNumbers(tmp);
        return tmp[0];
    }
}
