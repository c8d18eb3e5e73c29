/*
 * Declares two calls for a Lua module: init takes the Lua subsystem, and done takes no arguments.
 */
package com.alnoro.xjet.lua;

import com.alnoro.xjet.lua.subsys.LuaSubsystem;

public interface LuaModule {

    void init(LuaSubsystem sys);
    void done();

}
