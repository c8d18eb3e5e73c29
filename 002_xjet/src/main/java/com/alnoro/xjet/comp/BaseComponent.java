/*
 * Implements a component tree node with an ordered child list plus a name index, a listener list
 * and reflectively discovered named properties. Each constructor fetches or builds, in a static
 * cache keyed by runtime class, a PropertyAccessorManager that scans public @Property fields and
 * methods once and maps each name to a type, its annotations and a getter/setter pair; property
 * access, save and load all go through it. save writes the properties that pass the persist and
 * category checks, then each persistent child as a named nested field. load reads the same
 * properties back, recurses into children by name and then fires postLoad. toString and equals use
 * the dotted name path from the root.
 */
package com.alnoro.xjet.comp;

import com.alnoro.xjet.util.StringUtils;
import com.alnoro.xjet.util.XJetLogger;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Base class for all components.
 */
public class BaseComponent implements Component {
    /**
     * Event id that load fires on this component after its properties and all persistent children
     * are read; the event value is the JSON node just loaded.
     */
    public static final String EVENT_POST_LOAD = "postLoad";
    
    private static final Logger LOG = XJetLogger.getLogger();
    
    
    protected String name = new String();
    
    /**
     * Null for a root; getRootComponent and the dotted path both stop climbing at the first
     * component with no parent.
     */
    protected transient Component parent;
    
    /**
     * Insertion order here is the order in which save writes and load reads children, the order
     * postInit and done visit them, and the index used by getChild(int).
     */
    protected transient ArrayList<Component> children = new ArrayList<Component>();
    /**
     * Name index for getChild(String); children with a null name are only in the list, and a later
     * child with the same name replaces the earlier entry here while both stay in the list.
     */
    protected transient Map<String, Component> childrenNames = new HashMap<String, Component>();
    
    /**
     * Listeners are notified in the order added; a listener added twice is called twice per event.
     */
    private transient ArrayList<EventListener> eventListeners = new ArrayList<EventListener>();
    
    /*accessor for each property type is shared by all instances of that type/class, so they are static caches */
    private static transient Map<Class, PropertyAccessorManager> propertyAccessorManagers = new HashMap<Class, PropertyAccessorManager>();
    
    /* shared by all components */
    private static PropertySerializer propSerializer = new PropertySerializer();

    
    /**
     * Set by the constructor from the static per-class cache, so every instance of one runtime
     * class shares the same table.
     */
    private transient PropertyAccessorManager propertyAccessorManager;
    
    private boolean firingEvents = true;
    
    /**
     * Checked by the parent's save and load before writing or reading this component as a child; a
     * root is saved regardless.
     */
    protected boolean persistent = true; //enabled by default
    private String[] persistCategories = null;
    
    /**
     * Turned on by postInit only after every child's postInit has returned.
     */
    private boolean initialized = false;
    
    static class PropertyAccessorManager {
        private Class componentClass;
        private Map<String, Type> propertyTypes = new HashMap<String, Type>();
        private Map<String, PropertyAccessor> propertyAccessors = new HashMap<String, PropertyAccessor>();
        private Map<String, List<Property>> propertyAnnotations = new HashMap<String, List<Property>>();
        
