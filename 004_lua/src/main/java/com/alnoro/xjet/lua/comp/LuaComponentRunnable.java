/*
 * Wraps a Runnable so that running it hands the inner task to the component's invoke method
 * instead of running it directly.
 */
package com.alnoro.xjet.lua.comp;

import com.alnoro.xjet.comp.Component;

public class LuaComponentRunnable implements Runnable {

    private Component component;
    private Runnable  runnable;

    public LuaComponentRunnable(Component component, Runnable runnable) {
        this.component = component;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        component.invoke(runnable);
    }
}
