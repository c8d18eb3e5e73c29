/*
 * Finds an OpenGL texture name whose level-0 width, height and internal format match the request.
 * It binds each candidate id in a range as a 2D texture and queries its parameters. It needs a
 * current GL context on the calling thread.
 */
package com.alnoro.xjet.util;

import static org.lwjgl.opengl.GL11.GL_NO_ERROR;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_INTERNAL_FORMAT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glGetError;
import static org.lwjgl.opengl.GL11.glGetTexLevelParameteri;

import java.io.FileNotFoundException;

import org.apache.logging.log4j.Logger;

public class GLUtils {
    
    private static final Logger LOG = XJetLogger.getLogger();
    
    public static final int findTextureByFormat(int lookupStart, int lookupEnd, int width, int height, int internalFormat) throws FileNotFoundException {
        // The search direction follows the arguments and lookupEnd is excluded: (10, 5) checks 10,
        // 9, 8, 7, 6, and equal bounds check nothing.
        int lookupFwd = lookupEnd > lookupStart ? 1 : -1;
        for(int tr=lookupStart; tr!=lookupEnd; tr+=lookupFwd){  
            // Errors already pending are cleared so that glGetError after the bind reports only
            // this bind.
            GLUtils.clearErrors();
            glBindTexture(GL_TEXTURE_2D, tr);
            if (glGetError() == GL_NO_ERROR) {
                int findWidth = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
                int findHeight = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT);
                int findFmt = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
                // An internalFormat of 0 matches any format.
                if (findWidth == width && findHeight == height && (findFmt == internalFormat || internalFormat == 0)) {
                    LOG.debug("Texture found, id:" + tr + ", format: " + findFmt);
                    return tr;   
                }
            }
        }
        // Signals that no id in the range matched.
        throw new FileNotFoundException("Texture not found.");
    }
    
    public static void clearErrors() {
        // glGetError returns and clears one error flag per call, so it is called until
        // GL_NO_ERROR.
        while (glGetError() != GL_NO_ERROR) {}
    }

}
