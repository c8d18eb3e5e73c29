/*
 * Wraps a Java Component delegate in a component defined by a Lua table, and exposes it back to
 * Lua as a proxy table with metatables. init reads the table, which can follow a chain of
 * "template" tables. It builds the delegate by reflection from the first "class" key it finds. It
 * registers Lua functions as lifecycle hooks, accessors and "onXxx" event handlers, applies
 * property values, and creates nested child components. Reads look first at Lua getters, then at
 * boxers for the delegate's properties, then at values stored only on the Lua side. A static stack
 * of the running component and function lets the global proxy and the setter recursion guard find
 * the current component. Calls must follow construct, init, postInit (which flushes events queued
 * during init), and finally done.
 */
package com.alnoro.xjet.lua.comp;

import com.alnoro.xjet.comp.BaseComponent;
import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.ComponentInitializationException;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.EventListener;
import com.alnoro.xjet.comp.NoSuchPropertyException;
import com.alnoro.xjet.comp.PropertyAccessor;
import com.alnoro.xjet.comp.PropertyException;
import com.alnoro.xjet.comp.PropertyTypeException;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.XJetLuaException;
import com.alnoro.xjet.lua.comp.pb.PropertyBoxer;
import com.alnoro.xjet.lua.comp.pb.PropertyBoxerFactory;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.Tuple;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * Implements Component mostly by forwarding to the delegate. It also listens to its own events so
 * that they reach Lua handlers named "on" plus the event id.
 */
public class LuaComponent<T extends Component> implements Component, EventListener {

    private static final Logger LOG = LogManager.getLogger(LuaComponent.class.getSimpleName());
    /**
     * Names of optional Lua functions that are looked up in functions and called at fixed points
     * of the lifecycle.
     */
    private static final String PRE_INIT_FUNC = "preInit";
    private static final String INIT_FUNC = "init";
    private static final String POST_INIT_FUNC = "postInit";
    private static final String POST_INIT_COMPONENTS_FUNC = "postInitComponents";
    private static final String FIRE_EVENT_FUNC = "fireEvent";
    private static final String HAS_PROP_FUNC = "hasProperty";
    private static final String GET_PROPS_FUNC = "getProperties";
    private static final String HAS_CHILD_FUNC = "hasChild";
    /**
     * Key that the Lua proxies answer with the parent's proxy, when the parent is itself a
     * LuaComponent.
     */
    private static final String COMP_PARENT = "_parent";
    private static final String COMP_SELF = "_self";
    private static final String LOAD_FUNC = "load";
    private static final String SAVE_FUNC = "save";
    private static final String DONE_FUNC = "done";
    /**
     * Public keys read from Lua tables. isChildComponent marks a nested table as a child
     * definition, and persistLuaProps turns on saving and loading of Lua-only properties.
     */
    public static final String PROP_PERSIST_LUA_PROPS = "persistLuaProps";
    public static final String PROP_IS_CHILD_COMP = "isChildComponent";
    private static final String GET_CHILD_FUNC = "getChild";
    private static final String GET_CHILD_COUNT_FUNC = "getChildCount";

    static {
        // Registers LuaValue with BaseComponent's serializer mappings, so that property values
        // held as LuaValue are read and written through LuaPropertySerializer.
        BaseComponent.addSerializerMapping(LuaValue.class, jsonNode -> LuaPropertySerializer.readValue(jsonNode), (o, jsonGenerator) -> LuaPropertySerializer.serializeValue((LuaValue) o, jsonGenerator));
    }

    /**
     * Stays null until initDelegate runs inside init. Nearly every Component method dereferences
     * it, so none of them may be called before init.
     */
    protected T delegate = null;
    /**
     * Remains NIL until initComponents finds a "components" table or a nested child definition.
     * Its keys become the child names.
     */
    private LuaValue components = LuaValue.NIL;
    /**
     * Every Lua function known to the component by name: lifecycle hooks, "onXxx" event handlers
     * and accessor functions.
     */
    protected Map<String, LuaValue> functions = new HashMap<>();
    /**
     * Holds values for properties that the delegate does not have, stored as raw Lua values.
     */
    private Map<String, LuaValue> luaProperties = new HashMap<>();
    /**
     * Filled by addFunction from the names of getter functions. For example, "getColor" and
     * "isColor" both map to "color".
     */
    private Map<String, LuaValue> luaGetters = new HashMap<>();
    private Map<String, LuaValue> luaSetters = new HashMap<>();
    private LuaValue luaThis;
    protected LuaSubsystem support;
    protected String name;
    protected LuaValue initProps;
    protected T parent;
    /**
     * Pairs of handler and argument collected by eventFired until postInit turns on firingEvents.
     * postInit then sets the list to null.
     */
    protected List<Tuple<LuaValue, LuaValue>> preInitEvents = new ArrayList<>();
    private boolean firingEvents = false;

    /**
     * One boxer per delegate property, built in init. It converts between Lua values and the
     * delegate's typed property.
     */
    private Map<String, PropertyBoxer> delegateProps = new HashMap<>();

    /**
     * Only stores its arguments. No table is read and no delegate exists until init runs.
     */
    public LuaComponent(String name, LuaValue initProps, T parent, LuaSubsystem support) {
        this.name = name;
        this.initProps = initProps;
        this.parent = parent;
        this.support = support;
    }