        /**
         * Scans public fields first, then public methods (getFields and getMethods include
         * inherited public members), and builds accessors only after both scans, so each name's
         * accessor sees every field, getter and setter found for it.
         */
        public PropertyAccessorManager(Class componentClass) {
            this.componentClass = componentClass;

            Map<String, Field> fields = new HashMap<String, Field>();
            Map<String, Method> getters = new HashMap<String, Method>();
            Map<String, Method> setters = new HashMap<String, Method>();
            
            //use reflection api to collect info about properties
            for (Field field:componentClass.getFields()) {
                Property annotation = field.getAnnotation(Property.class);
                if (annotation != null) {
                    // A non-empty annotation name wins, e.g. @Property(name="title") on a field t
                    // gives the property title.
                    String propName = (annotation.name().length() > 0) ? annotation.name() : field.getName();
                    addType(propName, field.getGenericType());
                    fields.put(propName, field);
                    addPropAnnotation(propName, annotation);
                }
            }
            
            for (Method method:componentClass.getMethods()) {
                Property annotation = method.getAnnotation(Property.class);
                if (annotation != null) {
                    String propName = annotation.name();
                    if (propName.length() == 0) {
                        // With no explicit name the method name is mapped, so isPersistent and
                        // setPersistent both give persistent and meet under one property.
                        propName = methodToPropName(method.getName());
                    }
                    Class<?> returnType = method.getReturnType();
                    // A void method counts as a setter and must take exactly one argument; any
                    // other method counts as a getter and must take none. Methods breaking this,
                    // e.g. setSize(int, int), are logged and left out entirely.
                    if (returnType.equals(Void.TYPE)) { //setter method has void return type
                        if (method.getParameterCount() != 1) {
                            LOG.warn("Unsupported property method:" + componentClass + "." + method.getName() + "()");
                        } else {
                            addType(propName, method.getParameters()[0].getParameterizedType());

                            setters.put(propName, method);
                            addPropAnnotation(propName, annotation);
                        }
                    } else {
                        if (method.getParameterCount() != 0) {
                            LOG.warn("Unsupported property method:" + componentClass + "." + method.getName() + "()");
                        } else {
                            addType(propName, method.getGenericReturnType());
                            
                            getters.put(propName, method);
                            addPropAnnotation(propName, annotation);
                        }
                    }
                }
            }

            // Builds one accessor per name that got a type. Method getters and setters override
            // the field-based ones, so a field plus a getter under the same name reads through the
            // getter but still writes through the field unless a setter exists.
            for (String propName:propertyTypes.keySet()) {
                PropertyGetter getter = null;
                PropertySetter setter = null;

                Field field = fields.get(propName);
                if (field != null) {
                    getter = new PropertyAccessor.FieldGetter(propName, field);
                    setter = new PropertyAccessor.FieldSetter(propName, field);
                }

                Method getterMethod = getters.get(propName);
                if (getterMethod != null) {
                    getter = new PropertyAccessor.MethodGetter(propName, getterMethod);
                }

                Method setterMethod = setters.get(propName);
                if (setterMethod != null) {
                    setter = new PropertyAccessor.MethodSetter(propName, setterMethod);
                }

                propertyAccessors.put(propName, new PropertyAccessor(getter, setter));
            }

        }
        
        private void addPropAnnotation(String propName, Property annotation) {
            // Keeps every annotation for a name, from field, getter and setter alike, so
            // isPersistent accepts the property when any one of them asks to persist.
            List<Property> annotations = propertyAnnotations.get(propName);
            if (annotations == null) {
                annotations = new LinkedList<>();
                propertyAnnotations.put(propName, annotations);
            }
            annotations.add(annotation);
        }
        
        private void addType(String propName, Type propType) {
            Type type = propertyTypes.get(propName);
            // When a name is seen again the narrower class wins: with String already stored, a
            // later Object passes isAssignableFrom and String stays; with Object stored, a later
            // String fails it, is logged and replaces Object.
            if (type != null) {
                try {
                    //TODO: use type! but it is not a class
                    Class t = (Class) type;
                    Class others = (Class) propType;
                    
                    if (others.isAssignableFrom(t)) { //we have already assigned a more generic type 
                        return;
                    }
                    LOG.warn("Incopatible property type:" + others.getName() + ", " + t.getName());
                } catch (Throwable e) {
                    //non-class types keep the type registered first
                    return;
                } 
            }

            propertyTypes.put(propName, propType);
        }
        
        /**
         * Null for an unknown name; hasProperty relies on this.
         */
        public Type getPropertyType(String propName) {
            return propertyTypes.get(propName);
        }
        
        public List<Property> getPropertyAnnotations(String propName) {
            return propertyAnnotations.get(propName);
        }
        
        /**
         * Returns the map's own key set, which iterates in HashMap order, not in declaration
         * order.
         */
        public Set<String> getProperties() {
            return propertyTypes.keySet();
        }
        
        @Override
        public String toString() {
            return "PropertyAccessor[" + componentClass.getSimpleName() +"]";
        }
        
        public Object getProperty(String propName, Component component) throws PropertyException {
            return propertyAccessors.get(propName).get(component);
        }
        
