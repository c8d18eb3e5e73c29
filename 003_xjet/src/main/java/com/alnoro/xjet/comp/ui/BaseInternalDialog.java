/*
 * Dialog drawn as a panel inside a window. When it is modal, showing it registers it as its
 * window's modal component and hiding it clears that; postInit registers a dialog that starts out
 * modal and visible.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.subsys.ui.AbstractUI;

public class BaseInternalDialog extends BasePanel implements Dialog{
    public BaseInternalDialog(String name, UIComponent parent, AbstractUI subsys){
        super(name, parent, subsys);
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
        if (modal){
            // Without a window the modal registration is skipped, though the visibility change has
            // already been applied above.
            if (getWindow() == null){
                return;
            }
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
        
}
