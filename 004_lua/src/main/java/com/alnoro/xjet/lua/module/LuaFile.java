/*
 * Exposes basic file operations to Lua scripts as the table xjet.file. Each function wraps
 * java.io.File, converts its arguments with tojstring and returns the Java result as a Lua value.
 * init builds the table and then installs it into the xjet global, so that table must already
 * exist when init runs.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.comp.ComponentsUtil;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaFile implements LuaModule {
	@Override
	public void init(LuaSubsystem parentSys) {
		LuaValue file = LuaValue.tableOf();
		file.set("fileExists", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1) {
				// Relative paths resolve against the JVM working directory, unlike
				// readJSONelement, which resolves against the plugin directory.
				File file = new File(arg1.tojstring());
				return LuaValue.valueOf(file.exists());
			}
		});
		file.set("deleteFile",new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1) {
				File file = new File(arg1.tojstring());
				return LuaValue.valueOf(file.delete());
			}
		});
		file.set("renameFile",new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				File file1 = new File(arg1.tojstring());
				File file2 = new File(arg2.tojstring());
				return LuaValue.valueOf(file1.renameTo(file2));
			}
		});
		
		file.set("getParent", new OneArgFunction() {			
			@Override
			public LuaValue call(LuaValue arg1) {

				File file = new File(arg1.tojstring());
				String parent = file.getParent();
				// A path with no parent, such as a bare "a.txt", gives nil.
				return parent == null ? LuaValue.NIL: LuaValue.valueOf(parent);
			}
		});
		
		file.set("getChild", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				File file = new File(args.arg1().tojstring());	
				// Each further argument is appended as a child segment: getChild("a","b","c")
				// gives a/b/c with the platform separator.
				for(int i=2;i<=args.narg();i++) {
					file = new File(file,args.arg(i).tojstring());
				}
				return LuaValue.valueOf(file.getPath());
			}
		});
		
		file.set("readJSONelement",new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				File source = new File(parentSys.getPlugin().getPluginDirectory(),arg1.tojstring());
				if(!source.exists())
				{
					return LuaValue.NIL;
				}
				ObjectMapper mapper = new ObjectMapper();
				mapper.setTypeFactory(ComponentsUtil.jsonTypeFactory);
				try {
					// A missing key makes get return null, so the textValue call throws; the catch
					// turns that, and any read or parse error, into nil.
					return LuaValue.valueOf(mapper.readTree(source).get(arg2.tojstring()).textValue());
				} catch (Exception e) {
					return LuaValue.NIL;
				}				
			}
		});
		
		parentSys.getLuaGlobals().get("xjet").set("file", file);
	}

	@Override
	public void done() {}

}