    public void init() throws ComponentInitializationException {

        try {
            // Built first, and any failure is reported as a ComponentInitializationException.
            luaThis = createLuaThis();
        } catch (Exception e) {
            LOG.trace("Could not create lua this.", e);
            throw new ComponentInitializationException("Could not initialize lua this.", e);
        }

        // Must precede logTrace, because toString walks getParent and getName, which forward to
        // the delegate.
        initDelegate(initProps);

        logTrace("in init.");

        //create boxers for the delegate's props
        for (String propName : delegate.getProperties()) {
            try {
                delegateProps.put(propName, new PropertyBoxerFactory().createBoxer(this, delegate, propName, support.getTypeMapper()));
            } catch (PropertyException e) {
                throw new ComponentInitializationException("Delegate prop error", e);
            }
        }

        // Runs only if a preInit function is already in functions at this point, which is before
        // initProperties adds the table's own functions. Errors from the hook are logged, not
        // thrown.
        if (functions.get(PRE_INIT_FUNC) != null) {
            LuaValue v = functions.get(PRE_INIT_FUNC);
            try {
                callFunc(v);
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua init on " + getName() + ".", e);
            }
        }

        // Records every property key applied. A key seen here is skipped further down the template
        // chain, so the nearest table wins. Each entry is replayed through its Lua setter at the
        // end of init.
        Map<String, LuaValue> pendingSetters = new HashMap<>();
        initProperties(name, initProps, parent, pendingSetters);

        // Runs after the table's values and functions are registered but before any child exists.
        if (functions.get(INIT_FUNC) != null) {
            LuaValue v = functions.get(INIT_FUNC);
            try {
                callFunc(v);
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua init on " + getName() + ".", e);
            }
        }

        initComponents(name, initProps, parent);

        // Each child is fully initialised, recursively, before it is attached to the delegate. A
        // child's init failure therefore propagates out of this init.
        if (!components.isnil()) {
            for (Tuple t : LuaUtils.pairs(components)) {
                LuaComponent child = createChild((String) t.getFirst(), (LuaValue) t.getSecond());
                child.init();
                addChild(child);
            }
        }

        // Runs after all children are attached.
        postInitComponents();

        // From here on, events fired on the delegate reach eventFired. Until postInit they are
        // only queued.
        addEventListener(this);

        // Values were stored during initProperties without calling Lua setters. Now each Lua
        // setter runs once with its value, after the children exist. A failure is logged per entry
        // and does not stop the rest.
        for (Map.Entry<String, LuaValue> entry : pendingSetters.entrySet()) {
            try {
                callLuaSetter(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.log(Level.ERROR, "Error calling post init setter.", e);
            }
        }

        logTrace("init done.");
    }

    /**
     * Processes the template chain first, then the table itself. A "components" table found by
     * rawget replaces whatever the template supplied, and nested definitions are then added by
     * key. For example, a template with components {a} plus an own nested child b gives {a, b}. If
     * the own table also has components {c}, the result is {c, b}.
     */
    private void initComponents(String name, LuaValue luaValue, Component parent) throws ComponentInitializationException {

        logTrace("in initComponents.");

        if (!luaValue.get("template").isnil()) {
            initComponents(name, luaValue.get("template"), parent);
        }

        if (!luaValue.rawget("components").isnil()) {
            components = luaValue.rawget("components");
        }

        //look for components nested in the comp/template
        for (Tuple t : LuaUtils.pairs(luaValue)) {
            // Reserved keys, functions and tables not marked as child definitions are not
            // children.
            if (("template").equals(t.getFirst()))
                continue;

            if (("class").equals(t.getFirst()))
                continue;

            if (("components").equals(t.getFirst()))
                continue;

            if (((LuaValue) t.getSecond()).isfunction())
                continue;

            if (!isChildComp((LuaValue) t.getSecond()))
                continue;

            if (components.isnil())
                components = LuaValue.tableOf();

            components.set((String) t.getFirst(),
                    (LuaValue) t.getSecond()
            );
        }

        logTrace("initComponents done.");
    }

    /**
     * Overridable factory for children. Each child gets this component as its parent and shares
     * the same subsystem.
     */
    protected LuaComponent createChild(String childName, LuaValue childProps) {
        return new LuaComponent(childName, childProps, this, support);
    }

    /**
     * A null class name falls back to BaseComponent. The named class needs a public constructor
     * taking (String, Component), and reflection failures propagate to initDelegate.
     */
    protected T createDelegate(String className, String name, Component parent) throws ReflectiveOperationException {
        if (className == null) {
            className = BaseComponent.class.getName();
        }
        return (T) Class.forName(className).getConstructor(new Class[]{String.class, Component.class}).newInstance(new Object[]{name, parent});
    }

    /**
     * Uses the "class" of the table or of the nearest template that has one, and BaseComponent
     * otherwise. The name and parent always come from this component, never from the template.
     */
    private void initDelegate(LuaValue luaValue) throws ComponentInitializationException {

        try {
            // get is used here, so a metatable on the table can also supply "class" or "template".
            if (!luaValue.get("class").isnil()) {
                delegate = createDelegate(luaValue.get("class").tojstring(), name, parent);
                delegate.init();
                return;
            }

            if (!luaValue.get("template").isnil()) {
                initDelegate(luaValue.get("template"));
                return;
            }

            delegate = createDelegate(null, name, parent);
            delegate.init();

        } catch (Exception e) {
            LOG.info("Error init delegate.", e);
            throw new ComponentInitializationException("Could not init component.", e);
        }
    }

    /**
     * Handles the table's own entries before recursing into its template, so own values and
     * functions take precedence. For example, {x=1, template={x=2, y=3}} applies x=1 and y=3.
     */
    private void initProperties(String name, LuaValue luaValue, Component parent, Map<String, LuaValue> pendingSetters) throws ComponentInitializationException {
        logTrace("in initProperties.");
        // A non-table value is only logged, and processing still continues.
        if (!luaValue.istable())
            LOG.error("Could not init properties on " + name.toString() + ":" + luaValue.tojstring());
        for (Tuple t : LuaUtils.pairs(luaValue)) {

            if (("template").equals(t.getFirst()))
                continue;

            if (("class").equals(t.getFirst()))
                continue;

            if (("components").equals(t.getFirst()))
                continue;

            try {

                if (((LuaValue) t.getSecond()).isfunction()) {
                    String id = (String) t.getFirst();

                    // A function already registered, including one from a nearer table, is not
                    // replaced by the template's version.
                    if (functions.containsKey(id))
                        continue;

                    addFunction(id, (LuaFunction) t.getSecond());
                    continue;
                }

                if (isChildComp((LuaValue) t.getSecond()))
                    continue;

                if (pendingSetters.containsKey(t.getFirst()))
                    continue;

                // Stores the value without calling a Lua setter (firePropertyEvent false). The
                // setter call is deferred to the end of init through pendingSetters.
                setPropertyFromLua((String) t.getFirst(), (LuaValue) t.getSecond(), false);
                pendingSetters.put((String) t.getFirst(), (LuaValue) t.getSecond());
            } catch (Exception e) {
                // A failure on one key is logged, and the remaining keys are still applied.
                LOG.log(Level.ERROR, "Could not init component properties: " + name, e);
            }

        }


        if (!luaValue.get("template").isnil()) {

            initProperties(name, luaValue.get("template"), parent, pendingSetters);

        }

        logTrace("initProperties done.");
    }

    /**
     * Every function is stored under its own name. Names of the form set/get/is followed by an
     * upper-case letter are also indexed as accessors of the lower-cased remainder, so "setColor"
     * sets "color". A lower-case letter after the prefix, as in "settle", only stores the
     * function.
     */
    protected void addFunction(String id, LuaFunction v) {
        functions.put(id, v);

        if (id.startsWith("set")) {
            String name = id.substring(3);
            if (!Character.isUpperCase(name.charAt(0)))
                return;
            name = name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
            luaSetters.put(name, v);
        }

        if (id.startsWith("get")) {
            String name = id.substring(3);
            if (!Character.isUpperCase(name.charAt(0)))
                return;
            name = name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
            luaGetters.put(name, v);
        }

        if (id.startsWith("is")) {
            String name = id.substring(2);
            if (!Character.isUpperCase(name.charAt(0)))
                return;
            name = name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
            luaGetters.put(name, v);
        }
    }

    /**
     * A table holding "__this" is an existing component proxy, not a definition. An explicit
     * boolean isChildComponent decides. Otherwise the flag is inherited through the template
     * chain, and a table with no template, or any exception, gives false.
     */
    private boolean isChildComp(LuaValue luaValue) {
        if (!luaValue.istable())
            return false;
        if (!luaValue.get("__this").isnil())
            return false;

        try {
            if (luaValue.get(PROP_IS_CHILD_COMP).isboolean())
                return luaValue.get(PROP_IS_CHILD_COMP).toboolean();

            if (luaValue.get("template").isnil())
                return false;

            return isChildComp(luaValue.get("template"));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Name, parent and children all live in the delegate.
     */
    public String getName() {
        return delegate.getName();
    }

    public Component getParent() {
        return delegate.getParent();
    }

    public int getChildCount() {
        return delegate.getChildCount();
    }

    public Component getChild(int index) {
        return delegate.getChild(index);
    }

    /**
     * A Lua setter alone is enough, so write-only Lua properties count as present.
     */
    public boolean hasProperty(String prop) {
        if (delegate.hasProperty(prop)) {
            return true;
        }
        if (luaProperties.containsKey(prop))
            return true;

        if (luaGetters.containsKey(prop))
            return true;

        if (luaSetters.containsKey(prop)) {
            return true;
        }

        return false;
    }

    /**
     * Resolution order is delegate, then Lua getter, then stored Lua value, and otherwise
     * NoSuchPropertyException.
     */
    public Object getProperty(String prop) throws PropertyException {

        if (delegate.hasProperty(prop)) {
            Object v = delegate.getProperty(prop);

            //check for lua getter, call it if it exists.
            if (luaGetters.containsKey(prop)) {
                Type propType = delegate.getPropertyType(prop);
                try {
                    LuaValue luaVal = callLuaGetter(prop, support.getTypeMapper().javaToLua(this, v, propType));
                    return support.getTypeMapper().luaToJava(this, luaVal, propType);
                } catch (PropertyTypeException e) {
                    LOG.log(Level.ERROR, "Error calling lua getter.", e);
                    return v;
                }
            } else
                return v;
        }

        // A getter without a delegate property receives NIL and its LuaValue is returned
        // unconverted. A conversion exception is logged and lookup continues with the stored
        // values.
        if (luaGetters.containsKey(prop)) {
            try {
                return callLuaGetter(prop);
            } catch (PropertyTypeException e) {
                LOG.log(Level.ERROR, "Error calling lua getter.", e);
            }
        }

        if (luaProperties.containsKey(prop))
            return luaProperties.get(prop);

        throw new NoSuchPropertyException(this, prop);
    }

    public LuaValue getPropertyToLua(String id) throws PropertyException {
        return getPropertyToLua(this, id);
    }

    /**
     * Order is Lua getter, delegate boxer, stored Lua value. Boxers are taken from this component,
     * and every call in this class passes this same component as comp.
     */
    private LuaValue getPropertyToLua(Component comp, String id) throws PropertyException {

        if (!(comp instanceof LuaComponent))
            throw new NoSuchPropertyException(comp, id);

        LuaComponent luaComp = (LuaComponent) comp;

        if (luaComp.luaGetters.containsKey(id))
            return luaComp.callLuaGetter(id);

        PropertyBoxer pb = delegateProps.get(id);
        if (pb != null)
            return pb.getValue();

        if (luaComp.luaProperties.containsKey(id))
            return (LuaValue) luaComp.luaProperties.get(id);

        throw new NoSuchPropertyException(comp, id);
    }

    /**
     * A Lua setter that runs successfully takes over completely and the delegate is not written.
     * Values for properties the delegate lacks must already be LuaValue, or the cast throws.
     */
    public void setProperty(String prop, Object value) throws PropertyException {

        boolean isProp = delegate.hasProperty(prop);

        //if there is a lua setter call it.
        if (callLuaSetter(prop, value))
            return;

        //if the underlying component has the property set that.
        if (isProp)
            delegate.setProperty(prop, value);
        else
            luaProperties.put(prop, (LuaValue) value);  //set internally.
    }

    /**
     * Public entry point; it always lets a Lua setter take part.
     */
    public void setPropertyFromLua(String prop, LuaValue value) throws PropertyException {
        setPropertyFromLua(prop, value, true);
    }

    private void setPropertyFromLua(String prop, LuaValue value, boolean firePropertyEvent) throws PropertyException {
        setPropertyFromLua(this, prop, value, firePropertyEvent);
    }

    /**
     * With firePropertyEvent false, or when the setter declines, the value goes through the boxer
     * for delegate properties and into luaProperties otherwise.
     */
    private void setPropertyFromLua(Component comp, String prop, LuaValue value, boolean firePropertyEvent) throws PropertyException {

        if (!(comp instanceof LuaComponent))
            throw new NoSuchPropertyException(comp, prop);

        LuaComponent luaComp = (LuaComponent) comp;

        if (firePropertyEvent) {
            if (luaComp.callLuaSetter(prop, value))
                return;
        }

        PropertyBoxer pb = delegateProps.get(prop);
        if (pb != null)
            pb.setValue(value);
        else
            luaComp.luaProperties.put(prop, value);//set internally
    }

    /**
     * Returns true only when a Lua setter exists and ran without error. Otherwise callers store
     * the value directly.
     */
    protected boolean callLuaSetter(String prop, Object value) throws NoSuchPropertyException, PropertyTypeException {

        Tuple caller = getCaller();

        LuaValue set = luaSetters.get(prop);
        if (set != null) {
            //make sure we aren't calling the function that
            //has already been locked by us.
            if (caller != null && this == caller.getFirst() && set == caller.getSecond()) {
                return false;
            }

            try {

                if (value instanceof LuaValue)
                    callFunc(set, (LuaValue) value);
                else {
                    // Java values are converted using the delegate's declared type for the
                    // property.
                    Type propType = delegate.getPropertyType(prop);
                    callFunc(set, support.getTypeMapper().javaToLua(this, value, propType));
                }
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua setter for " + prop + " on " + getName() + ".", e);
                return false;
            }

            return true;
        }

        return false;
    }

    protected LuaValue callLuaGetter(String prop) throws PropertyTypeException, NoSuchPropertyException {
        return callLuaGetter(prop, LuaValue.NIL);
    }

    /**
     * The getter's single argument is the delegate's current value in Lua form, or NIL. Errors are
     * logged and turn into NIL.
     */
    protected LuaValue callLuaGetter(String prop, LuaValue luaVal) throws PropertyTypeException, NoSuchPropertyException {

        LuaValue get = luaGetters.get(prop);

        try {
            return callFunc(get, luaVal);
        } catch (XJetLuaException e) {
            LOG.log(Level.ERROR, "Error calling luagetter for " + prop + " on " + getName() + ".", e);
            return LuaValue.NIL;
        }
    }

    public void addChild(Component child) {
        delegate.addChild(child);
    }

    public void removeChild(Component child) {
        delegate.removeChild(child);
    }

    /**
     * Builds a dotted path from the root. For example, root "app" with child "panel" and
     * grandchild "btn" gives "app.panel.btn". equals and log messages rely on this string.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        getPathName(this, builder);
        return builder.toString();
    }

    private void getPathName(Component comp, StringBuilder builder) {
        if (comp.getParent() != null) {
            getPathName(comp.getParent(), builder);
            builder.append(".");
        }
        builder.append(comp.getName());
    }

    /**
     * Stored Lua-only properties report LuaValue.class. Names known only through a getter or
     * setter throw here even though hasProperty returns true.
     */
    public Type getPropertyType(String property) throws NoSuchPropertyException {
        if (this.delegate.hasProperty(property)) {
            return this.delegate.getPropertyType(property);
        } else {
            if (luaProperties.containsKey(property)) {
                return LuaValue.class;
            } else {
                throw new NoSuchPropertyException(this, property);
            }
        }
    }

    public Component getChild(String s) {
        return this.delegate.getChild(s);
    }

    /**
     * Path syntax: a leading "/" restarts at the root, "." separates steps, and "^" means the
     * parent. For example, "^.panel.btn" goes up one level, then to child panel, then fires on its
     * child btn.
     */
    private static void fireEventOnComponent(Component root, String id, Event event) {
        if (id.startsWith("/")) {
            fireEventOnComponent(root.getRootComponent(), id.substring(1), event);
            return;
        }

        int index = id.indexOf(".");

        if (index > -1) {
            String token = id.substring(0, index);
            Component parent = token.equals("^") ? root.getParent() : root.getChild(token);
            fireEventOnComponent(parent, id.substring(index + 1), event);
            return;
        }

        Component comp = id.equals("^") ? root.getParent() : root.getChild(id);
        comp.fireEvent(event);
    }

    public LuaValue getLuaThis() {
        return luaThis;
    }

    /**
     * Recovers the Java component from a proxy table through its "__this" userdata. It returns
     * null for non-tables and for tables without that key.
     */
    public static LuaComponent fromLua(LuaValue luaVal) {
        if (!luaVal.istable())
            return null;

        LuaValue luaThis = luaVal.get("__this");

        if (!luaThis.isnil())
            return (LuaComponent) luaThis.touserdata();

        return null;
    }

    //create an opaque thing for lua.
    private LuaValue createLuaThis() {
        LuaValue local = LuaValue.tableOf();
        local.set("__this", LuaValue.userdataOf(this));

        //create a meta table to chain up to underlying delegate
        LuaValue metaTable = LuaValue.tableOf();

        final LuaComponent c = this;

        //resolve the parent, properties and children on lookup
        metaTable.set(LuaValue.INDEX, new TwoArgFunction() {
            // Lookup order is _parent, then properties, then children by name. Lua children come
            // back as proxies and other children as userdata. An unknown key is logged and yields
            // NIL. When the parent is not a LuaComponent, "_parent" falls through to the property
            // lookup.
            public LuaValue call(LuaValue arg1, LuaValue id) {
                try {
                    String key = id.tojstring();

                    if (COMP_PARENT.equals(key)) {
                        if (c.getParent() != null && c.getParent() instanceof LuaComponent)
                            return ((LuaComponent) c.getParent()).getLuaThis();
                    }

                    if (c.hasProperty(key)) {
                        LuaValue luaVal = c.getPropertyToLua(c, key);
                        if (luaVal == null)
                            return LuaValue.NIL;

                        return luaVal;
                    }

                    Component child = c.getChild(key);

                    if (child != null && child instanceof LuaComponent)
                        return ((LuaComponent) child).getLuaThis();

                    if (child == null)
                        throw new NoSuchPropertyException(c, key);

                    return LuaValue.userdataOf(child);
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Could not resolve property: " + id.tojstring(), e);
                }
                return LuaValue.NIL;
            }
        });

        //setup the mapping for setting, setting things on us.
        //allow people to change property val
        //allow people to set functions.
        metaTable.set(LuaValue.NEWINDEX, new ThreeArgFunction() {
            // Assigning a function registers it through addFunction, so self.setX = function ...
            // end defines a setter rather than storing a value. Other assignments must target an
            // existing property, so Lua cannot add new properties this way. They go through the
            // Lua setter first.
            public LuaValue call(LuaValue arg1, LuaValue id, LuaValue value) {
                try {
                    if (value.isfunction()) {
                        String functionName = id.tojstring();
                        LuaFunction func = (LuaFunction) value;

                        c.addFunction(functionName, func);

                        return LuaValue.NIL;

                    }

                    //setting property
                    String key = id.tojstring();

                    if (!c.hasProperty(key))
                        throw new NoSuchPropertyException(c, key);

                    c.setPropertyFromLua(c, key, value, true);

                    return value;
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Could not resolve property: " + id.tojstring(), e);
                }
                return LuaValue.NIL;
            }
        });

        //add other functions.
        local.set(FIRE_EVENT_FUNC, new ThreeArgFunction() {
            public LuaValue call(LuaValue id, LuaValue value, LuaValue convertArg) {
                boolean convertValue = true;
                if (!convertArg.isnil())
                    convertValue = convertArg.toboolean();
                c.fireEventFromLua(id.tojstring(), value, convertValue);
                return LuaValue.NIL;
            }
        });

        local.set(HAS_PROP_FUNC, new OneArgFunction() {
            public LuaValue call(LuaValue id) {
                return LuaValue.valueOf(c.hasProperty(id.tojstring()));
            }
        });

        // The argument is ignored, and a null property name appears as "-".
        local.set(GET_PROPS_FUNC, new OneArgFunction() {
            public LuaValue call(LuaValue id) {
                String[] properties = getProperties();
                LuaValue[] luaProps = new LuaValue[properties.length];
                for (int i = 0; i < properties.length; i++)
                    luaProps[i] = properties[i] != null ? LuaValue.valueOf(properties[i]) : LuaValue.valueOf("-");
                return LuaValue.listOf(luaProps);
            }
        });

        local.set(HAS_CHILD_FUNC, new OneArgFunction() {
            public LuaValue call(LuaValue id) {
                return LuaValue.valueOf(c.getChild(id.tojstring()) != null);
            }
        });

        local.set(GET_CHILD_COUNT_FUNC, new ZeroArgFunction() {
            public LuaValue call() {
                return LuaValue.valueOf(c.getChildCount());
            }
        });

        local.set(GET_CHILD_FUNC, new OneArgFunction() {
            public LuaValue call(LuaValue idx) {
                // Converts Lua's 1-based index to the delegate's 0-based index, so getChild(1)
                // returns child 0.
                Component child = c.getChild(idx.toint() - 1);
                if (child instanceof LuaComponent)
                    return ((LuaComponent) child).luaThis;
                return LuaValue.userdataOf(child);
            }
        });

        local.setmetatable(metaTable);

        return local;
    }

    /**
     * Conversion order matters. isint is checked before isnumber, so 3 becomes an Integer and 3.5
     * a Double. Numbers come before isstring because luaj also reports numbers as strings.
     * Strings are passed on as Java Strings.
     */
    public void fireEventFromLua(String s, LuaValue luaValue, boolean convertValue) {
        if (convertValue) {
            if (luaValue.isboolean()) {
                fireEvent(new SimpleEvent(s, luaValue.toboolean()));
            } else if (luaValue.isint()) {
                fireEvent(new SimpleEvent(s, luaValue.toint()));
            } else if (luaValue.isnumber()) {
                fireEvent(new SimpleEvent(s, luaValue.todouble()));
            } else if (luaValue.isstring()) {
                fireEvent(new SimpleEvent(s, luaValue.tojstring()));
            } else if (luaValue.isuserdata()) {
                fireEvent(new SimpleEvent(s, luaValue.touserdata()));
            } else {
                fireEvent(new SimpleEvent(s, luaValue));
            }
        } else {
            // The raw LuaValue is passed on, and eventFired hands it to handlers unchanged.
            fireEvent(new SimpleEvent(s, luaValue));
        }
    }

    /**
     * One stack shared by every instance. Its top is the component and function currently running.
     * callFunc, callFuncOnComponent and invoke pop in finally blocks, and pushOnCallStack needs a
     * matching popFromCallStack.
     */
    protected static Stack<Tuple<LuaComponent, LuaValue>> callStack = new Stack<>();

    /**
     * Builds a proxy bound to no component. Every access resolves against the component on top of
     * callStack at that moment, so one table serves whichever component's function is running.
     * Besides the per-component keys it answers "_self" and "__this". Unknown keys give NIL
     * silently, and non-Lua children are not returned.
     */
    public static LuaValue getGlobalLuaThis() {
        LuaValue local = LuaValue.tableOf();

        LuaValue metaTable = LuaValue.tableOf();

        metaTable.set(LuaValue.INDEX, new TwoArgFunction() {
            public LuaValue call(LuaValue arg1, LuaValue id) {
                try {
                    // With an empty stack peek throws, and the handler below turns that into NIL.
                    LuaComponent component = callStack.peek().getFirst();

                    String key = id.tojstring();

                    if (COMP_SELF.equals(key))
                        return component.getLuaThis();

                    if ("__this".equals(key))
                        return LuaValue.userdataOf(component);

                    if (COMP_PARENT.equals(key)) {
                        if (component.getParent() != null && component.getParent() instanceof LuaComponent) {
                            return ((LuaComponent) component.getParent()).getLuaThis();
                        }
                    }

                    //if there's a property call the lua getter
                    if (component.hasProperty(key))
                        return component.getPropertyToLua(component, id.tojstring());

                    //if there's a child return it.
                    Component child = component.getChild(key);

                    if (child != null && child instanceof LuaComponent)
                        return ((LuaComponent) child).getLuaThis();

                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Could not resolve property: " + id.tojstring(), e);
                }
                return LuaValue.NIL;
            }
        });

        metaTable.set(LuaValue.NEWINDEX, new ThreeArgFunction() {
            public LuaValue call(LuaValue arg1, LuaValue id, LuaValue value) {
                // peek sits outside the try, so assigning with an empty stack throws into the Lua
                // caller instead of being logged.
                LuaComponent component = callStack.peek().getFirst();
                try {
                    if (value.isfunction()) {
                        String functionName = id.tojstring();
                        LuaFunction func = (LuaFunction) value;

                        component.addFunction(functionName, func);

                        return LuaValue.NIL;

                    }


                    //setting property
                    String key = id.tojstring();

                    if (!component.hasProperty(key))
                        throw new NoSuchPropertyException(component, key);

                    component.setPropertyFromLua(component, key, value, true);

                    return value;
                } catch (Exception e) {
                    LOG.log(Level.ERROR, "Could not resolve property " + id.tojstring() + " on:" + component.getName(), e);
                }
                return LuaValue.NIL;
            }
        });

        //add other functions.
        local.set(FIRE_EVENT_FUNC, new TwoArgFunction() {
            public LuaValue call(LuaValue id, LuaValue value) {
                Object o = value;
                LuaComponent component = callStack.peek().getFirst();
                if (value.isint())
                    o = value.toint();

                component.fireEvent(new SimpleEvent(id.tojstring(), o));

                return LuaValue.NIL;
            }
        });

        local.set(GET_CHILD_COUNT_FUNC, new ZeroArgFunction() {
            public LuaValue call() {
                LuaComponent component = callStack.peek().getFirst();

                return LuaValue.valueOf(component.getChildCount());
            }
        });

        local.set(GET_CHILD_FUNC, new OneArgFunction() {
            public LuaValue call(LuaValue idx) {
                LuaComponent component = callStack.peek().getFirst();
                // The child at that 1-based index is cast to LuaComponent, so it has to be one.
                return ((LuaComponent) component.getChild(idx.toint() - 1)).getLuaThis();
            }
        });

        local.set(HAS_PROP_FUNC, new OneArgFunction() {
            public LuaValue call(LuaValue id) {
                LuaComponent component = callStack.peek().getFirst();
                return LuaValue.valueOf(component.hasProperty(id.tojstring()));
            }
        });

        local.setmetatable(metaTable);

        return local;
    }

    public void fireEvent(Event event) {
        delegate.fireEvent(event);
    }

    public void fireSimpleEvent(String id, Object value) {
        delegate.fireSimpleEvent(id, value);
    }

    public EventListener getEventListener(int index) {
        return delegate.getEventListener(index);
    }

    /**
     * Listeners are held by the delegate. init adds this component so that its own events reach
     * eventFired.
     */
    public void addEventListener(EventListener listener) {
        delegate.addEventListener(listener);
    }

    public void removeEventListener(EventListener listener) {
        delegate.removeEventListener(listener);
    }

    /**
     * The handler name is "on" plus the id with its first letter upper-cased, so "clicked" looks
     * up "onClicked". Events without such a function are ignored.
     */
    public void eventFired(Component eventSource, Event event) {

        //convert id to a lua event.
        StringBuilder b = new StringBuilder("on");
        b.append(event.getId().substring(0, 1).toUpperCase());
        b.append(event.getId().substring(1));

        LuaValue handler = functions.get(b.toString());

        if (handler == null)
            return;

        LuaValue luaVal = null;
        //convert value to a lua value
        if (event.getValue() instanceof LuaValue)
            luaVal = (LuaValue) event.getValue();
        else if (event.getValue() instanceof LuaComponent) {
            luaVal = ((LuaComponent) event.getValue()).getLuaThis();
        } else {
            try {
                luaVal = event.getValue() == null ? LuaValue.NIL
                        : support.getTypeMapper().javaToLua(this, event.getValue(), event.getValue().getClass());
            } catch (PropertyTypeException e) {
                LOG.log(Level.ERROR, "Could not fire event.", e);
            }
        }

        // Before postInit the handler call is queued, so handlers never run while the component is
        // still being initialised.
        if (firingEvents) {
            try {
                callFunc(handler, luaVal);
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling event handler " + event.getId() + " on " + getName() + ".", e);
            }
        } else
            preInitEvents.add(new Tuple(handler, luaVal));
    }

    public void setParent(Component component) {
        delegate.setParent(component);
    }

    /**
     * Delegate names come first, followed by the keys of luaProperties in HashMap order. For
     * example, delegate [a, b] plus Lua {c} gives [a, b, c]. Names known only through getters or
     * setters are not listed.
     */
    public String[] getProperties() {

        String parentProps[] = this.delegate.getProperties();

        Set<String> luaProps = luaProperties.keySet();
        String[] mergedProps = new String[parentProps.length + luaProps.size()];
        System.arraycopy(parentProps, 0, mergedProps, 0, parentProps.length);
        int idx = parentProps.length;
        for (String p : luaProps) {
            mergedProps[idx] = p;
            idx++;
        }
        return mergedProps;
    }

    public void setName(String s) {
        delegate.setName(s);
    }

    /**
     * The delegate runs first, then the Lua hook, and hook errors are only logged.
     */
    public void postInitComponents() {
        logTrace("in postInitComponents.");

        delegate.postInitComponents();

        if (functions.get(POST_INIT_COMPONENTS_FUNC) != null) {
            LuaValue v = functions.get(POST_INIT_COMPONENTS_FUNC);
            try {
                callFunc(v);
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua postinit components on " + getName() + ".", e);
            }
        }

        logTrace("postInitComponents done.");
    }

    /**
     * Returns null instead of throwing when no Lua call is in progress.
     */
    public static LuaComponent getCallingComponent() {
        try {
            return callStack.peek().getFirst();
        } catch (EmptyStackException e) {
            return null;
        }
    }

    public static void pushOnCallStack(LuaComponent comp, LuaValue lv) {
        callStack.push(new Tuple(comp, lv));
    }

    public static void popFromCallStack() {
        callStack.pop();
    }

    public Component getRootComponent() {
        return delegate.getRootComponent();
    }

    /**
     * Runs the delegate's postInit and the Lua hook, then replays the queued handlers in arrival
     * order.
     */
    public void postInit() {

        logTrace("in postInit.");

        delegate.postInit();

        if (functions.get(POST_INIT_FUNC) != null) {
            LuaValue v = functions.get(POST_INIT_FUNC);
            try {
                callFunc(v);
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua postinit on " + getName() + ".", e);
            }
        }

        // Set before the flush so that events fired by a replayed handler run immediately. They
        // are not appended to the list being iterated.
        firingEvents = true;

        //fire the events up
        for (Tuple<LuaValue, LuaValue> t : preInitEvents) {
            try {
                callFunc(t.getFirst(), t.getSecond());
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua postinit event handler on " + getName() + ".", e);
            }

        }

        preInitEvents = null;

        logTrace("postInit done.");
    }

    /**
     * True only when the property exists and holds a Lua true. A missing property, or a Java value
     * that fails the cast, gives false.
     */
    private boolean persistLuaProps() {
        try {
            return ((LuaValue) getProperty(PROP_PERSIST_LUA_PROPS)).toboolean();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Control flags that are never written as data.
     */
    private boolean propSaveIgnore(String key) {
        return key.equals(PROP_IS_CHILD_COMP) ||
                key.equals(PROP_PERSIST_LUA_PROPS) ||
                key.equals("persistent");
    }

    /**
     * The Lua save path applies only when a save function exists. Without persist categories it
     * always saves, otherwise terms must match.
     */
    public void save(JsonGenerator jsonGenerator, String[] terms) throws IOException {

        //check for save function.
        LuaValue v = functions.get(SAVE_FUNC);
        if (v != null) {
            boolean persist = true;
            if (getPersistCategories() != null && getPersistCategories().length > 0)
                persist = BaseComponent.checkPersistCategories(terms, getPersistCategories());

            if (persist) {
                LuaTable table = LuaValue.tableOf();

                try {
                    // The Lua function receives an empty table to fill, the generator as userdata
                    // and terms as a Lua array. A true return also writes the delegate, before the
                    // table's entries.
                    v = callFunc(v, table, LuaValue.userdataOf(jsonGenerator), LuaUtils.stringArrayToLua(terms));

                    boolean writeDelegate = false;
                    if (v.isboolean())
                        writeDelegate = v.toboolean();

                    if (writeDelegate)
                        delegate.save(jsonGenerator, terms);

                } catch (XJetLuaException e) {
                    LOG.log(Level.ERROR, "Error calling lua save on " + getName() + ".", e);
                }

                // Each table entry becomes one JSON field. A failing entry is logged and skipped.
                for (Tuple t : LuaUtils.pairs(table)) {
                    LuaValue value = (LuaValue) t.getSecond();
                    String prop = (String) t.getFirst();
                    try {
                        LuaPropertySerializer.serializeProperty(prop, value, jsonGenerator);
                    } catch (Exception e) {
                        LOG.log(Level.WARN, "Could not write property: " + prop + " of " + this, e);
                    }
                }
            }

            //save components
            saveChildren(jsonGenerator);

        } else {
            // Without a Lua save function the delegate is written first. Lua-only properties
            // follow only with persistLuaProps set and matching categories, minus the ignored
            // control keys.
            delegate.save(jsonGenerator, terms);

            if (persistLuaProps() && BaseComponent.checkPersistCategories(terms, delegate.getPersistCategories())) {
                for (Map.Entry<String, LuaValue> entry : luaProperties.entrySet()) {
                    LuaValue value = entry.getValue();
                    String prop = entry.getKey();

                    if (propSaveIgnore(prop))
                        continue;

                    try {
                        LuaPropertySerializer.serializeProperty(prop, value, jsonGenerator);
                    } catch (Exception e) {
                        LOG.log(Level.WARN, "Could not write property: " + prop + " of " + this, e);
                    }
                }
            }
        }
    }

    public void saveDelegate(JsonGenerator jsonGenerator, String[] terms) throws IOException {
        delegate.save(jsonGenerator, terms);
    }

    public void load(JsonNode jsonNode) throws IOException {


        // The Lua load function receives a table whose fields are read lazily from the JSON node
        // on each access, plus the node as userdata. The delegate is not loaded in this branch.
        LuaValue v = functions.get(LOAD_FUNC);
        if (v != null) {
            LuaTable metaTable = LuaValue.tableOf();
            metaTable.set(LuaValue.INDEX, new TwoArgFunction() {
                public LuaValue call(LuaValue arg1, LuaValue key) {
                    String propName = key.tojstring();
                    LuaValue luaVal = LuaPropertySerializer.readProperty(LuaComponent.this, propName, jsonNode);
                    if (luaVal != null) {
                        return luaVal;
                    } else {
                        return LuaValue.NIL;
                    }
                }
            });

            LuaValue prop = LuaValue.tableOf();
            prop.setmetatable(metaTable);

            LuaValue loadDelegate = LuaValue.NIL;
            try {
                loadDelegate = callFunc(v, prop, LuaValue.userdataOf(jsonNode));
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua load on " + getName() + ".", e);
            }

            boolean doLoad = true;

            // Only an explicit false return skips the children. nil, any other value, or an error
            // still loads them.
            if (loadDelegate.isboolean()) {
                doLoad = loadDelegate.toboolean();
            }

            if (doLoad) {
                loadChildren(jsonNode);
            }
        } else {

            delegate.load(jsonNode);

            // Only keys already present in luaProperties are read back. They go through
            // setPropertyFromLua, so Lua setters run, and JSON fields without an existing Lua
            // property are ignored.
            if (persistLuaProps()) {
                for (String key : luaProperties.keySet()) {
                    try {
                        LuaValue luaVal = LuaPropertySerializer.readProperty(LuaComponent.this, key, jsonNode);
                        if (luaVal != null) {
                            setPropertyFromLua(key, luaVal);
                        }
                    } catch (Exception e) {
                        LOG.log(Level.WARN, "Could not load property: " + key + " of " + this, e);
                    }
                }
            }
        }
    }

    public void loadDelegate(JsonNode jsonNode) throws IOException {
        delegate.load(jsonNode);
    }

    /**
     * Writes one field per persistent child, named after the child, with the child itself as the
     * value.
     */
    public void saveChildren(JsonGenerator jsonGenerator) throws IOException {
        for (int i = 0; i < getChildCount(); i++) {
            Component child = getChild(i);

            if (!child.isPersistent())
                continue;

            jsonGenerator.writeObjectField(child.getName(), child);
        }
    }

    /**
     * Matches JSON fields to children by name and skips children that are not persistent or have
     * no field.
     */
    public void loadChildren(JsonNode jsonNode) throws IOException {
        for (int i = 0; i < getChildCount(); i++) {
            Component child = getChild(i);

            if (!child.isPersistent())
                continue;

            if (!jsonNode.has(child.getName()))
                continue;

            child.load(jsonNode.get(child.getName()));
        }

    }

    /**
     * Returns the pair currently on top, or null when no call is running.
     */
    protected Tuple<LuaComponent, LuaValue> getCaller() {
        return callStack.isEmpty() ? null : callStack.peek();
    }

    /**
     * The Lua hook runs before the delegate's done. Hook errors are logged, so the delegate is
     * always finished.
     */
    public void done() {

        LuaValue v = functions.get(DONE_FUNC);
        if (v != null) {
            try {
                v = callFunc(v);
            } catch (XJetLuaException e) {
                LOG.log(Level.ERROR, "Error calling lua done on " + getName() + ".", e);
            }
        }

        delegate.done();
    }

    /**
     * Missing arguments are filled with NIL.
     */
    public LuaValue callFunc(LuaValue v) throws XJetLuaException {
        return callFunc(v, LuaValue.NIL);
    }

    public LuaValue callFunc(LuaValue v, LuaValue arg) throws XJetLuaException {
        return callFunc(v, arg, LuaValue.NIL);
    }

    /**
     * Pushes before the call and pops in finally, so the stack stays balanced on errors. Any
     * exception from the call is wrapped in XJetLuaException.
     */
    public LuaValue callFunc(LuaValue v, LuaValue arg1, LuaValue arg2) throws XJetLuaException {
        try {
            callStack.push(new Tuple(this, v));
            return v.call(arg1, arg2);
        } catch (Exception e) {
            throw new XJetLuaException("Error calling function.", e);
        } finally {
            callStack.pop();
        }
    }

    public LuaValue callFunc(LuaValue v, LuaValue arg1, LuaValue arg2, LuaValue arg3) throws XJetLuaException {
        try {
            callStack.push(new Tuple(this, v));
            return v.call(arg1, arg2, arg3);
        } catch (Exception e) {
            throw new XJetLuaException("Error calling function.", e);
        } finally {
            callStack.pop();
        }
    }

    /**
     * Attributes the call to the given component, so the global proxy resolves against comp rather
     * than the caller.
     */
    public static LuaValue callFuncOnComponent(LuaComponent comp, LuaValue v, LuaValue arg) throws XJetLuaException {
        try {
            callStack.push(new Tuple(comp, v));
            return v.call(arg);
        } catch (Exception e) {
            throw new XJetLuaException("Error calling function " + v.toString() + " on comp " + comp.toString(), e);
        } finally {
            callStack.pop();
        }
    }

    public Collection<Component> getChildren() {
        return delegate.getChildren();
    }

    /**
     * Equality compares path strings. Any Component with the same toString counts as equal,
     * whatever its class.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Component))
            return false;
        Component other = (Component) obj;

        return this.toString().equals(other.toString());
    }

    public boolean isFiringEvents() {
        return delegate.isFiringEvents();
    }

    public void setFiringEvents(boolean b) {
        delegate.setFiringEvents(b);
    }

    public LuaValue getFunction(String name) {
        return functions.get(name);
    }

    public boolean isPersistent() {
        return delegate.isPersistent();
    }

    /**
     * The cast requires the delegate's class to extend BaseComponent.
     */
    public BaseComponent getBaseComponent() {
        return (BaseComponent) delegate;
    }

    public PropertyAccessor getPropertyAccessor(String property) {
        return this.delegate.getPropertyAccessor(property);
    }

    private void logTrace(String text) {
        LOG.trace(this.toString() + ": " + text);
    }

    public String[] getPersistCategories() {
        return this.delegate.getPersistCategories();
    }

    /**
     * Makes this component the current one while Java code runs, so global-proxy lookups inside
     * resolve here. The null function never matches a setter, so the setter recursion guard does
     * not trigger.
     */
    public void invoke(Runnable runnable) {
        callStack.push(new Tuple(this, null));
        try {
            runnable.run();
        } finally {
            callStack.pop();
        }
    }
}
