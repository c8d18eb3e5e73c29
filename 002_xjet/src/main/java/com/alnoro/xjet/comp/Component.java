package com.alnoro.xjet.comp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * A node in a component tree.
 * 
 * Components are organized in trees (by means of parents and children), with a single parent
 * and many children per component.
 * 
 * Each component has a set of named properties and publishes named events with
 * Objects as values to its event listeners.
 * 
 * Persistent properties and children can be saved to and loaded from JSON.
 */
public interface Component {
    /**
     * Name under which isPersistent and setPersistent are registered, since "is" is dropped and
     * the next letter lowercased.
     */
    public static final String PROP_PERSISTENT = "persistent";
    /**
     * Likewise for getPersistCategories and setPersistCategories.
     */
    public static final String PROP_PERSIST_CATEGORIES = "persistCategories";
    
    /**
     * A request that includes this category matches properties that declare no categories.
     */
    public static final String PROP_CAT_DEFAULT = "DEFAULT";
    
    Component getParent();
    
    void setParent(Component parent);
    
    void addChild(Component child);
    void removeChild(Component child);
    
    int getChildCount();
    Component getChild(int i);
    Component getChild(String name);
    Collection<Component> getChildren();
    
    @Property
    boolean isPersistent();
    
    @Property
    String[] getPersistCategories();
    
    @Property
    String getName();
    
    @Property
    void setName(String name);
    
    @Property
    boolean isFiringEvents();
    
    @Property
    void setFiringEvents(boolean firingEvents);
    
    boolean hasProperty(String name);
    
    Object getProperty(String name) throws PropertyException;
    
    void setProperty(String name, Object value) throws PropertyException;

    Type getPropertyType(String propName) throws NoSuchPropertyException;
    
    String[] getProperties();

    /**
     * Returns property accessor for fast property access. null in case there is no such property.
     */
    PropertyAccessor getPropertyAccessor(String propName);

    void fireEvent(Event evt);
    
    /* convinience method */
    void fireSimpleEvent(String type, Object value);
    
    public EventListener getEventListener(int index);
    
    void addEventListener(EventListener l);
    
    void removeEventListener(EventListener l);

    void init() throws ComponentInitializationException;

    void postInitComponents();
    
    void postInit();
    
    void done();
    
    /**
     * Writes fields into a JSON object that the caller has already started and will close.
     */
    void save(JsonGenerator gen, String[] categories) throws IOException;
    void load(JsonNode node) throws IOException;
    
    Component getRootComponent();
    
    BaseComponent getBaseComponent();
    
    void invoke(Runnable runnable);
}
