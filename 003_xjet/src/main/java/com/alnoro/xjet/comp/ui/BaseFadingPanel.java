/*
 * Panel with a fade value that it pushes to each direct child as the "fade" property whenever the
 * value is set.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.subsys.ui.AbstractUI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class BaseFadingPanel extends BasePanel{

    public BaseFadingPanel(String name, UIComponent parent, AbstractUI subsys) {
        super(name, parent, subsys);
    }
    
    private float fade = 1;
    
    private static final String PROP_FADE = "fade";
    
    @Property
    public float getFade() {
        return fade;
    }

    @Property
    public void setFade(float fade) {
        this.fade = fade;
        
        // Only direct children are updated here; a nested fading panel passes the value on through
        // its own setter.
        for (Component c : getChildren()){
            try{
                c.setProperty(PROP_FADE, fade);
            } catch (PropertyException ex) {
                // A child that rejects the property is logged and skipped, so the remaining
                // children still get the value.
                LogManager.getLogger(BaseFadingPanel.class.getName()).log(Level.ERROR, "", ex);
            }
        }
    }
    
    
    
}
