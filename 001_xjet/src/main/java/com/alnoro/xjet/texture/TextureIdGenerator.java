package com.alnoro.xjet.texture;

/**
 * Interface for texture Identity generation, for example in X-Plane, you need own texture ID in order to load a texture (and optionally will need to delete texture)
 *
 */
public interface TextureIdGenerator {
    /**
     * Generate and return new texture ID
     * @return new generated texture ID
     */
    int genTextureId();
}