        /**
         * Any failure, including a missing setter or a value of the wrong type, is logged and
         * rethrown as NoSuchPropertyException.
         */
        public void setProperty(String propName, Object value, Component component) throws PropertyException {
            try {
                propertyAccessors.get(propName).set(component, value);
            } catch (Exception e) {
                LOG.log(Level.ERROR, "Could not set property.", e);
                throw new NoSuchPropertyException(component, propName, e);
            }
        }
        
        public PropertyAccessor getPropertyAccessor(String propName) {
            return propertyAccessors.get(propName);
        }
        
        /**
         * Drops a get, set or is prefix and lowercases the next letter with a fixed locale, so the
         * result does not depend on the default locale: getFiringEvents gives firingEvents and
         * isInitialized gives initialized, while other names are used unchanged.
         */
        private static String methodToPropName(String methodName) {
            if (methodName.startsWith("get")) {
                return methodName.substring(3, 4).toLowerCase(Locale.ENGLISH) + methodName.substring(4);
            } else if (methodName.startsWith("set")) {
                return methodName.substring(3, 4).toLowerCase(Locale.ENGLISH) + methodName.substring(4);
            } else if (methodName.startsWith("is")) {
                return methodName.substring(2, 3).toLowerCase(Locale.ENGLISH) + methodName.substring(3);
            } else {
                return methodName;
            }
        }
    }
    
    @Override
    @Property
    public boolean isPersistent() {
        return persistent;
    }

    @Property
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
    
    @Override
    @Property
    public String[] getPersistCategories() {
        return persistCategories;
    }

    @Property
    public void setPersistCategories(String[] persistCategories) {
        this.persistCategories = persistCategories;
    }
    
    @Override
    @Property
    public boolean isFiringEvents() {
        return firingEvents;
    }

    @Override
    @Property
    public void setFiringEvents(boolean firingEvents) {
        this.firingEvents = firingEvents;
    }
    
    @Override
    public void fireEvent(Event evt) {
        // With events switched off nothing reaches the listeners, including the postLoad event
        // fired by load.
        if (!firingEvents) {
            return;
        }
        // Iterates the live list, so a listener must not add or remove listeners on this component
        // during delivery, or the iterator may throw ConcurrentModificationException.
        for (EventListener l:eventListeners) {
            l.eventFired(this, evt);
        }
    }

    @Override
    public void fireSimpleEvent(String eventId, Object eventValue) {
        if (!firingEvents) {
            return;
        }
        // The flag is checked first so that no event object is built when events are off.
        fireEvent(new SimpleEvent(eventId, eventValue));
    }
    
    @Override
    public EventListener getEventListener(int index) {
        return eventListeners.get(index);
    }
    
    @Override
    public void addEventListener(EventListener l) {
        eventListeners.add(l);
    }

    @Override
    public void removeEventListener(EventListener l) {
        // Removes only the first occurrence equal to l.
        eventListeners.remove(l);
    }
    
    @Override
    public String[] getProperties() {
        // Copies the shared key set into a new array, so changes to the array do not touch the
        // class's property table; the order follows HashMap iteration.
        String[] propNames = new String[propertyAccessorManager.getProperties().size()];

        int i = 0;
        for (String propName:propertyAccessorManager.getProperties()) {
            propNames[i] = propName;
            i++;
        }
        
        return propNames;
    }
    
    @Override
    public void setParent(Component parent) {
        // Only records the link: it does not add this component to the parent's children, and
        // addChild does not call it, so callers keep both sides in step.
        this.parent = parent;
    }

    @Override
    @Property
    public void setName(String name) {
        // Renaming after addChild leaves the parent's name index under the old name, and it
        // changes toString and therefore equals.
        this.name = name;
    }
    
    @Override
    public void postInitComponents() {
        //do nothing
    }

    @Override
    public void postInit() {
        // Children are post-initialised depth first before this component is flagged, so a parent
        // is flagged only after its whole subtree has been visited.
        for (Component child:children) {
            child.postInit();
        }
        initialized = true;
    }
    
    @Property
    public boolean isInitialized() {
        return initialized;
    }
    
