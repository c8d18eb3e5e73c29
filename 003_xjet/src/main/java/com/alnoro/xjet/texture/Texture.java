package com.alnoro.xjet.texture;

import org.lwjgl.opengl.GL11;

/**
 * Base texture class.
 */
public class Texture {

    /**
     * Supported texture formats.
     */
    public enum Format {

        /**
         * The second argument is the bytes per pixel used by getBytes() and by the loader's buffer
         * sizing.
         */
        RGB(GL11.GL_RGB, 3),
        RGBA(GL11.GL_RGBA, 4),
        ALPHA(GL11.GL_ALPHA, 1),
        LUMINANCE(GL11.GL_LUMINANCE, 1);

        private int glFormat;
        private int components;

        private Format(int glFormat, int components) {
            this.glFormat = glFormat;
            this.components = components;
        }

        /**
         * Converts format to OpenGL constants.
         *
         * @return The respective OpenGL constant for this format instance.
         */
        public int toGl() {
            return glFormat;
        }

        /**
         * Number of components (bytes).
         *
         * @return Bytes used for each component.
         */
        public int getComponents() {
            return components;
        }


    }

    /**
     * Texture wrap mode.
     */
    public enum WrapMode {
        /**
         * Repeat.
         */
        REPEAT,
        /**
         * Mirrored repeat.
         */
        MIRRORED_REPEAT,
        /**
         * Clamp to edge.
         */
        CLAMP_TO_EDGE,
        /**
         * Clamp to border.
         */
        CLAMP_TO_BORDER
    }

    /**
     * Texture ID.
     */
    private int id;

    /**
     * Texture format.
     */
    private Format fmt;

    /**
     * Texture width in pixels.
     */
    private int width;

    /**
     * Texture height in pixels.
     */
    private int height;

    /**
     * Should the resource manager manage this texture instance?
     */
    private boolean managed;

    /**
     * Resource name.
     */
    private String resourceName;

    /**
     * Texture wrap mode.
     */
    private WrapMode wrapMode;

    /**
     * Creates a new instance wrapping the texture identifier.
     * This instance won't be automanaged.
     *
     * @param id Texture identifier.
     */
    Texture(int id) {
        // Textures built from an id alone are unmanaged and have no size, format or wrap mode
        // until set.
        this(id, false);
    }

    /**
     * Creates a new instance wrapping the texture identifier.
     *
     * @param id Texture identifier.
     * @param managed Is this instance managed by a texture resource manager?
     */
    Texture(int id, boolean managed) {
        this.id = id;
        this.managed = managed;
    }

    /**
     * Full constructor.
     *
     * @param id Texture identifier.
     * @param width Texture width in pixels.
     * @param height Texture height in pixels.
     * @param wrapMode Wrap mode
     * @param fmt Texture format
     * @param resourceName Resource name
     */
    Texture(int id, int width, int height, WrapMode wrapMode, Format fmt, String resourceName) {
        this.id = id;
        this.width = width;
        this.height = height;
        // The full constructor always marks the texture managed.
        this.managed = true;
        this.fmt = fmt;
        this.resourceName = resourceName;
        this.wrapMode = wrapMode;
    }

    /**
     * Gets the texture ID.
     *
     * @return The ID of the backed OpenGL texture.
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the texture identifier (use cautiously).
     *
     * @param id New identifier
     */
    void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the texture width.
     *
     * @return The width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the texture height.
     *
     * @return The height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the size of the texture.
     *
     * @param width
     * @param height
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns if this texture is being managed by a resource manager.
     *
     * @return <code>true</code> if it is managed by a resource manager; <code>false</code> otherwise.
     */
    public boolean isManaged() {
        return managed;
    }

    /**
     * Gets the number of bytes this texture instance uses.
     *
     * @return The number of bytes used.
     */
    public long getBytes() {
        // fmt stays null for textures built from an id alone, so setFmt must be called before
        // this. Example: 256 x 128 RGBA is 256 * 128 * 4 = 131072 bytes.
        return width * height * fmt.getComponents();
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Texture)) return false;

        Texture tex = (Texture)obj;
        // Equality compares only id, size and the managed flag; format, wrap mode and resource
        // name are ignored.
        return id == tex.id &&
                width == tex.width &&
                height == tex.height &&
                managed == tex.managed;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Format getFmt() {
        return fmt;
    }

    public void setFmt(Format fmt) {
        this.fmt = fmt;
    }

    public WrapMode getWrapMode() {
        return wrapMode;
    }

}
