/*
 * Keeps the plugin's dataref wrappers: it looks up simulator datarefs and registers its own,
 * backed either by a value container or by memory directly. Each dataref is wrapped in the
 * DatarefProperty subclass that matches its type. One instance is shared through getInstance; on
 * construction it looks for a dataref browser plugin and registers for flight loop callbacks only
 * if one is found. Custom properties sit in a map keyed by name and type so later lookups return
 * them. Every created or found wrapper is also added to a list that getRefs returns sorted and
 * clearProps empties.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.PluginNotFoundException;
import com.alnoro.jxplm.data.DataRefCreateException;
import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.processing.FlightLoopListener;
import com.alnoro.xjet.processing.FlightLoopSupport;
import com.alnoro.xjet.util.Tuple;
import com.alnoro.xjet.util.XJetLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class DatarefManager implements FlightLoopListener {

    /** Determines whether new own datarefs will be registered globally or not. */
    private boolean registerDatarefs = false;

    private static final Logger LOG = XJetLogger.getLogger();

    /** A list of all registered datarefs. */
    private List<DatarefProperty> datarefList = new LinkedList<>();

    /**
     * Custom datarefs created here, keyed by name and type, so findProperty returns them instead
     * of searching the simulator and update can announce their names.
     */
    private Map<Tuple<String, DatarefProperty.PropertyType>, DatarefProperty> customPropsMap = new HashMap<>();

    /** A map to store all known property groups. */
    private Map<String, PropertyGroup> groups = new HashMap<>();

    /** Set once the custom datarefs have been announced to the DataRef plugin. */
    private boolean initialized = false;

    /** The path to the propety file.*/
    private static final String PROPERTY_PATH = "settings.properties";

    /** Reference to the DataRef Plugin, if available otherwise -1. */
    int dataRefPlugin;

    /** Flag to indicate the DataRef plugin to announce a dataref's name. */
    public static final int MSG_ADD_DATAREF = 0x01000000;

    private File pluginDir;

    /**
     * Created on the first getInstance call; later calls return it and ignore their pluginDir
     * argument.
     */
    private static DatarefManager instance;

    public static DatarefManager getInstance(File pluginDir) {
        if(instance == null) {
            instance = new DatarefManager(pluginDir);
        }
        return instance;
    }

    private DatarefManager(File pluginDir) {

        this.pluginDir = pluginDir;

        try {
            // The DataRefEditor signature is tried first and DataRef Tool second; the flight loop
            // listener is registered only when one of them is found.
            dataRefPlugin = JXPLMPlugin.findPluginBySignature("xplanesdk.examples.DataRefEditor");
            LOG.debug("Dataref plugin found.");
            FlightLoopSupport.getInstance().registerListener(this, 1);

        } catch(PluginNotFoundException e) {
            try {
                dataRefPlugin = JXPLMPlugin.findPluginBySignature("com.leecbaker.datareftool");
                LOG.debug("Dataref Tool plugin found, properties will be published.");
                FlightLoopSupport.getInstance().registerListener(this, 1);
            } catch (PluginNotFoundException e1) {
                LOG.debug("Dataref plugin not found, properties will not be published.");
                dataRefPlugin = -1;
            }
        }

    }

    /**
     * Custom properties take precedence over simulator datarefs. Other names are not cached, so
     * each call wraps the found dataref anew and appends it to datarefList. The declared
     * DataRefNotFoundException can only come from the find call.
     */
    public DatarefProperty findProperty(String name, DatarefProperty.PropertyType type) throws DataRefNotFoundException {
        Tuple key = new Tuple(name, type);
        if(customPropsMap.containsKey(key)) {
            return customPropsMap.get(key);
        }
        DatarefProperty newDataRef = createDatarefProperty(JXPLMDataRef.find(name), type, null);
        datarefList.add(newDataRef);
        return newDataRef;
    }

    public DatarefProperty createProperty(String name, DatarefProperty.PropertyType type, Object value, boolean publish) throws DataRefCreateException {

        // One container serves as both the reader and the writer of the registered dataref and
        // holds its initial value.
        DefaultDataContainer data = new DefaultDataContainer(value);

        DatarefProperty newDataRef = createDatarefProperty(JXPLMDataRef.register(name, type.toInt(), true, data, data), type, value);

        // Creating the same name and type again replaces the map entry, but the earlier wrapper
        // stays in datarefList.
        customPropsMap.put(new Tuple(name, type), newDataRef);

        // Before update has run, names are not sent here; update instead announces all custom
        // names in one pass, provided registration is enabled.
        if(publish && dataRefPlugin != -1 && initialized) {
            LOG.debug("Registering dataRef in DataRefPlugin: "+name);
            JXPLMPlugin.sendMessage(dataRefPlugin, MSG_ADD_DATAREF, name);
        }
        datarefList.add(newDataRef);
        return newDataRef;
    }

    /** Creates a dataref which targets a memory area directly
     * @throws DataRefCreateException
     */
    public DatarefProperty createDirectProperty(String name, DatarefProperty.PropertyType type, Object value, boolean publish) throws DataRefCreateException {

        // Unlike createProperty, no container is made; the value object itself is handed to
        // registerDirectDataref.
        DatarefProperty newDataRef = createDatarefProperty(JXPLMDataRef.registerDirectDataref(name, type.toInt(), value), type, value);

        customPropsMap.put(new Tuple(name, type), newDataRef);

        if(publish && dataRefPlugin != -1 && initialized) {
            LOG.debug("Registering dataRef in DataRefPlugin: "+name);
            JXPLMPlugin.sendMessage(dataRefPlugin, MSG_ADD_DATAREF, name);
        }
        datarefList.add(newDataRef);
        return newDataRef;
    }

    /** Unregisters all datarefs if registration is enabled and empties the datarefList and the custom property map.*/
    public void clearProps() {

        // Unregistering covers every listed wrapper, including found simulator datarefs; otherwise
        // only the local collections are emptied, and groups is kept either way.
        if(registerDatarefs) {
            LOG.info("Unregistering all properties.");
            for(DatarefProperty dataRef : datarefList) {
                dataRef.ref.unregister();
            }
        }

        datarefList.clear();
        customPropsMap.clear();
    }

    public int getDataRefPlugin() {
        return dataRefPlugin;
    }

    /**
     * A second group with the same name replaces the first in the map.
     */
    public PropertyGroup createGroup(String name) {
        PropertyGroup newGroup = new PropertyGroup(name);
        groups.put(name, newGroup);
        return newGroup;
    }

    /**
     * Array element wrappers start at index 0 and need setIndex to point elsewhere; a type without
     * a case leaves null.
     */
    private DatarefProperty createDatarefProperty(JXPLMDataRef ref, DatarefProperty.PropertyType type, Object value) {

        DatarefProperty newRef = null;

        switch(type) {
            case INT:
                newRef = new IntDatarefProperty(ref);
                break;
            case FLOAT:
                newRef = new FloatDatarefProperty(ref);
                break;
            case DOUBLE:
                newRef = new DoubleDatarefProperty(ref);
                break;
            case INT_ARRAY:
                newRef = new IntArrayDatarefProperty(ref);
                break;
            case FLOAT_ARRAY:
                newRef = new FloatArrayDatarefProperty(ref);
                break;
            case STRING:
                newRef = new StringDatarefProperty(ref);
                break;
            case FLOAT_ARRAY_ELEMENT:
                newRef = new FloatArrayElementDatarefProperty(ref, 0);
                break;
            case INT_ARRAY_ELEMENT:
                newRef = new IntArrayElementDatarefProperty(ref, 0);
                break;
        }
        return newRef;
    }

    @Override
    public boolean update(float sinceLastCall, float elapsedTime, int counter) {

        // Announcing happens only when registration is enabled; otherwise initialized stays false,
        // so createProperty then never sends names on its own.
        if(!registerDatarefs) return false;

        // Every custom name is sent on every call that reaches this loop.
        for(Tuple<String, DatarefProperty.PropertyType> key: customPropsMap.keySet()) {

            LOG.debug("Registering ref:"+key.getFirst());
            JXPLMPlugin.sendMessage(dataRefPlugin, MSG_ADD_DATAREF, key.getFirst());
        }
        initialized = true;
        return false;
    }

    public List<DatarefProperty> getRefs() {

        // Sorting a copy leaves datarefList in insertion order.
        ArrayList<DatarefProperty> sortedList = new ArrayList<>(datarefList);
        Collections.<DatarefProperty>sort(sortedList, (p1, p2) -> p1.getName().compareTo(p2.getName()));

        return sortedList;
    }

    /** Loads the XPLane dataref list and creates properties for them.
     * 
     * @throws IOException if there is an error loading and parsing the file.
     */
    public void initXPlaneDatarefs() throws IOException {
        // The listing is read from Resources/plugins/DataRefs.txt under the simulator home; this
        // local pluginDir is separate from the field.
        File xPlaneHome = new File(GlobalPlugin.getXPlaneHome(), "Resources");
        File pluginDir = new File(xPlaneHome, "plugins");
        File dataRefFile = new File(pluginDir, "DataRefs.txt");

        FileInputStream in = new FileInputStream(dataRefFile);
        // Closing the reader also closes the stream opened above.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            r.readLine(); //dump first line in file.
            r.lines().forEach(line -> {
                // Lines with fewer than three whitespace-separated columns, or of a type
                // typeFromString does not know, are skipped. The columns are name, type and
                // writable flag.
                String[] vals = line.split("\\s+");
                if(vals.length < 3) return;
                String name = vals[0];
                String type = vals[1];
                boolean writable = vals[2].equals("y");
                DatarefProperty.PropertyType ptype;

                try {
                    ptype = typeFromString(type);
                    // Types that typeFromString does not map are skipped, and a failed lookup is
                    // logged before the next line is read.
                    if (ptype != null) findProperty(name, ptype);
                } catch (DataRefNotFoundException e) {
                    LOG.log(Level.WARN, "Listed dataref not found: "+name);
                }
            });
        }
    }

    private DatarefProperty.PropertyType typeFromString(String type) {
        DatarefProperty.PropertyType ptype;
        // Scalar types map to INT, FLOAT or DOUBLE; any other name without brackets yields null.
        if(type.indexOf('[') == -1) {
            switch(type) {
                case "int":
                    ptype = DatarefProperty.PropertyType.INT; break;
                case "float":
                    ptype = DatarefProperty.PropertyType.FLOAT; break;
                case "double":
                    ptype = DatarefProperty.PropertyType.DOUBLE; break;
                default: ptype = null;
            }
        } else {
            // Example: "float[8]" splits into "float" and "8]", the closing bracket is cut off and
            // capacity becomes 8, while "int[2][3]" gives 6. A non-numeric size throws
            // NumberFormatException, which nothing here catches.
            String[] numeric = type.split("\\[");
            String basetype = numeric[0];
            int capacity = 1;
            for(int i = 1; i<numeric.length; i++) {
                capacity *= Integer.valueOf(numeric[i].substring(0, numeric[i].length()-1));
            }
            switch(basetype) {
                case "int":
                    ptype = DatarefProperty.PropertyType.INT_ARRAY; break;
                case "float":
                    ptype = DatarefProperty.PropertyType.FLOAT_ARRAY; break;
                // Byte arrays are treated as strings.
                case "byte":
                    ptype = DatarefProperty.PropertyType.STRING; break;
                default: ptype = null;
            }
        }
        return ptype;
    }

    /**
     * Enables the bulk announcement in update and the unregistering in clearProps.
     */
    public void registerDatarefs(boolean registerDatarefs) {
        this.registerDatarefs = registerDatarefs;
    }
}
