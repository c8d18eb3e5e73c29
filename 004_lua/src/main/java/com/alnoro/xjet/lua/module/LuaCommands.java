/*
 * Exposes simulator commands to Lua as the xjet.cmd table and passes command references to scripts
 * as userdata. find and create record each reference they return in commands. done() walks that
 * list to unregister the handlers on those references when the module shuts down. registerHandler
 * wraps a Lua callback and restores the registering LuaComponent on the call stack around each
 * invocation. luaToCmd lets other Java code accept either such userdata or a command name.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.util.CommandRefCreateException;
import com.alnoro.jxplm.util.CommandRefNotFoundException;
import com.alnoro.jxplm.util.JXPLMCommandCallback;
import com.alnoro.jxplm.util.JXPLMCommandRef;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.XJetLogger;

import java.util.LinkedList;

import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaCommands implements LuaModule
{
    private static final Logger LOG = XJetLogger.getLogger();

    /**
     * Holds every reference returned by find or create. A command looked up twice appears twice.
     * The list is cleared only in done().
     */
    private LinkedList<JXPLMCommandRef> commands = new LinkedList<>();

    @Override
    public void init(LuaSubsystem subsystem)
    {
        LuaValue xjet = subsystem.getLuaGlobals().get("xjet");

        LuaValue cmd = LuaValue.tableOf();
        xjet.set("cmd", cmd);

        cmd.set("find", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue arg)
            {
                // A nil name returns nil instead of looking up the text "nil".
                if (arg.isnil()) return NIL;

                String cmdName = arg.toString();
                try
                {
                    JXPLMCommandRef cmdRef = JXPLMCommandRef.find(cmdName);
                    commands.add(cmdRef);
                    return LuaValue.userdataOf(cmdRef);
                }
                catch (CommandRefNotFoundException e)
                {
                    LOG.error("Command not found: " + cmdName);
                    return NIL;
                }
            }
        });

        cmd.set("create", new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue arg0, LuaValue arg1)
            {
                // Both arguments go through toString, so a missing description becomes the text
                // "nil".
                String cmdName = arg0.toString();
                String cmdDesc = arg1.toString();

                LOG.debug("Create command: " + cmdName);

                try
                {
                    JXPLMCommandRef commandRef = JXPLMCommandRef.create(cmdName, cmdDesc);
                    commands.add(commandRef);
                    return LuaValue.userdataOf(commandRef);
                }
                catch (CommandRefCreateException e)
                {
                    LOG.error(e.toString());
                    return NIL;
                }
            }
        });

        cmd.set("registerHandler", new ThreeArgFunction()
        {
            @Override
            public LuaValue call(LuaValue arg0, LuaValue arg1, LuaValue arg2)
            {
                JXPLMCommandRef cmdRef = (JXPLMCommandRef) arg0.touserdata();
                // toboolean is false only for nil and false, so leaving out the flag registers
                // with before set to false.
                boolean before = arg1.toboolean();
                LuaValue cb = arg2;

                LOG.debug("Register command handler for: " + cmdRef.toString());

                // The calling component is captured at registration so that each later callback
                // can run with it pushed on the call stack. When it is null, callbacks run without
                // a push.
                final LuaComponent caller = LuaComponent.getCallingComponent();

                cmdRef.registerCommandHandler(new JXPLMCommandCallback()
                {
                    @Override
                    public boolean callback(JXPLMCommandRef cmdRef, int commandPhase)
                    {
                        LOG.trace("Lua command callback for:" + cmdRef.toString());

                        if (caller != null) {
                            LuaComponent.pushOnCallStack(caller, null);
                        }
                        try
                        {
                            // The Lua callback receives the phase number first and the command
                            // userdata second. Its result is read with toboolean, so returning nil
                            // gives false.
                            return cb.call(valueOf(commandPhase), LuaValue.userdataOf(cmdRef)).toboolean();
                        }
                        finally {
                            if (caller != null) {
                                LuaComponent.popFromCallStack();
                            }
                        }
                    }
                }, before);

                return NIL;
            }
        });

        cmd.set("unregisterHandler", new TwoArgFunction()
        {
            @Override
            public LuaValue call(LuaValue arg0, LuaValue arg1)
            {
                // Takes the same userdata and before flag as registerHandler.
                JXPLMCommandRef cmdRef = (JXPLMCommandRef) arg0.touserdata();
                boolean before = arg1.toboolean();

                cmdRef.unregisterCommandHandler(before);
                return NIL;
            }
        });

        cmd.set("begin", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue udata)
            {
                // begin, cend and once ignore nil, so the nil returned by a failed find or create
                // can be passed in without an error.
                if (udata.isnil()) return NIL;
                JXPLMCommandRef cmdRef = (JXPLMCommandRef) udata.touserdata();
                cmdRef.begin();
                return NIL;
            }
        });

        cmd.set("cend", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue udata)
            {
                if (udata.isnil()) return NIL;
                JXPLMCommandRef cmdRef = (JXPLMCommandRef) udata.touserdata();
                cmdRef.end();
                return NIL;
            }
        });

        cmd.set("once", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue udata)
            {
                if (udata.isnil()) return NIL;
                JXPLMCommandRef cmdRef = (JXPLMCommandRef) udata.touserdata();
                cmdRef.once();
                return NIL;
            }
        });

        cmd.set("getName", new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue udata)
            {
                // No nil check here: a nil argument makes touserdata return null, and the getName
                // call then throws.
                JXPLMCommandRef cmdRef = (JXPLMCommandRef) udata.touserdata();
                return valueOf(cmdRef.getName());
            }
        });
    }

    @Override
    public void done()
    {
        // Only handlers are removed; the references themselves are just dropped from the list.
        for (JXPLMCommandRef cmdRef : commands) {
            cmdRef.unregisterCommandHandlers();
        }
        commands.clear();
    }

    /**
     * Accepts either command userdata or a name. An unknown name is created with the name also as
     * its description, and a failed create propagates as CommandRefCreateException. References
     * obtained here are not added to commands, so done() does not unregister their handlers.
     */
    public static JXPLMCommandRef luaToCmd(LuaValue luaValue) throws CommandRefCreateException
    {
        if (luaValue.isuserdata(JXPLMCommandRef.class))
        {
            return (JXPLMCommandRef) luaValue.touserdata(JXPLMCommandRef.class);
        }
        else
        {
            String cmdName = luaValue.tojstring();
            JXPLMCommandRef cmdRef;
            try
            {
                cmdRef = JXPLMCommandRef.find(cmdName);
            }
            catch (CommandRefNotFoundException e)
            {
                cmdRef = JXPLMCommandRef.create(cmdName, cmdName);
            }
            return cmdRef;
        }
    }
}
