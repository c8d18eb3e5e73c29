package com.alnoro.xjet.font;

import java.io.IOException;

/**
 * Returned fonts may be shared, so change size or draw type through Font.setSize and setDrawType,
 * which return copies.
 */
public interface FontManager {

    /**
     * Get default font. Default font is first loaded font or set with setDefaultFont().
     * @return default font
     */
    Font getDefaultFont();

    /**
     * Load font. How fonts are loaded depends on implementation.
     * @param name
     * @return loaded font
     * @throws IOException 
     */
    Font loadFont(String name) throws IOException;

    /**
     * Load plain text glyph description 
     * <code>
     * info padding= spacing= size=... \n
     * common lineHeight=... base=... pages=1\n
     * page file=...\n
     * chars count=...\n
     * char id= x= y= width= height= xoffset= yoffset= xadvance=\n
     * kernings count=\n
     * kerning first= second= amount=
     * </code>
     * @param name
     * @return loaded font
     * @throws IOException 
     */
    Font loadPlainFont(String name) throws IOException;

    /**
     * Set default font.
     * @param font in use if nothing is set
     */
    void setDefaultFont(Font font);
}
