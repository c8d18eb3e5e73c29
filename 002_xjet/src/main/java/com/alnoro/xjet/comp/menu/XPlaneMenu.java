/*
 * Creates a submenu during postInit and removes it in done. With no text it adopts the existing
 * plugins menu instead, which it never destroys. With text it appends an item to a parent menu and
 * builds the submenu on that item. The resulting menu is published through the menu property, so
 * child items can attach to it.
 */
package com.alnoro.xjet.comp.menu;

import com.alnoro.jxplm.menu.JXPLMMenu;
import com.alnoro.jxplm.menu.MenuItem;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.PropertyException;

/**
 * Place this component anywhere in your prop tree to create a new menu entry.
 */
public class XPlaneMenu extends BaseComponent {
    
    static final String PROP_MENU = "menu";
    
    @Property
    public String text;
    
    /**
     * The menu this submenu hangs from, distinct from the component returned by getParent; stays
     * null in the plugins-menu case.
     */
    JXPLMMenu parent;
    
    private JXPLMMenu menu;
    private MenuItem item;
    
    public XPlaneMenu(String id, Component parent) {
        super(id, parent);
    }
    
    @Property
    public JXPLMMenu getMenu() {
        return menu;
    }
    
    @Property
    public boolean isPluginsMenu = false;
    
    @Override
    public void postInit() {
        if (text == null || text.isEmpty()) {
            //New menu is the plugins menu.
            menu = JXPLMMenu.findPluginsMenu();
            isPluginsMenu = true;
        } else {
            // The parent's "menu" property supplies the menu this submenu is appended to, else the
            // Alnoro menu does.
            if (getParent().hasProperty(PROP_MENU)) {
                try {
                    parent = (JXPLMMenu)getParent().getProperty(PROP_MENU);
                } catch (PropertyException ex) {
                    throw new RuntimeException("Menu needs a parent.", ex);
                }
            } else {
                parent = GlobalPlugin.getAlnoroMenu();
            }
            
            // The item gets an empty callback; it serves as the anchor for the submenu created
            // below.
            item = parent.appendMenuItem(text, () -> { });
            menu = JXPLMMenu.create(text, parent, item);
        }
        
        // Runs after menu is assigned, so anything it triggers that reads getMenu already sees the
        // new menu.
        super.postInit();
    }
    
    @Override
    public void done() {
        super.done();
        
        // The plugins menu is found, not created here, so only a menu this component built is
        // destroyed and only its own item is removed.
        if (!isPluginsMenu) {
            if (menu != null) menu.destroy();
            if (item != null && parent != null) {
                parent.removeMenuItem(item);
            }
        }
    }
    
}