    @Property
    public void setInitialized(boolean flag) {
        this.initialized = flag;
    }

    /**
     * Writes fields into an object the caller has already started, as ComponentSerializer does. A
     * property is written when any of its annotations has persist set and passes
     * checkPersistCategories; null or empty categories select every such property.
     */
    @Override
    public void save(JsonGenerator gen, String[] categories) throws IOException {
        for (String propName:propertyAccessorManager.getProperties()) {
            if (isPersistent(propName, categories)) {
                serializeProperty(gen, propName);
            }
        }
        
        for (int i = 0; i < getChildCount(); i++) {
            Component child = getChild(i);
            if (child.isPersistent()) {
                // Each persistent child becomes a nested field named after it, serialised through
                // whatever serializer the generator's codec maps to Component.
                gen.writeObjectField(child.getName(), child);
            }
        }
    }
    
    /**
     * Looks up the declared type so the shared serializer can choose a mapping, and turns property
     * read failures into IOException.
     */
    public void serializeProperty(JsonGenerator gen, String propName) throws IOException {
        try {
            propSerializer.serializeProperty(propertyAccessorManager.getPropertyType(propName), propName, getProperty(propName), gen);
        } catch (PropertyException e) {
            throw new IOException("Could not serialize " + this, e);
        }
    }
    
    @Override
    public void load(JsonNode node) throws IOException {
        try {
            for (String propName:propertyAccessorManager.getProperties()) {
                // Passing null categories reads every property marked persist, whatever its
                // categories, so a file saved with a category filter still loads completely.
                if (isPersistent(propName, null)) {
                    Object value = propSerializer.deserializeProperty(propertyAccessorManager.getPropertyType(propName), propName, node);
                    // A null result is not applied, so the property keeps its current value.
                    if (value != null) {
                        setProperty(propName, value);
                    }
                }
            }


            for (int i = 0; i < getChildCount(); i++) {
                Component child = getChild(i);
                if (child.isPersistent()) {
                    // Children are matched by name: a child absent from the node keeps its state,
                    // and JSON fields without a matching child are ignored.
                    if (node.has(child.getName())) {
                        child.load(node.get(child.getName()));
                    }
                }
            }
            
            // Fired after the whole subtree has loaded, so each child's postLoad comes before its
            // parent's.
            fireEvent(new SimpleEvent(EVENT_POST_LOAD, node));
        } catch (PropertyException e) {
            throw new IOException("Could not serialize " + this, e);
        }
    }
    
    /**
     * Decodes a single property from the node the same way load does, without setting it.
     */
    public Object readProperty(JsonNode node, String propName) throws IOException {
        return propSerializer.deserializeProperty(propertyAccessorManager.getPropertyType(propName), propName, node);
    }

    @Override
    public void done() {
        // Children are finished in insertion order; this class has nothing of its own to release.
        for (Component child:children) {
            child.done();
        }
    }

    @Override
    public BaseComponent getBaseComponent() {
        return this;
    }
    
    public BaseComponent(String name, Component parent) {
        this.name = name;
        this.parent = parent;
        
        // The cache is keyed by the runtime class, so each subclass gets its own table, built on
        // its first instance and reused by later ones.
        Class componentClass = getClass();
        propertyAccessorManager = propertyAccessorManagers.get(componentClass);
        if (propertyAccessorManager == null) {
            propertyAccessorManager = new PropertyAccessorManager(componentClass);
            
            propertyAccessorManagers.put(componentClass, propertyAccessorManager);
        }
    }
    
    @Override
    public void init() {
    }
    
    @Override
    public void addChild(Component child) {
        // Adding the same child twice lists it twice.
        children.add(child);
        if (child.getName() != null) {
            childrenNames.put(child.getName(), child);
        }
    }
    
    @Override
    public void removeChild(Component child) {
        // Removes every entry that is this exact instance, by identity rather than equals, since
        // equals compares paths.
        children.removeIf(c -> c == child);
        if (child.getName() != null) {
            childrenNames.remove(child.getName());
        }
    }
    
    @Override
    @Property
    public String getName() {
        return name;
    }
    
