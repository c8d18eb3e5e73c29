/*
 * Installs xjet.menu, whose two functions return the host's plugins menu and this plugin's own
 * menu as userdata that can be passed back to Java. The xjet global table must already exist.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.menu.JXPLMMenu;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ZeroArgFunction;

public class LuaMenu implements LuaModule {
	@Override
	public void init(LuaSubsystem parentSys) {
		LuaValue menu = LuaValue.tableOf();
		menu.set("getPluginsMenu",new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				// The menu is looked up again on every call rather than cached.
				return LuaValue.userdataOf(JXPLMMenu.findPluginsMenu());
			}
		});
		
		menu.set("getAlnoroMenu", new ZeroArgFunction() {			
			@Override
			public LuaValue call() {
				return LuaValue.userdataOf(GlobalPlugin.getAlnoroMenu());
			}
		});
		
		parentSys.getLuaGlobals().get("xjet").set("menu",menu);
	}

	@Override
	public void done() {}

}
