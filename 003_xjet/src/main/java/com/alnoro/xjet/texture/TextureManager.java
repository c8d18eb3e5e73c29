package com.alnoro.xjet.texture;

import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.graphics.GraphicsContext;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.texture.Texture.Format;
import com.alnoro.xjet.texture.Texture.WrapMode;
import com.alnoro.xjet.util.XJetLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;

/**
 * Handles the lifecycle of {@link TexturePart}s and the {@link Texture}s they point to.
 *
 * <p>Images are read through a {@link ResourceLoader} (or from a file), uploaded through the
 * current {@link Graphics} and cached by name, so the same image is only loaded once.</p>
 **/
public class TextureManager {

    private static final Logger LOG = XJetLogger.getLogger();
    /**
     * Keyed by the resource name passed to loadImage. Foreign and generated textures never enter
     * it, so lookups and getBytesLoaded skip them.
     */
    private Map<String, Texture> textureCache = new HashMap<>();
    /**
     * Keyed by getPartName, so identical regions of the same image share one TexturePart.
     */
    private Map<String, TexturePart> partCache = new HashMap<>();
    private long bufLength;

    /**
     * Every texture this manager knows about, cached or foreign. unloadAll frees the managed ones
     * from this list.
     */
    List<Texture> texturesLoaded = new LinkedList<>();
    /**
     * Parts still in use. unload keeps a texture alive while any entry here points to it.
     */
    List<TexturePart> partsLoaded = new LinkedList<>();
    private ResourceLoader resourceLoader;

    public TextureManager(final ResourceLoader resourceLoader) {
        this.resourceLoader=resourceLoader;
    }
    
    /**
     * Same as {@link #TextureManager(ResourceLoader)}; the graphics argument is not used.
     *
     * @param graphics    A {@link Graphics} instance (ignored)
     * @param resourceLoader  The {@link ResourceLoader} used to open the images
     */
    public TextureManager(Graphics graphics, final ResourceLoader resourceLoader) {
    	this(resourceLoader);
    }
    
    /**
     * A convenience method to call {@link #load(String, WrapMode, Format)}
     * with default values &lt;Repeat&gt;, &lt;RGBA&gt;. Other methods in this class
     * use the same defaults.
     */
    public TexturePart load(String pathStr) throws IOException {
        return load(pathStr,WrapMode.REPEAT,Format.RGBA);
    }

    /**
     * See {@link #loadFromFile(File, WrapMode, Format)}
     */
    public TexturePart loadFromFile(File file) throws IOException {
        return loadFromFile(file, WrapMode.REPEAT, Format.RGBA);
    }
    
    /**
     * See {@link #load(String, WrapMode, Format, double, double, double, double)}
     */
    public TexturePart load(String fileName, WrapMode wrapMode, Format format) throws IOException {
        return load(fileName, wrapMode, format, 0d, 0d, 1d, 1d);
    }

    /**
     * The same as {@link #load(String, WrapMode, Format)}, but with a given file.
     */
    public TexturePart loadFromFile(File file, WrapMode wrapMode, Format format) throws IOException {
        return loadFromFile(file, wrapMode, format, 0d, 0d, 1d, 1d);
    }
    
    /**
     * A variation on {@link #load(String, WrapMode, Format)}, but with the given
     * range coordinated in <i>pixels</i>. The difference is that
     * {@link TexturePart} is relative (0..1, 0..1), not on the actual pixels of the image.
     */
    public TexturePart load(String fileName, WrapMode wrapMode, Format format, int w1, int h1, int w2, int h2) throws IOException {
        Texture t = loadImage(fileName, wrapMode, format);
        int w = t.getWidth();
        int h = t.getHeight();
        // Pixels become fractions before the cache key is built, so this and the double overload
        // share cached parts. For a 256x128 image, w1=64 and h1=32 both give 0.25.
        return getTexturePart(fileName, t, w1 / (double) w, h1 / (double) h, w2 / (double) w, h2 / (double) h);
    }

    /**
     * Loads (or returns the cached) part of the given image, in relative coordinates (0..1).
     */
    public TexturePart load(String fileName, WrapMode wrapMode, Format format, double w1, double h1, double w2, double h2) throws IOException {
        Texture t = loadImage(fileName, wrapMode, format);
        return getTexturePart(fileName, t, w1, h1, w2, h2);
    }

