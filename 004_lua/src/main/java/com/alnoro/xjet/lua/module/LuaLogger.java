/*
 * Gives Lua scripts logging functions on the xjet global table and routes them to log4j. Every
 * function formats its arguments through luaToPrettyString, which prefixes the name of the calling
 * Lua component when one is found, so messages from different scripts can be told apart. getLogger
 * returns a table of the same functions bound to a log4j logger whose name the script chooses.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.Tuple;
import com.alnoro.xjet.util.XJetLogger;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaLogger implements LuaModule {
	private static final Logger LOG = XJetLogger.getLogger();
	
	public static void registerLogger(Globals gl) {}
	
	/**
	 * Builds one log line from all arguments: called from component "X", logInfo("a", 1) gives
	 * "[X] (a,1)", while a single argument gets no parentheses.
	 */
	private String luaToPrettyString(Varargs arg)
	{
		StringBuilder builder = new StringBuilder();
		
		LuaComponent caller = LuaComponent.getCallingComponent();
		if(caller != null)
		{
			builder.append("[").append(caller.getName()).append("] ");
		}
		if(arg==null)
		{
			// This early return drops the component prefix already appended to the builder.
			return "[NULL]";
		}
		if(arg.narg() > 1)
		{
			builder.append("(");
		}
		for(int i = 1; i<=arg.narg();i++)
		{
			LuaValue a = arg.arg(i);
			luaToPrettyString(a,builder);
			if(i<arg.narg())
			{
				builder.append(",");
			}
		}
		if(arg.narg() > 1)
		{
			builder.append(")");
		}
		return builder.toString();
	}

	private void luaToPrettyString(LuaValue a,StringBuilder sb)
	{
		// Components are checked first, so a component wrapped as a Lua value prints through its
		// own toString rather than as a table.
		LuaComponent comp = LuaComponent.fromLua(a);
		if(comp != null)
		{				
			sb.append(comp.toString());
		}
		else if(a.istable())
		{
			sb.append("{");
			List<Tuple<String,LuaValue>> l = LuaUtils.pairs(a);
			for(int i = 0;i<l.size();i++)
			{
				Tuple<String,LuaValue> t = l.get(i);
				// Only one level is expanded: nested table values print through toString, not
				// recursively.
				sb.append(t.getFirst()).append("->").append(t.getSecond().toString());
				if(i<l.size()-1)
				{
					sb.append(",");
				}
			}
			sb.append("}");
		}
		else if(a.isboolean())
		{
			sb.append(a.toboolean()? "true" : "false");
		}
		else
		{
			sb.append(a.toString());
		}
		
	}
	
	@Override
	public void init(LuaSubsystem parentSys) {
		final LuaValue xjet = parentSys.getLuaGlobals().get("xjet");
		xjet.set("logDebug", new VarArgFunction() {
			
			@Override
			public Varargs invoke(Varargs arg) {
				LOG.debug(luaToPrettyString(arg));
				// NILS is empty, so each logging function returns no values to Lua.
				return LuaValue.varargsOf(NILS);
			}
		});
		xjet.set("logFine", new VarArgFunction() {
			
			@Override
			public Varargs invoke(Varargs arg) {
				// logFine logs at debug level, the same as logDebug.
				LOG.debug(luaToPrettyString(arg));
				return LuaValue.varargsOf(NILS);
			}
		});
		xjet.set("logInfo", new VarArgFunction() {
			
			@Override
			public Varargs invoke(Varargs arg) {
				LOG.info(luaToPrettyString(arg));
				return LuaValue.varargsOf(NILS);
			}
		});
		xjet.set("logError", new VarArgFunction() {
			
			@Override
			public Varargs invoke(Varargs arg) {
				LOG.error(luaToPrettyString(arg));
				return LuaValue.varargsOf(NILS);
			}
		});	
		
		xjet.set("getLogger", new OneArgFunction() {
			
			@Override
			public LuaValue call(LuaValue arg1) {
				// The logger is looked up by name on each call, and log4j returns the same logger
				// for a repeated name.
				Logger logger = LogManager.getLogger(arg1.tojstring());
				
				
				LuaTable result = LuaValue.tableOf();
				
				result.set("logInfo", new VarArgFunction() {
					
					@Override
					public Varargs invoke(Varargs arg) {
						logger.info(luaToPrettyString(arg));
						return LuaValue.varargsOf(NILS);
					}
				});
				
				result.set("logFine", new VarArgFunction() {
					
					@Override
					public Varargs invoke(Varargs arg) {
						logger.debug(luaToPrettyString(arg));
						return LuaValue.varargsOf(NILS);
					}
				});
				
				result.set("logError", new VarArgFunction() {
					
					@Override
					public Varargs invoke(Varargs arg) {
						logger.error(luaToPrettyString(arg));
						return LuaValue.varargsOf(NILS);
					}
				});
				
				result.set("setLevel", new OneArgFunction() {
					
					@Override
					public LuaValue call(LuaValue arg1) {
						return LuaValue.NIL;
					}
				});
				
				return result;
			}
		});
	}

	@Override
	public void done() {}

}
