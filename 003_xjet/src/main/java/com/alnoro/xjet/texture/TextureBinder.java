package com.alnoro.xjet.texture;

/**
 * Strategy interface for hooking to the main graphics engine texture binding SPI.
 */
public interface TextureBinder {

    /**
     * Bind the texture with specified identifier.
     *
     * @param textureId Texture identifier.
     */
    void binTexture(int textureId);

}