    /**
     * See {@link #load(String, WrapMode, Format, double, double, double, double)}
     */
    public TexturePart loadFromFile(File file, WrapMode wrapMode, Format format, double w1, double h1, double w2, double h2) throws IOException {
        // The image is cached under the file's name only, without its directory.
        Texture t = loadImageFromFile(file, wrapMode, format);
        // File parts skip partCache, so each call registers a new TexturePart.
        return getTexturePart(t, w1, h1, w2, h2);
    }
    
    /**
     * Loads a centered part of a greater texture.
     *
     * @param pathStr The path to the file (or classpath)
     * @param w       How many pixels wide (around the center)
     * @param h       How many pixels tall (around the center)
     */
    public TexturePart load(String pathStr, double w, double h) throws IOException {
        Texture t = loadImage(pathStr);
        double[] coords = new double[4];
        // On a 256-pixel-wide texture, w=128 gives x from 0.25 to 0.75.
        getPartCoords(t, w, h, coords);
        return getTexturePart(pathStr, t, coords[0], coords[1], coords[2], coords[3]);
    }
    
    /*
     * Foreign textures
     * ------------------
     */
    /**
     * A convenience method for {@link #addForeignTexture(int, boolean)}.
     * @param textureId An already loaded texture's id
     * @return The TexturePart that refers to that texture
     */
    public TexturePart addForeignTexture(int textureId) {
        return addForeignTexture(textureId,false);
    }
    
    /**
     * This function allows adding an already loaded texture id into the Engine's register.
     * This is used in some cases where it is needed to draw something to a texture.
     * 
     * @param managed Whether or not the engine's {@link TextureManager} should control the texture's free
     *  status. 
     * @return A TexturePart spanning the whole texture.
     */
    public TexturePart addForeignTexture(int texId, boolean managed) {
        // Kept out of textureCache, so only unload or unloadAll reach it, and it is freed only
        // when managed.
        Texture t = new Texture(texId, managed);
        TexturePart p = new TexturePart(t, 0d, 0d, 1d, 1d);
        partsLoaded.add(p);
        texturesLoaded.add(t);
        return p;
    }
    
    /**
     * This is like {@link #addForeignTexture(int, boolean)}, but manually sets the texture's size and format.
     * @param textureId An already loaded texture's id
     * @param width
     * @param height
     * @param fmt
     * @return The TexturePart that refers to that texture
     */
    public TexturePart addForeignTexture(int textureId, int width, int height, Format fmt) {
        return addForeignTexture(textureId,width,height,fmt,false);
    }
 
    /**
     * This is like {@link #addForeignTexture(int, boolean)}, but manually sets the texture's size and format.
     * @param managed Whether or not TextureManager should free it
     * @param textureId An already loaded texture's id
     * @param width
     * @param height
     * @param fmt
     * @return The TexturePart that refers to that texture
     */
    public TexturePart addForeignTexture(int textureId, int width, int height, Format fmt, boolean managed) {
        Texture t = new Texture(textureId, managed);
        t.setFmt(fmt);
        t.setSize(width, height);
        TexturePart p = new TexturePart(t, 0d, 0d, 1d, 1d);
        partsLoaded.add(p);
        texturesLoaded.add(t);
        return p;

    }
    
    /**
     * Just like {@link #addForeignTexture(int, boolean)}, but with a part
     */
    public TexturePart addForeignTexture(int textureId, double x1, double y1, double x2, double y2) {
        Texture t = new Texture(textureId);
        TexturePart p = new TexturePart(t, x1, y1, x2, y2);
        partsLoaded.add(p);
        texturesLoaded.add(t);
        return p;
    }

    /**
     * Lets a particular part to point to another section of a loaded texture.
     */
    public TexturePart setPart(TexturePart origin, double x1, double y1, double x2, double y2) {
        // partCache is left as is, so a later load with the same key still returns origin.
        TexturePart newpart = new TexturePart(origin.getTexture(), x1, y1, x2, y2);
        // Only the first part equal to origin is removed, and the texture is never freed here.
        partsLoaded.remove(origin);
        partsLoaded.add(newpart);
        return newpart;
    }
    
