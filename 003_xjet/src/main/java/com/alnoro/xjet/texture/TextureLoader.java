/*
 * Loads PNG streams into OpenGL 2D textures. loadImage decodes a stream with PNGDecoder into a
 * tightly packed, flipped ByteBuffer wrapped in an Image. loadTexture takes that Image, binds the
 * caller's texture id, sets linear filtering and clamp-to-edge wrapping, and uploads the pixels. A
 * static counter adds up the decoded bytes of every upload. A current GL context and an already
 * generated texture id are required.
 */
package com.alnoro.xjet.texture;

import com.alnoro.xjet.util.XJetLogger;
import de.matthiasmann.twl.utils.PNGDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class TextureLoader {
    /**
     * Holds decoded pixels. The buffer is flipped, so position 0 to limit covers exactly
     * width*height*components bytes.
     */
    public static class Image {
        private ByteBuffer buf;
        private int width;
        private int height;
        private Texture.Format format;
        public Image(ByteBuffer buf, int width, int height, Texture.Format format) {
            this.buf = buf;
            this.width = width;
            this.height = height;
            this.format = format;
        }
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public Texture.Format getFormat() {
            return format;
        }

        public ByteBuffer getBytes() {
            return buf;
        }
    }
    private static final Logger LOG = XJetLogger.getLogger();

    /** the target */
    private static final int TEXTURE_TARGET = GL11.GL_TEXTURE_2D;

    /** use powers of two for texture size */
    private static final boolean FORCE_POWER_OF_TWO = false;

    /**
     * The total grows on every loadTexture call and is never reset. A 64x32 RGBA image adds
     * 64*32*4 = 8192.
     */
    private static long bytesLoaded = 0;

    /**
     * Returns the number of bytes loaded by the texture loader
     */
    public static long getBytesLoaded() {
        return bytesLoaded;
    }

    /**
     * Doubles from 1 until it reaches a, e.g. 100 gives 128 and 128 stays 128; zero or negative
     * input gives 1.
     */
    private static int toPowerOfTwo(int a) {
        int rval = 1;
        while (rval < a) {
            rval <<= 1;
        }
        return rval;
    }

    /**
     * Load a texture in RGBA format
     *  @param textureId OpenGL texture id
     * @param stream The stream from which we can resolve the texture
     */
    public static void loadTexture(int textureId, InputStream stream) throws IOException {
        loadTexture(textureId, stream, Texture.Format.RGBA);
    }

    /**
     * Load a texture
     *
     * @param textureId OpenGL texture id
     * @param stream The stream from which we can resolve the texture
     * @param format The texture format
     */
    public static void loadTexture(int textureId, InputStream stream, Texture.Format format) throws IOException {

        float textureWidth = 1;
        float textureHeight = 1;

        Image image = loadImage(stream, format);

        int texWidth = 0;
        int texHeight = 0;
        int target = GL11.GL_TEXTURE_2D;

        // FORCE_POWER_OF_TWO is false, so the texture size equals the image size and the
        // direct-upload branch below is taken.
        if (FORCE_POWER_OF_TWO) {
            texWidth = toPowerOfTwo(image.getWidth());
            texHeight = toPowerOfTwo(image.getHeight());
        } else {
            texWidth = image.getWidth();
            texHeight = image.getHeight();
        }

        // Binding first makes the following pixel-store, parameter and image calls apply to this
        // texture id.
        GL11.glBindTexture(target, textureId);

        // The rows are tightly packed. Row length 0 means use the upload width, and alignment 1 is
        // needed because RGB rows can be odd sizes, e.g. 5 px * 3 = 15 bytes, not a multiple of 4.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);

        GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        int srcPixelFormat = format.toGl();

        int texInternalFormat = srcPixelFormat;

        // create the texture
        if (texWidth == image.getWidth() && texHeight == image.getHeight()) {
            GL11.glTexImage2D(target, 0, texInternalFormat, texWidth, texHeight, 0, srcPixelFormat, GL11.GL_UNSIGNED_BYTE, image.getBytes());
        } else {
            // This padded path allocates a zeroed power-of-two texture and copies the image into
            // its corner at (0,0). The ratios give the used fraction, e.g. 100/128 = 0.78125.
            GL11.glTexImage2D(target, 0, texInternalFormat, texWidth, texHeight, 0, srcPixelFormat, GL11.GL_UNSIGNED_BYTE, BufferUtils.createByteBuffer(texWidth * texHeight * image.getFormat().getComponents()));

            GL11.glTexSubImage2D(target, 0, 0, 0, image.getWidth(), image.getHeight(), srcPixelFormat, GL11.GL_UNSIGNED_BYTE, image.getBytes());

            textureWidth = (float) image.getWidth() / (float) texWidth;
            textureHeight = (float) image.getHeight() / (float) texHeight;
        }

        // Counts the decoded image bytes, not the padded texture size.
        bytesLoaded += image.getWidth() * image.getHeight() * image.getFormat().getComponents();
    }

    public static Image loadImage(InputStream stream, Texture.Format format) throws IOException {

        ByteBuffer buf = null;

        try {
            // create a loader for png files
            PNGDecoder decoder = new PNGDecoder(stream);

            // get the image dimensions
            int imgWidth = decoder.getWidth();
            int imgHeight = decoder.getHeight();

            // This IOException is caught below and reaches the caller as a RuntimeException.
            if (imgWidth == 0 || imgHeight == 0) {
                throw new IOException("image is zero sized");
            }

            // These defaults are overwritten by the switch, which covers all four formats.
            PNGDecoder.Format srcPixelFormat = PNGDecoder.Format.RGBA;
            Texture.Format imageFormat = Texture.Format.RGBA;
            switch(format) {
                case RGBA:
                    srcPixelFormat = PNGDecoder.Format.RGBA;
                    imageFormat = Texture.Format.RGBA;
                    break;

                case RGB:
                    srcPixelFormat = PNGDecoder.Format.RGB;
                    imageFormat = Texture.Format.RGB;
                    break;

                case ALPHA:
                    srcPixelFormat = PNGDecoder.Format.ALPHA;
                    imageFormat = Texture.Format.ALPHA;
                    break;

                case LUMINANCE:
                    srcPixelFormat = PNGDecoder.Format.LUMINANCE;
                    imageFormat = Texture.Format.LUMINANCE;
                    break;
            }

            // Bytes per pixel, used for the buffer size and the row stride passed to decode, e.g.
            // a 10 px RGB row has a stride of 30.
            int bpp = srcPixelFormat.getNumComponents();

            try {
                // create a packed image
                buf = BufferUtils.createByteBuffer(imgWidth * imgHeight * bpp);
                decoder.decode(buf, imgWidth * bpp, srcPixelFormat);
            } finally {
                // The stream is closed whether decoding succeeds or fails; a failure to close is
                // ignored.
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }

            // The flip sets the limit to the bytes written and the position to 0, so GL reads from
            // the start.
            buf.flip();

            return new Image(buf, imgWidth, imgHeight, imageFormat);
        } catch (IOException e) {
            // Any IOException here, including the zero-size check, reaches callers as an unchecked
            // exception with this fixed message.
            throw new RuntimeException("error decoding the image");
        }
    }



}
