// Stand-in for the simulator bridge's JXPLMDataRef: typed datarefs kept in memory. The simulator's own
// set is read from <X-Plane>/Resources/plugins/DataRefs.txt; plugins add theirs with register and
// registerDirectDataref. canWrite reports the writable flag; the setters do not enforce it.
package com.alnoro.jxplm.data;

import com.alnoro.jxplm.sim.Host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JXPLMDataRef {
    private static final Map<String, JXPLMDataRef> REFS = new LinkedHashMap<>();

    static {
        File file = new File(Host.xplaneHome(), "Resources/plugins/DataRefs.txt");
        if (file.isFile()) {
            try (BufferedReader r = Files.newBufferedReader(file.toPath())) {
                r.readLine(); // header line
                for (String line; (line = r.readLine()) != null; ) {
                    String[] v = line.trim().split("\\s+");
                    if (v.length >= 3) {
                        // Each listed dataref starts at zero here and changes only when something
                        // writes it, whereas X-Plane's own datarefs follow the running simulation.
                        define(v[0], v[1], v[2].equals("y"));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        // The datarefs the frame loop keeps current exist even without a listing.
        define("sim/time/total_running_time_sec", "float", false);
        define("sim/graphics/view/modelview_matrix", "float[16]", false);
        define("sim/graphics/view/projection_matrix", "float[16]", false);
        define("sim/graphics/view/projection_matrix_3d", "float[16]", false);
        define("sim/graphics/view/world_matrix", "float[16]", false);
        define("sim/graphics/view/viewport", "int[4]", false);
        define("sim/graphics/view/window_width", "int", false);
        define("sim/graphics/view/window_height", "int", false);
        for (String n : new String[]{"view_x", "view_y", "view_z", "view_heading", "view_pitch", "view_roll"}) {
            define("sim/graphics/view/" + n, "float", false);
        }
    }

    private static void define(String name, String type, boolean writable) {
        if (REFS.containsKey(name)) {
            return;
        }
        int br = type.indexOf('[');
        int n = br < 0 ? 0 : Integer.parseInt(type.substring(br + 1, type.indexOf(']')));
        Object value;
        int types;
        switch (br < 0 ? type : type.substring(0, br)) {
            case "int": value = br < 0 ? (Object) 0 : new int[n]; types = br < 0 ? 1 : 0x10; break;
            case "float": value = br < 0 ? (Object) 0f : new float[n]; types = br < 0 ? 2 : 8; break;
            case "double": value = 0.0; types = 4; break;
            case "byte": value = new byte[n]; types = 0x20; break;
            default: return;
        }
        REFS.put(name, new JXPLMDataRef(name, types, writable, null, null, value));
    }

    private final String name;
    private final int types;
    private final boolean writable;
    private final DataReadAccessor reader;
    private final DataWriteAccessor writer;
    /** Integer, Float, Double, int[], float[] or byte[] when no accessors back this dataref. */
    private Object value;
    /** True for a plugin's dataref; the simulator's own stay when unregistered. */
    private boolean registered;

    private JXPLMDataRef(String name, int types, boolean writable, DataReadAccessor reader, DataWriteAccessor writer, Object value) {
        this.name = name;
        this.types = types;
        this.writable = writable;
        this.reader = reader;
        this.writer = writer;
        this.value = value;
    }

    public static synchronized JXPLMDataRef find(String name) throws DataRefNotFoundException {
        JXPLMDataRef ref = REFS.get(name);
        if (ref == null) {
            throw new DataRefNotFoundException("Dataref not found: " + name);
        }
        return ref;
    }

    /** Like find, but gives null for an unknown name. */
    public static synchronized JXPLMDataRef findInternal(String name) {
        return REFS.get(name);
    }

    public static synchronized List<JXPLMDataRef> listRefs() {
        return new ArrayList<>(REFS.values());
    }

    public static synchronized JXPLMDataRef register(String name, int typeFlags, boolean writable, DataReadAccessor r, DataWriteAccessor w) throws DataRefCreateException {
        return add(new JXPLMDataRef(name, typeFlags, writable, r, writable ? w : null, null));
    }

    /** A String is stored as bytes; a List of numbers as the int or float array the type flags name. */
    public static synchronized JXPLMDataRef registerDirectDataref(String name, int typeFlags, Object data) throws DataRefCreateException {
        if (data instanceof String) {
            data = ((String) data).getBytes();
        } else if (data instanceof List && (typeFlags & 0x10) != 0) {
            data = ((List<?>) data).stream().mapToInt(v -> ((Number) v).intValue()).toArray();
        } else if (data instanceof List && (typeFlags & 8) != 0) {
            List<?> list = (List<?>) data;
            float[] values = new float[list.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = ((Number) list.get(i)).floatValue();
            }
            data = values;
        }
        if (!(data instanceof Number || data instanceof int[] || data instanceof float[] || data instanceof byte[])) {
            throw new DataRefCreateException("Unsupported data for " + name + ": " + data);
        }
        return add(new JXPLMDataRef(name, typeFlags, true, null, null, data));
    }

    private static JXPLMDataRef add(JXPLMDataRef ref) throws DataRefCreateException {
        if (REFS.containsKey(ref.name)) {
            throw new DataRefCreateException("Dataref exists: " + ref.name);
        }
        ref.registered = true;
        REFS.put(ref.name, ref);
        return ref;
    }

    public void unregister() {
        synchronized (JXPLMDataRef.class) {
            if (registered) {
                REFS.remove(name, this);
            }
        }
    }

    public String getName() {
        return name;
    }

    public int getTypes() {
        return types;
    }

    public boolean canWrite() {
        return writable;
    }

    public synchronized int getIntValue() {
        return reader != null ? reader.readInt() : value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public synchronized void setIntValue(int v) {
        if (writer != null) {
            writer.writeInt(v);
        } else if (value instanceof Number) {
            value = v;
        }
    }

    public synchronized float getFloatValue() {
        return reader != null ? reader.readFloat() : value instanceof Number ? ((Number) value).floatValue() : 0;
    }

    public synchronized void setFloatValue(float v) {
        if (writer != null) {
            writer.writeFloat(v);
        } else if (value instanceof Number) {
            value = v;
        }
    }

    public synchronized double getDoubleValue() {
        return reader != null ? reader.readDouble() : value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public synchronized void setDoubleValue(double v) {
        if (writer != null) {
            writer.writeDouble(v);
        } else if (value instanceof Number) {
            value = v;
        }
    }

    public synchronized int getIntArraySize() {
        return reader != null ? reader.getIntArraySize() : value instanceof int[] ? ((int[]) value).length : 0;
    }

    public synchronized int getFloatArraySize() {
        return reader != null ? reader.getFloatArraySize() : value instanceof float[] ? ((float[]) value).length : 0;
    }

    public synchronized int getDataSize() {
        return reader != null ? reader.getDataArraySize() : value instanceof byte[] ? ((byte[]) value).length : 0;
    }

    /** Copies from offset into dst and returns the count copied. */
    public synchronized int getIntArrayValue(int offset, int[] dst) {
        return reader != null ? reader.readIntArray(offset, dst) : copyOut(value instanceof int[] ? value : new int[0], offset, dst, dst.length);
    }

    public synchronized int getFloatArrayValue(int offset, float[] dst) {
        return reader != null ? reader.readFloatArray(offset, dst) : copyOut(value instanceof float[] ? value : new float[0], offset, dst, dst.length);
    }

    public synchronized int getDataValue(int offset, byte[] dst) {
        return reader != null ? reader.readData(offset, dst) : copyOut(value instanceof byte[] ? value : new byte[0], offset, dst, dst.length);
    }

    private static int copyOut(Object src, int offset, Object dst, int max) {
        int n = Math.max(0, Math.min(max, java.lang.reflect.Array.getLength(src) - offset));
        System.arraycopy(src, offset, dst, 0, n);
        return n;
    }

    /** Writes count values of src into this dataref starting at offset. */
    public synchronized void setIntArrayValue(int[] src, int offset, int count) {
        if (writer != null) {
            writer.writeIntArray(src, offset, count);
        } else if (value instanceof int[]) {
            copyIn(src, value, offset, count);
        }
    }

    public synchronized void setFloatArrayValue(float[] src, int offset, int count) {
        if (writer != null) {
            writer.writeFloatArray(src, offset, count);
        } else if (value instanceof float[]) {
            copyIn(src, value, offset, count);
        }
    }

    public synchronized void setDataValue(byte[] src, int offset, int count) {
        if (writer != null) {
            writer.writeData(src, offset, count);
        } else if (value instanceof byte[]) {
            copyIn(src, value, offset, count);
        }
    }

    private static void copyIn(Object src, Object dst, int offset, int count) {
        System.arraycopy(src, 0, dst, offset, Math.max(0, Math.min(count, java.lang.reflect.Array.getLength(dst) - offset)));
    }

    public int getIntArrayElement(int index) {
        int[] v = new int[1];
        getIntArrayValue(index, v);
        return v[0];
    }

    public float getFloatArrayElement(int index) {
        float[] v = new float[1];
        getFloatArrayValue(index, v);
        return v[0];
    }
}