    /**
     * Remove a specific part from the register. The texture it points to may be unloaded
     * if this is the last part that uses it.
     */
    public void unload(TexturePart part) {
        // Must run before the scan below, or the part would keep its own texture alive.
        partsLoaded.remove(part);
        //There might be more than one part pointing to this, but in most cases there is only one
        partCache.entrySet().removeIf(e -> e.getValue().equals(part));
        Texture t = part.getTexture();
        //We keep the texture stored if it's still in use by any other part
        for (TexturePart p: partsLoaded) {
            if (p.getTexture().equals(t))
                return;
        }
        // Unmanaged textures are only dropped from the lists, and their ids stay with the caller.
        freeTexture(t);
        texturesLoaded.remove(t);
        textureCache.entrySet().removeIf(e -> e.getValue().equals(t));
    }
    
    /**
     * Remove all the textures and free the managed ones.
     */
    public void unloadAll() {
        LOG.debug("Unloading all textures.");
        // Freed before the lists are cleared, since clearing first would leave nothing to free.
        for (Texture t : texturesLoaded) {
            freeTexture(t);
        }
        texturesLoaded.clear();
        partsLoaded.clear();
        textureCache.clear();
        partCache.clear();
    }
    
    /**
     * Reloads all the textures loaded from resources again and
     * replaces their ids. The new ids might or might not be the same as before.
     * Foreign and generated textures have no resource and keep their ids.
     */
    public void reloadAllTextures() throws IOException {
    	// Only the id is replaced. Width and height keep their earlier values because imgSize is
    	// discarded.
    	int[] imgSize=new int[2];
        for (Texture tex: textureCache.values()) {
            // Override the previous id
        	InputStream is=resourceLoader.getResourceInputStream(tex.getResourceName());
            tex.setId(GraphicsContext.getGraphics().loadTexture(is, imgSize/*Ignored*/,
                    tex.getWrapMode(), tex.getFmt()));
        }
    }

    private Texture loadImage(String pathStr) throws IOException {
        return loadImage(pathStr, WrapMode.REPEAT,Format.RGBA);
    }

    private Texture loadImage(String fileName, WrapMode wrapMode, Format fmt) throws IOException {
        InputStream is = resourceLoader.getResourceInputStream(fileName);
        return loadImage(fileName, is, wrapMode, fmt);
    }

    private Texture loadImageFromFile(File file, WrapMode wrapMode, Format fmt) throws IOException {
        return loadImage(file.getName(), new FileInputStream(file), wrapMode, fmt);
    }

    /**
     * Returns or loads (if not cached) an <b>unbounded</b> texture (0..1)
     *
     * @param fileName The path to the file (or classpath)
     * @param is       The resource as an input stream
     * @param fmt
     */
    private Texture loadImage(String fileName, InputStream is, WrapMode wrapMode, Format fmt) throws IOException {
        // A hit returns the first texture loaded under this name regardless of wrapMode and fmt,
        // and closes the unread stream.
        if (textureCache.containsKey(fileName)) {
            if (is != null) {
                is.close();
            }
            return textureCache.get(fileName);
        }
        LOG.debug("Loading image: " + fileName);
        int[] imgSize = new int[2];
        // The stream is closed whether or not the upload succeeds. The texture is registered only
        // after loadTexture returns.
        try {
            int texId = GraphicsContext.getGraphics().loadTexture(is, imgSize, wrapMode, fmt);
            Texture t = new Texture(texId, imgSize[0], imgSize[1], wrapMode, fmt, fileName);
            texturesLoaded.add(t);
            textureCache.put(fileName, t);
            return t;
        } finally {
            is.close();
        }
    }
    
    /**
     * Generates and registers a new managed Texture with a given format.
     * For convenience, the returned part spans the whole generated texture.
     */
    public TexturePart genTexture(int width, int height, Format fmt, String descr) {
        // Registered as managed, so unload and unloadAll free the generated id.
        return addForeignTexture(GraphicsContext.getGraphics().genTexture(width,height,WrapMode.CLAMP_TO_EDGE,fmt),width,height,fmt,true);
    }
    
    
    /*
     * Helper to calculate the rect coordinates 
     */
    private void getPartCoords(Texture t, double imgw, double imgh, double[] out) {
        double texw = t.getWidth();
        double texh = t.getHeight();
        // Calculate where the corners of the centered part must be, between 0,1
        out[0] = ((texw - imgw) / 2) / texw;
        out[1] = ((texh - imgh) / 2) / texh;
        out[2] = ((texw + imgw) / 2) / texw;
        out[3] = ((texh + imgh) / 2) / texh;    	
    }
    
