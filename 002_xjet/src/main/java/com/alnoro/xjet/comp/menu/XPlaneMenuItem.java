/*
 * Adds one entry to a menu during postInit and removes it in done. Each time the entry is chosen,
 * it fires an actionPerformed SimpleEvent carrying the item text. The menu comes from the parent
 * component's menu property when there is one, otherwise from the Alnoro menu.
 */
package com.alnoro.xjet.comp.menu;

import com.alnoro.jxplm.menu.JXPLMMenu;
import com.alnoro.jxplm.menu.MenuItem;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.comp.SimpleEvent;

public class XPlaneMenuItem extends BaseComponent {
    
    public static final String EVENT_ACTION_PERFORMED = "actionPerformed";
    
    @Property
    public String text;
    
    private JXPLMMenu menu;
    private MenuItem item;
    
    public XPlaneMenuItem(String id, Component parent) {
        super(id, parent);
    }
    
    private int checkState = 0;
    
    @Property
    public int getCheckState() {
        return checkState;
    }
    
    /**
     * Before postInit there is no menu, so the state is only stored here and applied when the item
     * is created.
     */
    @Property
    public void setCheckState(int newState) {
        this.checkState = newState;
        
        if (menu != null) {
            menu.setMenuItemCheck(item, this.checkState);
        }
    }
    
    @Override
    public void postInit() {
        if (getParent() != null && getParent().hasProperty(XPlaneMenu.PROP_MENU)) {
            try {
                menu = (JXPLMMenu)getParent().getProperty(XPlaneMenu.PROP_MENU);
            } catch (PropertyException e) {
                // A failing property read falls back to the Alnoro menu rather than aborting,
                // whereas XPlaneMenu throws in the same case.
                menu = GlobalPlugin.getAlnoroMenu();
            }
        } else {
            menu = GlobalPlugin.getAlnoroMenu();
        }
        
        item = menu.appendMenuItem(text, () -> {
            fireEvent(new SimpleEvent(EVENT_ACTION_PERFORMED, text));
        });
        
        menu.setMenuItemCheck(item, checkState);
    }
    
    @Override
    public void done() {
        if (item != null) {
            menu.removeMenuItem(item);
        }
    }
    
}
