/*
 * Copies the X-Plane panel into a texture allocated by the TextureManager. A single instance is
 * built on the first getInstance call and registers a debug dataref and a drawing callback. The
 * first callback generates the texture at the manager's panel size. Later callbacks copy the
 * framebuffer into it, but only while the panel render type is 2 and the dataref is 1.
 * getPanelTexture returns null until that first callback has run, and done unregisters both and
 * drops the instance, so the next getInstance builds a new one.
 */
package com.alnoro.xjet.texture;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.display.JXPLMDrawCallback;
import com.alnoro.jxplm.graphics.JXPLMGraphics;
import com.alnoro.xjet.data.DefaultDataContainer;
import com.alnoro.xjet.util.TimeUtil;
import com.alnoro.xjet.util.XJetLogger;

import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11C;

// Copies the X-Plane panel into a texture
    public class XPlanePanelTextureGrabber {
    	
    	private static XPlanePanelTextureGrabber instance = null;
    	
    	/**
    	 * Returns a panel texture grabber instance. Only available on X-Plane
    	 * @param texMgr
    	 * @return A {@link XPlanePanelTextureGrabber}
    	 */
    	public static XPlanePanelTextureGrabber getInstance(TextureManager texMgr) {
    		// The manager is only used when the instance is first created; later calls ignore the
    		// argument.
    		if (instance==null) {
    			instance=new XPlanePanelTextureGrabber(texMgr);
    		}
    		return instance;
    	}

        private static final Logger LOG = XJetLogger.getLogger();
        private JXPLMDrawCallback panelCallback;
        private JXPLMDataRef grabRef;
        private TexturePart texture = null;

        /**
         * Starts below any real simulated time, so the first callback begins a new time step.
         */
        private float lastTime = -Float.MAX_VALUE;
        private int callIdx = 0;
        private int maxCallIdx = 0;
        
        private static JXPLMDataRef panelRenderTypeRef = JXPLMDataRef.findInternal("sim/graphics/view/panel_render_type");

        
    	private XPlanePanelTextureGrabber(TextureManager texMgr) {
            /*
             * The callback that allows gathering the panel texture and store it on another texture
             */
            try {
                DefaultDataContainer c=new DefaultDataContainer(1);
                grabRef = JXPLMDataRef.register("xjet/debug/grabPanel",1,true,c,c);
                // 45: X-Plane drawing phase id
                panelCallback = new JXPLMDrawCallback(45, false) {
                    @Override
                    public int callback(int phase, boolean isBefore) {
                        if (texture == null) {
                            int[] size = texMgr.getPanelTextureSize();
                            // The size is read only here, so setPanelTextureSize affects this
                            // texture only if it is called before the first callback.
                            texture = texMgr.genTexture(size[0], size[1], Texture.Format.RGB, "panel");
                            LOG.info(String.format("Initialized panel texture. Id %d, width: %d, height %d. "
                                   , texture.getTexture().getId(), texture.getWidth(), texture.getHeight()));
                        }
                        // Counts callbacks within one simulated time value. Three calls at time t
                        // give callIdx 0, 1 and 2; the first call at a new time then stores 2 in
                        // maxCallIdx and resets callIdx to 0.
                        float currentTime = TimeUtil.getSimulatedTime();
                        if (currentTime!=lastTime) {
                            lastTime=currentTime;
                            maxCallIdx=callIdx;
                            callIdx=0;
                        }
                        else {
                            callIdx+=1;
                        }
                    
                        // Only grab when the panel render type is 2
                        if (panelRenderTypeRef.getIntValue()!=2) {
                        	return -1;
                        }
                        if (grabRef.getIntValue()!=1) {
                        	return 1;
                        }
                        // Bind the texture
                        JXPLMGraphics.bindTexture2d(texture.getTexture().getId(), 0);
                        // Copy the framebuffer into the texture
                        GL11C.glCopyTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 0, 0, texture.getWidth(),
                                texture.getHeight());
                        return 1;
                    }
                };
            } catch (Exception e) {
                LOG.error("Could not create draw callback.");
            }
    	}
    	
    	public TexturePart getPanelTexture() {
    		return texture;
    	}
    	
        public static void done() {
        	if (instance!=null) {
        		instance.doneInt();
        	}
        	instance=null;
        }
        
        private void doneInt() {
        	// Either field stays null if registration threw in the constructor, hence the checks.
        	if (grabRef!=null) grabRef.unregister();
        	if (panelCallback!=null) panelCallback.unregister();
        }
        
    }