    /**
     * With texw=256, offx=64 and imgw=128 the part spans 0.25 to 0.75.
     */
    private void getPartCoords(Texture t, double offx, double offy, double imgw, double imgh, double[] out) {
        double texw = t.getWidth();
        double texh = t.getHeight();
        out[0] = (offx/texw);
        out[1] = (offy/texh);
        out[2] = (offx + imgw) / texw;
        out[3] = (offy + imgh) / texh;    	
    }

    private String getPartName(String fileName, double w1, double h1, double w2, double h2) {
        // Key format is "name:x1;y1;x2;y2" in Java's double text, e.g. "a.png:0.0;0.0;1.0;1.0".
        StringBuilder sb = new StringBuilder(fileName).append(':');
        sb.append(w1).append(';').append(h1).append(';');
        sb.append(w2).append(';').append(h2);
        return sb.toString();
    }

    /**
     * Returns the cached part for this name and region, or creates, registers and caches a new
     * one.
     */
    private TexturePart getTexturePart(String fileName, Texture t, double w1, double h1, double w2, double h2) {
        String key = getPartName(fileName, w1, h1, w2, h2);
        if (partCache.containsKey(key)) {
            return partCache.get(key);
        }
        TexturePart part = new TexturePart(t, w1, h1, w2, h2);
        partsLoaded.add(part);
        partCache.put(key, part);
        return part;
    }

    /**
     * Uncached, so every call adds a new part to partsLoaded.
     */
    private TexturePart getTexturePart(Texture t, double w1, double h1, double w2, double h2) {
        TexturePart part = new TexturePart(t, w1, h1, w2, h2);
        partsLoaded.add(part);
        return part;
    }
    
    /**
     * All the texture deallocation logic goes through here
     * to avoid duplicating stuff. 
     */
    private void freeTexture(Texture texture) {
        // Unmanaged ids belong to whoever created them and are never freed here.
        if (texture.isManaged()) {
            GraphicsContext.getGraphics().freeTexture(texture.getId());
        }
    }
    
    /*
     * X-Plane specific code follows 
     */
    
    
    
    /** 
     * Returns the 3D cockpit texture. This is only available on X-Plane.
     */
    public TexturePart get3dPanelTexture() throws FileNotFoundException {
    	// Null until the grabber's first draw callback has created the texture.
    	return XPlanePanelTextureGrabber.getInstance(this).getPanelTexture();
    }
    
    private int ptWidth = 1024;
    private int ptHeight = 1024;
    
    /**
     * Sets the panel texture size and reallocates the read-back buffer.
     */
    public void setPanelTextureSize(int w, int h) {
    	this.ptWidth=w;
    	this.ptHeight=h;
    	// Four bytes per pixel, so the default 1024x1024 needs 4,194,304 bytes. The grabber reads
    	// the size only when it first creates its texture, so later calls do not resize it.
    	bb=BufferUtils.createByteBuffer(ptWidth * ptHeight * 4);
    }
    
    /**
     * Returns the values set by {@link #setPanelTextureSize(int, int)}
     */
    public int[] getPanelTextureSize() {
    	return new int[] {ptWidth,ptHeight};
    }
    
    /**
     * Field initializers run in textual order, so ptWidth and ptHeight are already 1024 here.
     * Moving this above them would allocate an empty buffer.
     */
    ByteBuffer bb = BufferUtils.createByteBuffer(ptWidth * ptHeight * 4);

    /**
     * Compared index by index with the first bytes read back in isPanelTexture.
     */
    int[] pattern = new int[] {255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255};
    /**
     * Check panel texture integrity
     */
    private boolean isPanelTexture(int textureId) {
        int i, res;
        glBindTexture(GL_TEXTURE_2D, textureId);
        bb.clear();
        // Reads all of level 0, so bb must hold width*height*4 bytes of the bound texture. The
        // texture stays bound afterwards.
        glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, bb);
        boolean isPanel = true;
        for (i = 0; i < pattern.length; i++) {
            // Java bytes are signed, so values above 127 must be widened unsigned before
            // comparing.
            res = Byte.toUnsignedInt(bb.get(i)) ;
            if (res != pattern[i])
                isPanel = false;
        }
        return isPanel;
    }

    /**
     * Retrieves the approximate bytes of all the cached textures.
     */
    public long getBytesLoaded() {
        long total=0;
        // Only cached textures are counted, so foreign and generated ones add nothing.
        for (Texture tex: textureCache.values()) {
            total+=tex.getBytes();
        }        
        return total;
    }
}