    @Override
    public Component getParent() {
        return parent;
    }
    
    @Override
    public int getChildCount() {
        return children.size();
    }
    
    @Override
    public Component getChild(int index) {
        return children.get(index);
    }
    
    @Override
    public Component getChild(String name) {
        return childrenNames.get(name);
    }
    
    /**
     * Returns the live list; changes made through it bypass the name index.
     */
    @Override
    public Collection<Component> getChildren() {
        return children;
    }
    
    @Override
    public boolean hasProperty(String propName) {
        // True exactly when the scan registered a type under this name.
        return propertyAccessorManager.getPropertyType(propName) != null;
    }
    
    @Override
    public Object getProperty(String propName) throws PropertyException {
        return propertyAccessorManager.getProperty(propName, this);
    }
    
    @Override
    public void setProperty(String propName, Object value) throws PropertyException, IllegalArgumentException {
        propertyAccessorManager.setProperty(propName, value, this);
    }
    
    @Override
    public Type getPropertyType(String propName) throws NoSuchPropertyException {
        return propertyAccessorManager.getPropertyType(propName);
    }
    
    @Override
    public PropertyAccessor getPropertyAccessor(String propName) {
        return propertyAccessorManager.getPropertyAccessor(propName);
    }
    
    private boolean isPersistent(String propName, String[] categories) {
        // Each type the scan adds is paired with its annotation, so every registered name has at
        // least one; callers pass only such names.
        for (Property annotation:propertyAccessorManager.getPropertyAnnotations(propName)) {
            if (annotation.persist() && checkPersistCategories(categories, annotation.persistCategories())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public Component getRootComponent() {
        return getRootComponent(this);
    }
    
    private Component getRootComponent(Component c) {
        if (c.getParent() != null) {
            return getRootComponent(c.getParent());
        } else {
            return c;
        }
    }
    
    @Override
    public String toString() {
        // Builds the dotted path of names from the root, e.g. root app, child window and
        // grandchild panel give app.window.panel.
        StringBuilder buff = new StringBuilder();
        getPathName(this, buff);
        return buff.toString();
    }
    
    @Property
    public String getPath() {
        return toString();
    }
    
    private void getPathName(Component c, StringBuilder buff) {
        if (c.getParent() != null) {
            getPathName(c.getParent(), buff);
            buff.append(".");
        }
        buff.append(c.getName());
    }
    
    @Override
    public boolean equals(Object o) {

        // Two components are equal when their paths match, so distinct instances at the same path
        // compare equal.
        if (!(o instanceof Component)) {
            return false;
        } else {
            Component c = (Component) o;
            return toString().equals(c.toString());
        }
    }
    
    public static PropertySerializer getSerializer() {
        return propSerializer;
    }

    public static void addSerializerMapping(Type valueType, PropertySerializer.FromJson fromJson, PropertySerializer.ToJson toJson) {
        // Registers the mapping in the static serializer shared by every component, so it applies
        // to all classes from then on.
        propSerializer.addMapping(valueType, fromJson, toJson);
    }
    
    private static boolean isEmpty(String[] array) {
        if (array == null) {
            return true;
        }
        
        return array.length == 0;
    }
    
    public static boolean checkPersistCategories(String[] requestedCategories, String[] supportedCategories) {
        // Null or empty requested categories match every property.
        if (isEmpty(requestedCategories)) {
            return true; //all match
        }
        
        // Examples: requested DEFAULT with no supported categories matches; requested DEFAULT with
        // supported UI falls through to the loop and fails; requested UI with no supported
        // categories fails; requested UI and X with supported X matches.
        if (StringUtils.contains(requestedCategories, PROP_CAT_DEFAULT)) {
            if (isEmpty(supportedCategories)) {
                return true;//all support DEFAULT by default
            }
        }
        
        if (isEmpty(supportedCategories)) {
            return false; //at this this point requestedCategories are not null
        }
        
        for (String requested : requestedCategories) {
            for (String supported : supportedCategories) {
                if (requested.equals(supported)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Runs the task synchronously on the calling thread.
     */
    @Override
    public void invoke(Runnable runnable) {
        //Simply execute the runnable by default
        runnable.run();
    }
}
