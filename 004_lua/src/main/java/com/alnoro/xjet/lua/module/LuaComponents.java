/*
 * Builds a table of Java-backed functions and installs it as xjet.comp in the Lua globals, so
 * scripts can create, initialize, parent, persist and wire events between components. Each
 * function is an anonymous luaj function that closes over the subsystem passed to init. The last
 * step of init looks up the existing global "xjet" table, so that table must exist before init
 * runs. Components made through createComponent are kept in a list that done later shuts down and
 * empties. Many functions log their exceptions and return nil or false to Lua instead of throwing.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.ComponentInitializationException;
import com.alnoro.xjet.comp.ComponentsUtil;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.lua.comp.LuaTemplates;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.XJetLogger;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class LuaComponents implements LuaModule {
    private static final Logger LOG = XJetLogger.getLogger();
    /**
     * Holds only components built by createComponent whose init did not throw; components reached
     * through other functions are never added, so done shuts down only these.
     */
    private ArrayList<LuaComponent> loadedComps = new ArrayList<LuaComponent>();

    @Override
    public void init(LuaSubsystem luaSubsys) {
        /* Set up the module table, exposed to Lua as xjet.comp. */
        LuaValue compModule = LuaValue.tableOf();

        // The resource argument is turned into text with toString and resolved through the
        // plugin's resource loader; the LuaTemplates object's own Lua form is what the script
        // receives.
        compModule.set("registerTemplates", new OneArgFunction() {
            @Override public LuaValue call(LuaValue tplResource) {
                LuaTemplates templates = new LuaTemplates(
                        tplResource.toString(),
                        luaSubsys.getPlugin().getPluginResourceLoader(),
                        luaSubsys
                );
                return templates.lua();
            }
        });

        compModule.set("createComponent", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue name, LuaValue args) {
                // The name is converted with tojstring, the argument value is passed through
                // unconverted, and the third constructor argument is null.
                LuaComponent comp = new LuaComponent(
                        name.tojstring(), args, null, luaSubsys
                );
                try {
                    comp.init();
                    // The component is tracked only after init succeeds, so a failed component is
                    // neither kept nor returned, and the script receives nil instead.
                    loadedComps.add(comp);
                    return comp.getLuaThis();
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Could not init components.", e);
                    return LuaValue.NIL;
                }
            }
        });

        compModule.set("postInitComponent", new OneArgFunction() {
            @Override public LuaValue call(LuaValue args) {
                // No exception is caught here, so a failure in postInit propagates back into the
                // calling Lua code.
                Component comp = LuaComponent.fromLua(args);
                comp.postInit();
                return LuaValue.NIL;
            }
        });

        compModule.set("initComponent", new OneArgFunction() {
            @Override public LuaValue call(LuaValue args) {
                Component comp = LuaComponent.fromLua(args);
                try {
                    // Only ComponentInitializationException is caught and logged, and nil is
                    // returned either way; a component initialized this way is not added to
                    // loadedComps.
                    comp.init();
                } catch (ComponentInitializationException e) {
                    LOG.log(Level.ERROR, "Could not init component.", e);
                }
                return LuaValue.NIL;
            }
        });

        compModule.set("saveComponentDelegate", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue value, LuaValue catTable) {
                // The first argument must be userdata wrapping a JsonGenerator, and the save acts
                // on the component returned by getCallingComponent, not on a component passed in.
                JsonGenerator g = (JsonGenerator) value.touserdata();
                String[] cats = LuaUtils.luaToStringArray(catTable);
                LuaComponent caller = LuaComponent.getCallingComponent();
                try {
                    caller.saveDelegate(g, cats);
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Error saving component delegate.", e);
                }
                return LuaValue.NIL;
            }
        });

        compModule.set("checkPersistCategories", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue catTable1, LuaValue catTable2) {
                String[] cats1 = LuaUtils.luaToStringArray(catTable1);
                // The second list defaults to the calling component's persist categories; nil
                // keeps that default, a table replaces it, and any other value becomes a
                // one-element array, so checkPersistCategories({"a"}, "b") compares ["a"] with
                // ["b"].
                String[] cats2 = LuaComponent.getCallingComponent()
                        .getPersistCategories();
                if (!catTable2.isnil()) {
                    if (catTable2.istable()) {
                        cats2 = LuaUtils.luaToStringArray(catTable2);
                    } else {
                        cats2 = new String[]{ catTable2.toString() };
                    }
                }

                // The Java boolean from BaseComponent.checkPersistCategories is returned to Lua as
                // a Lua boolean.
                return LuaValue.valueOf(BaseComponent.checkPersistCategories(cats1, cats2));
            }
        });

        compModule.set("loadComponentDelegate", new OneArgFunction() {
            @Override public LuaValue call(LuaValue treeV) {
                // Like the save delegate, the tree comes in as userdata and the load acts on the
                // calling component rather than an argument.
                JsonNode tree = (JsonNode) treeV.touserdata();
                LuaComponent caller = LuaComponent.getCallingComponent();
                try {
                    caller.loadDelegate(tree);
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Error saving component delegate.", e);
                }
                return LuaValue.NIL;
            }
        });

        compModule.set("loadState", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue compV, LuaValue pathnameV) {
                try {
                    /* Build the state file object. */
                    File stateFile = new File(luaSubsys.getPlugin().getPluginDirectory(),
                            pathnameV.tojstring());

                    /* Check if the state file is missing. */
                    if (!stateFile.exists()) {
                        // A missing file is logged only at info level and yields false, the same
                        // value as a failure, so a script cannot tell the two apart from the
                        // return value.
                        LOG.info("Could not load component, file missing: " + stateFile.getAbsolutePath());
                        return LuaValue.FALSE;
                    }

                    /* Load the component tree; any failure yields false. */
                    Component comp = LuaComponent.fromLua(compV);
                    LOG.info("Loading " + comp.toString() + " from " + pathnameV.tojstring());
                    // The state is read into the existing component passed from Lua; no new
                    // component is created here.
                    ComponentsUtil.loadComponentTreeState(comp, stateFile);
                    LOG.info("Loaded " + comp.toString());

                    return LuaValue.TRUE;
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Error loading component state.", e);
                    return LuaValue.FALSE;
                }
            }
        }); /* loadState */

        compModule.set("load", new ThreeArgFunction() {
            @Override public LuaValue call(LuaValue compV, LuaValue treeV, LuaValue fieldV) {
                Component comp = LuaComponent.fromLua(compV);
                JsonNode tree = (JsonNode) treeV.touserdata();
                // With a field name, only that child node of the tree is loaded; Jackson's get
                // returns null for an absent field, and that null is what load then receives.
                if (!fieldV.isnil()) {
                    tree = tree.get(fieldV.tojstring());
                }

                try {
                    comp.load(tree);
                } catch (IOException e) {
                    LOG.log(Level.ERROR, "Error loading component", e);
                }

                return LuaValue.NIL;
            }
        }); /* load */

        compModule.set("save", new ThreeArgFunction() {
            @Override public LuaValue call(LuaValue compV, LuaValue gV, LuaValue fieldV) {
                Component comp = LuaComponent.fromLua(compV);
                JsonGenerator g = (JsonGenerator) gV.touserdata();

                try {
                    // When no field name is given, the component's own name is used, so save(c, g,
                    // nil) writes a field named c.getName(); writeObjectField hands the component
                    // to the generator's codec for serialization.
                    String fieldName = (fieldV.isnil())
                            ? comp.getName() : fieldV.toString();
                    g.writeObjectField(fieldName, comp);
                } catch (IOException e) {
                    LOG.log(Level.ERROR, "Error saving component", e);
                }
                return LuaValue.NIL;
            }
        }); /* save */

        compModule.set("loadChildren", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue compV, LuaValue treeV) {
                // The result of fromLua is held as a LuaComponent here because loadChildren is
                // called on that type.
                LuaComponent comp = LuaComponent.fromLua(compV);
                JsonNode tree = (JsonNode) treeV.touserdata();
                try {
                    comp.loadChildren(tree);
                } catch (IOException e) {
                    LOG.log(Level.ERROR, "Error loading component children.", e);
                }
                return LuaValue.NIL;
            }
        }); /* loadChildren */

        compModule.set("saveState", new ThreeArgFunction() {
            @Override public LuaValue call(LuaValue compV, LuaValue pathnameV,
                                           LuaValue catTable) {
                try {
                    // A nil category table is passed on as null, so saveComponentTreeState decides
                    // what having no categories means.
                    String[] cats = null;
                    if (!catTable.isnil()) {
                        cats = LuaUtils.luaToStringArray(catTable);
                    }

                    // The pathname is resolved against the plugin directory, the same base that
                    // loadState uses.
                    File stateFile = new File(luaSubsys.getPlugin().getPluginDirectory(),
                            pathnameV.tojstring());
                    Component comp = LuaComponent.fromLua(compV);
                    LOG.info("Saving " + comp.toString() + " to " + pathnameV.tojstring());
                    ComponentsUtil.saveComponentTreeState(comp, stateFile, cats);
                    // True is returned only when the whole tree was written; any exception above,
                    // including a bad argument, yields false.
                    return LuaValue.TRUE;
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Error saving component state.", e);
                    return LuaValue.FALSE;
                }
            }
        }); /* saveState */

        compModule.set("addChild", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue parentV, LuaValue childV) {
                Component parent = LuaComponent.fromLua(parentV);
                Component child = LuaComponent.fromLua(childV);

                // Detaching from the old parent first keeps the child from being listed under two
                // parents; if the new parent is the old one, the child is removed and then added
                // again.
                if (child.getParent() != null) {
                    child.getParent().removeChild(child);
                }

                parent.addChild(child);
                // The parent's child list is updated before the child's back-reference; setParent
                // below does the same two steps in the opposite order.
                child.setParent(parent);
                return LuaValue.NIL;
            }
        }); /* addChild */

        compModule.set("removeChild", new OneArgFunction() {
            @Override public LuaValue call(LuaValue childV) {
                Component child = LuaComponent.fromLua(childV);

                // Only the parent's removeChild is called; this function does not call setParent
                // on the child, and a child with no parent is left as it is.
                if (child.getParent() != null) {
                    child.getParent().removeChild(child);
                }

                return LuaValue.NIL;
            }
        }); /* removeChild */

        compModule.set("setParent", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue childV, LuaValue parentV) {
                // Takes the child first and the parent second, the reverse of addChild, but ends
                // with the same links.
                Component parent = LuaComponent.fromLua(parentV);
                Component child = LuaComponent.fromLua(childV);

                if (child.getParent() != null) {
                    child.getParent().removeChild(child);
                }
                child.setParent(parent);
                parent.addChild(child);

                return LuaValue.NIL;
            }
        }); /* setParent */

        compModule.set("registerListener", new ThreeArgFunction() {
            @Override public LuaValue call(LuaValue tableV, LuaValue eventNameV,
                                           LuaValue funcV) {
                // The handler runs in the context of the calling component, while the listener is
                // attached to the component stored as userdata under "__this" in the given table.
                final LuaComponent caller = LuaComponent.getCallingComponent();
                final LuaComponent comp = (LuaComponent) tableV.get("__this")
                        .touserdata();
                LuaValue func = funcV;

                // A string names a function looked up on the calling component; any other value is
                // used directly as the handler.
                if (funcV.isstring()) {
                    func = caller.getFunction(funcV.tojstring());
                    if (func == null) {
                        // When the named function does not exist, the error is logged and nil
                        // returned without adding any listener.
                        LOG.log(Level.ERROR, "Not a function: " + funcV.tojstring() +
                                " on comp " + caller.toString());
                        return LuaValue.NIL;
                    }
                }

                final LuaValue handler = func;
                // The event name given to SimpleEventListener selects which events reach
                // typedEventFired.
                comp.addEventListener(new SimpleEventListener(eventNameV.tojstring()) {
                    public void typedEventFired(Component eventSource, Event event) {
                        // The event is assumed to be a SimpleEvent, since only that type's value
                        // is read.
                        SimpleEvent simpleEvent = (SimpleEvent) event;
                        try {
                            // Values that are already Lua values pass through unchanged; a null
                            // value becomes nil, anything else is converted using its runtime class.
                            if (event.getValue() instanceof LuaValue) {
                                LuaComponent.callFuncOnComponent(caller, handler, (LuaValue) simpleEvent.getValue());
                            } else {
                                LuaComponent.callFuncOnComponent(caller, handler, simpleEvent.getValue() == null ? LuaValue.NIL
                                        : luaSubsys.getTypeMapper().javaToLua(caller, simpleEvent.getValue(),
                                                simpleEvent.getValue().getClass()));
                            }
                        } catch (Exception e) {
                            // Exceptions from the handler or from converting the value are logged
                            // here and do not reach the component that fired the event.
                            LOG.log(Level.ERROR, "Error calling event handler.", e);
                        }
                    }
                });

                return LuaValue.NIL;
            }
        }); /* registerListener */

        // Lookup of "xjet" happens when init runs, so the table is only visible to scripts once
        // that global exists and this line has run.
        luaSubsys.getLuaGlobals().get("xjet").set("comp", compModule);
    }

    @Override
    public void done() {
        // Components are shut down in creation order, and the list is cleared afterwards so a
        // second call to done does not shut any of them down again.
        for (LuaComponent comp : loadedComps) {
            comp.done();
        }
        loadedComps.clear();
    }
}
