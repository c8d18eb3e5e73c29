/*
 * UI component that draws a texture part inside its bounds, scaled by its scale mode and placed by
 * its horizontal and vertical alignment. Each change to the image, size, position, scale or
 * alignment recomputes a cached draw rectangle (offset plus drawn size, relative to the
 * component), and draw just uses that rectangle. When the component's width and height are both
 * zero, it takes the image's size and shifts its origin by the alignment. postInit does this once
 * and marks the component initialized; after that, setImg and setPosition do it themselves.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.texture.TexturePart;
import com.alnoro.xjet.util.XJetLogger;

import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

public class BaseImageComponent extends BaseUIComponent implements ImageComponent {
    /**
     * Scale modes: NONE draws at image size clipped to the component, FIT stretches to fill the
     * component, and FIT_KEEP_ASPECT scales uniformly to the largest size that fits.
     */
    private static final int SCALE_NONE = 0,
    SCALE_FIT = 1,
    SCALE_FIT_KEEP_ASPECT = 2;

    
    protected TexturePart img;
    protected int scale = SCALE_NONE;
    protected int wrap = 0;
    protected int format = GL11.GL_RGBA;
    private boolean initialized = false;
    
    private static final Logger LOG = XJetLogger.getLogger();

    
    public BaseImageComponent(String name, UIComponent parent, AbstractUI subsys){
        super(name, parent, subsys);
    }
    
    /**
     * Cached draw rectangle filled by updateDrawPos: x and y are the offset inside the component,
     * z and w the drawn width and height.
     */
    private Vector4f drawPos = new Vector4f();
    
    @Override
    @Property
    public TexturePart getImg() {
        return img;
    }
    
    @Override
    @Property
    public void setImg(TexturePart img){
        this.img = img;
        // A zero-sized component adopts the image size, and its origin moves by half the image
        // size times (align - 1), using integer halving. For a 64-wide image, halign -1 shifts x
        // by -64, halign 0 by -32, and halign 1 by 0.
        if (initialized && position.z == 0 && position.w == 0){
            int w = img.getWidth();
            int h = img.getHeight();            
            position.x += (w / 2) * (halign - 1);
            position.y += (h / 2) * (valign - 1);
            position.z = w;
            position.w = h;            
        }
        
        updateDrawPos();
    }
    
    @Override
    @Property
    public void setHalign(int align){
        super.setHalign(align);
        updateDrawPos();
    }
    
    @Override
    @Property
    public void setValign(int align){
        super.setValign(align);
        updateDrawPos();
    }

    @Override
    public void draw(Graphics gr) {
        if (img == null){
            return;
        }
        
        // Uses the cached rectangle, so drawing does no layout work; the four foreground colour
        // components are passed as the colour.
        gr.drawTexture(img, drawPos.x, drawPos.y, drawPos.z, drawPos.w, fgColor.x, fgColor.y, fgColor.z, fgColor.w, false);
    }
    
    @Override
    public void postInit(){
        super.postInit();
        if (img == null){
            return;
        }
        
        // The same size adoption as in setImg; it is needed here because setImg skips it before
        // initialization.
        if (position.z == 0 && position.w == 0){
            int w = img.getWidth();
            int h = img.getHeight();            
            position.x += (w / 2) * (halign - 1);
            position.y += (h / 2) * (valign - 1);
            position.z = w;
            position.w = h;            
        }
        updateDrawPos();
        
        // Reached only when an image is set. With no image, the early return leaves the component
        // uninitialized, so later setImg and setPosition calls skip size adoption.
        initialized = true;
    }

    @Override
    @Property
    public void setScale(int scale) {
        this.scale = scale;
        updateDrawPos();        
    }

    @Override
    @Property
    public int getScale() {
        return scale;
    }
    
    @Override
    @Property
    public Vector2f getPreferredSize(){
        // An explicitly set preferred size wins, then the image's pixel size, then the superclass
        // default.
        if (preferredSize != null){
            return preferredSize;
        }
        
        if (img != null){
            return new Vector2f(img.getWidth(), img.getHeight());
        }else{
            return super.getPreferredSize();
        }
    }
    
    @Override
    @Property
    public void setPosition(Point4f pos) {
         
        // After initialization, a zero-sized position gets the image size plus the alignment
        // shift, written into the passed point itself.
        if (initialized && pos.z == 0 && pos.w == 0){
            int w = img.getWidth();
            int h = img.getHeight();            
            pos.x += (w / 2) * (halign - 1);
            pos.y += (h / 2) * (valign - 1);
            pos.z = w;
            pos.w = h;            
        }
        
        super.setPosition(pos);
        updateDrawPos();
    }
    
    @Override
    @Property
    public void setSize(Vector2f size){        
        super.setSize(size);        
        updateDrawPos();        
    }
    
    @Override
    public void setSize(float w, float h){
        super.setSize(w, h);
        updateDrawPos();
    }
    
    private void updateDrawPos(){
        if (img == null)
            return;
        
        // Example: component 100x100, image 200x100. FIT_KEEP_ASPECT gives ratio min(0.5, 1) =
        // 0.5, so 100x50, and with valign 0 the y offset is (100 - 50) / 2 = 25. NONE gives
        // min(100, 200) x min(100, 100) = 100x100.
        Vector2f size = getSize();        
        Vector2f imgSize = new Vector2f(img.getWidth(), img.getHeight());
        // A scale value other than the three modes leaves the previous draw size in place.
        switch(scale){
            case SCALE_NONE:
                drawPos.z = Math.min(size.x, imgSize.x);
                drawPos.w = Math.min(size.y, imgSize.y);                
                break;
            case SCALE_FIT:                
                drawPos.z = size.x;
                drawPos.w = size.y;                
                break;
            case SCALE_FIT_KEEP_ASPECT:
                float ratio = Math.min(size.x / imgSize.x, size.y / imgSize.y);                
                drawPos.z = imgSize.x * ratio;
                drawPos.w = imgSize.y * ratio;
                break;
        }
        
        // alignment: -1 = start, 0 = center, 1 = end
        switch(halign){
            case -1:
                drawPos.x = 0;
                break;
            case 0:
                drawPos.x = (size.x - drawPos.z) / 2;
                break;
            case 1:
                drawPos.x = size.x - drawPos.z;
                break;
        }        
        // Alignment values outside -1..1 leave the previous offset unchanged.
        switch(valign){
            case -1:
                drawPos.y = 0;
                break;
            case 0:
                drawPos.y = (size.y - drawPos.w) / 2;
                break;
            case 1:
                drawPos.y = size.y - drawPos.w;
                break;
        }
    }

    @Override
    public void setWrap(int wrap) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getWrap() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setFormat(int format) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getFormat() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
