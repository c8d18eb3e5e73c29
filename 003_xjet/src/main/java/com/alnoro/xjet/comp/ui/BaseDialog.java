/*
 * Floating, freely positioned dialog window that can be modal. While a modal dialog is shown it is
 * registered with its window as the modal component, and hiding it clears that. Before
 * initialization the window is not touched; postInit then registers a dialog that is already modal
 * and visible. Its position property is marked for persistence.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.jxplm.display.JXPLMWindow;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.subsys.ui.AbstractUI;

import javax.vecmath.Point4f;

public class BaseDialog extends BaseWindow implements Dialog{
    public BaseDialog(String name, UIComponent parent, AbstractUI subsys){
        super(name, parent, subsys);
        // Set after the base constructor runs, so these layer and positioning values replace any
        // the base assigned.
        layer = JXPLMWindow.WindowLayer.WindowLayerFloatingWindows;
        positioningMode = JXPLMWindow.PositioningMode.WindowPositionFree;
    }
    
    private boolean modal = false;
    
    @Override    
    @Property
    public void setModal(boolean modal) {
        this.modal = modal;
    }
    
    @Property
    public boolean isModal(){
        return modal;
    }
    
    @Override
    @Property
    public void setVisible(boolean visible){
        super.setVisible(visible);
        // Before initialization only the visibility changes; postInit performs the modal
        // registration later.
        if (modal && initialized){
            if (visible){
                getWindow().setModal(this);
            }else{
                getWindow().clearModal(this);
            }
        }
    }
    
    @Override
    public void postInit(){
        super.postInit();
        if (modal && isVisible()){
            getWindow().setModal(this);
        }
    }
    
    /**
     * Overridden only to add persist=true to the position property; the getter and setter keep the
     * superclass behaviour.
     */
    @Override
    @Property(persist=true)
    public Point4f getPosition() {
        return super.getPosition();
    }

    @Override
    @Property(persist=true)
    public void setPosition(Point4f position) {
        super.setPosition(position);
    }
    
}
