package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.JXPLMDataRef;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * A property backed by a dataref of the XPLM.
 *
 * @param <T> the value type of this property
 */
public abstract class DatarefProperty<T> implements XJetProperty<T> {
    /**
     * Accessors dereference ref without a null check; only equals, hashCode and the subclass
     * toString methods handle a null ref.
     */
    protected JXPLMDataRef ref;

    /**
     * Creates a dataref property linked to the given dataref.
     *
     * @param ref the backing dataref
     */
    DatarefProperty(JXPLMDataRef ref) {
        this.ref = ref;
    }

    /**
     * @return the dataref that is linked to this property.
     */
    public JXPLMDataRef getDataref() {
        return ref;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        // Equality depends only on the backing dataref, so an int and a float property over the
        // same dataref compare equal.
        if(!(obj instanceof  DatarefProperty)) {
            return false;
        }

        DatarefProperty p = (DatarefProperty)obj;
        if(ref == null) {
            return p.ref == null;
        } else {
            return ref.equals(p.ref);
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only ref, to stay consistent with equals; a null ref gives 79 * 5 + 0 =
        // 395.
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.ref);
        return hash;
    }

    /**
     * Each value is a bit flag tested against ref.getTypes() in the accessors below. FLOAT_ARRAY
     * is 0x8 and INT_ARRAY is 0x10, so ordinal order does not follow flag order.
     */
    public static enum PropertyType {
        INT ("int", 0x1),
        FLOAT ("float", 0x2),
        DOUBLE ("double", 0x4),
        INT_ARRAY ("intArray", 0x10),
        FLOAT_ARRAY ("floatArray", 0x8),
        STRING ("string", 0x20),
        FLOAT_ARRAY_ELEMENT ("floatArrayElement", 0x40),
        INT_ARRAY_ELEMENT ("intArrayElement", 0x80);

        private String text;
        private int value;

        private PropertyType(String text, int value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.text;
        }

        public int toInt() {
            return this.value;
        }

        /**
         * Compares the flag value, so any constant with flag 0x40 or 0x80 counts as an element
         * type.
         */
        public boolean isArrayElement() {
            return this.value == 0x40 || this.value == 0x80;
        }

        public boolean isArray() {
            return this.value == 0x10 || this.value == 0x8;
        }

        /**
         * Matching is exact and case-sensitive against the text of each constant; null or unknown
         * text throws a RuntimeException.
         */
        public static PropertyType fromString(String text) {
            if (INT.toString().equals(text)) {
                return INT;
            } else if (FLOAT.toString().equals(text)) {
                return FLOAT;
            } else if (DOUBLE.toString().equals(text)) {
                return DOUBLE;
            } else if (INT_ARRAY.toString().equals(text)) {
                return INT_ARRAY;
            } else if (FLOAT_ARRAY.toString().equals(text)) {
                return FLOAT_ARRAY;
            } else if (STRING.toString().equals(text)) {
                return STRING;
            } else if (FLOAT_ARRAY_ELEMENT.toString().equals(text)) {
                return FLOAT_ARRAY_ELEMENT;
            } else if (INT_ARRAY_ELEMENT.toString().equals(text)) {
                return INT_ARRAY_ELEMENT;
            }

            throw new RuntimeException("Wrong property type: " + text);
        }

        /**
         * Maps a Java type to a property and throws a RuntimeException
         * if this is not possible.
         *
         * @param type the Java type to map
         * @return the matching property type
         */
        public static PropertyType fromJava(Type type) {
            // Only float, int, String and float[] map, boxed or primitive. Double, int[] and the
            // element types throw, and a null type throws NullPointerException.
            if (type.equals(Float.class) || type.equals(float.class)) {
                return FLOAT;
            } else if (type.equals(Integer.class) || type.equals(int.class)) {
                return INT;
            } else if (type.equals(String.class)) {
                return STRING;
            } else if (type.equals(float[].class)) {
                return FLOAT_ARRAY;
            } else {
                throw new RuntimeException("Wrong property type: " + type.toString());
            }
        }
    }

    /**
     * One-element scratch buffers shared by every property. Single-value reads fill index 0 and
     * return it before any other read can reuse the buffer.
     */
    private static int[]    intBuf = new int[1];
    private static float[]  floatBuf = new float[1];

    /**
     * @return the int value of this dataref. If the dataref cannot
     * be represented as an int, an UnsupportedOperationException
     * is thrown.
     */
    public int getInt() {
        // Branch order sets the preference when several type flags are present: int, float,
        // double, int array, float array, string. Array types yield element 0. Float and double
        // values truncate toward zero: 2.9 gives 2, -2.9 gives -2.
        int types = ref.getTypes();
        if(((1 & types)) != 0) {
            return ref.getIntValue();
        } else if(((2 & types)) != 0) {
            return (int)ref.getFloatValue();
        } else if(((4 & types)) != 0) {
            return (int)ref.getDoubleValue();
        } else if(((0x10 & types)) != 0) {
            ref.getIntArrayValue(0, intBuf);
            return intBuf[0];
        } else if(((0x8 & types)) != 0) {
            ref.getFloatArrayValue(0, floatBuf);
            return (int)floatBuf[0];
        } else if(((0x20 & types)) != 0) {
            // The buffer covers the whole data, and the text is decoded with the platform charset,
            // its zero padding trimmed. Text that is not a whole number throws
            // NumberFormatException.
            byte[] data = new byte[ref.getDataSize()];
            ref.getDataValue(0, data);

            return Integer.valueOf(new String(data).trim());
        } else {
            throw new UnsupportedOperationException("Property does not support int values.");
        }
    }

    /**
     * Sets the int value of this dataref. If the dataref is not writable
     * or its type cannot take an int value, an UnsupportedOperationException
     * is thrown.
     * @param value the new value
     */
    public void setInt(int value) {
        // Writability is checked before the type, so a read-only dataref throws here whatever its
        // type.
        if(!ref.canWrite()) {
            throw new UnsupportedOperationException("Property " + ref.getName() + " not writable.");
        }

        int types = ref.getTypes();
        if(((1 & types)) != 0) {
            ref.setIntValue(value);
        } else if(((2 & types)) != 0) {
            ref.setFloatValue(value);
        } else if(((4 & types)) != 0) {
            ref.setDoubleValue(value);
        } else if(((0x10 & types)) != 0) {
            // Array-typed datarefs receive the value in element 0 only.
            ref.setIntArrayValue(new int[] {value}, 0, 1);
        } else if(((0x8 & types)) != 0) {
            ref.setFloatArrayValue(new float[] {value}, 0, 1);
        } else if(((0x20 & types)) != 0) {
            // The value is written as its decimal text, e.g. 42 becomes the two bytes "42", with
            // no terminator added.
            byte[] data = String.valueOf(value).getBytes();
            ref.setDataValue(data, 0, data.length);
        } else {
            throw new UnsupportedOperationException("Property does not support int values.");
        }
    }

    /**
     * @return the float value of the dataref, converted from its
     * native type if needed.
     */
    public float getFloat() {
        // Prefers the native float value, then int, double, float array, float array element, int
        // array and string. Ints above 2^24 lose precision as float.
        int types = ref.getTypes();
        if(((2 & types)) != 0) {
            return ref.getFloatValue();
        } else if(((1 & types)) != 0) {
            return ref.getIntValue();
        } else if(((4 & types)) != 0) {
            return (float)ref.getDoubleValue();
        } else if(((0x8 & types)) != 0) {
            ref.getFloatArrayValue(0, floatBuf);
            return floatBuf[0];
        } else if(((0x40 & types)) != 0) {
            ref.getFloatArrayValue(0, floatBuf);
            return floatBuf[0];
        } else if(((0x10 & types)) != 0) {
            ref.getIntArrayValue(0, intBuf);
            return intBuf[0];
        } else if(((0x20 & types)) != 0) {
            byte[] data = new byte[ref.getDataSize()];
            ref.getDataValue(0, data);

            return Float.valueOf(new String(data));
        } else {
            throw new UnsupportedOperationException("Property does not support float values.");
        }
    }

    /**
     * Int targets truncate toward zero, e.g. 3.7 is stored as 3 and -3.7 as -3.
     */
    public void setFloat(float value) {
        if(!ref.canWrite()) {
            throw new UnsupportedOperationException("Property " + ref.getName() + " not writable.");
        }

        int types = ref.getTypes();
        if(((2 & types)) != 0) {
            ref.setFloatValue(value);
        } else if(((1 & types)) != 0) {
            ref.setIntValue((int)value);
        } else if(((4 & types)) != 0) {
            ref.setDoubleValue(value);
        } else if(((0x8 & types)) != 0) {
            ref.setFloatArrayValue(new float[] {value}, 0, 1);
        } else if(((0x10 & types)) != 0) {
            ref.setIntArrayValue(new int[] {(int)value}, 0, 1);
        } else if(((0x20 & types)) != 0) {
            byte[] data = String.valueOf(value).getBytes();
            ref.setDataValue(data, 0, data.length);
        } else {
            throw new UnsupportedOperationException("Property does not support int values.");
        }
    }

    /**
     * @return the double value for this property, converted from its
     * native type if needed.
     */
    public double getDouble() {
        // Int array elements pass through a float cast, so 16777217 comes back as 16777216.0.
        int types = ref.getTypes();
        if(((4 & types)) != 0) {
            return ref.getDoubleValue();
        } else if(((2 & types)) != 0) {
            return ref.getFloatValue();
        } else if(((1 & types)) != 0) {
            return ref.getIntValue();
        } else if(((0x8 & types)) != 0) {
            ref.getFloatArrayValue(0, floatBuf);
            return floatBuf[0];
        } else if(((0x10 & types)) != 0) {
            ref.getIntArrayValue(0, intBuf);
            return (float)intBuf[0];
        } else if(((0x20 & types)) != 0) {
            byte[] data = new byte[ref.getDataSize()];
            ref.getDataValue(0, data);

            return Double.valueOf(new String(data));
        } else {
            throw new UnsupportedOperationException("Property does not support double values.");
        }
    }

    /**
     * Sets the double value for this property, or throws an UnsupportedOp. e.
     * if the property cannot be represented as double value.
     *
     * @param value the new value
     */
    public void setDouble(double value) {
        // Float and int targets narrow the value; int targets truncate toward zero.
        if(!ref.canWrite()) {
            throw new UnsupportedOperationException("Property " + ref.getName() + " not writable.");
        }

        int types = ref.getTypes();
        if(((4 & types)) != 0) {
            ref.setDoubleValue(value);
        } else if(((2 & types)) != 0) {
            ref.setFloatValue((float)value);
        } else if(((1 & types)) != 0) {
            ref.setIntValue((int)value);
        } else if(((0x8 & types)) != 0) {
            ref.setFloatArrayValue(new float[] {(float)value}, 0, 1);
        } else if(((0x10 & types)) != 0) {
            ref.setIntArrayValue(new int[] {(int)value}, 0, 1);
        } else if(((0x20 & types)) != 0) {
            byte[] data = String.valueOf(value).getBytes();
            ref.setDataValue(data, 0, data.length);
        }  else {
            throw new UnsupportedOperationException("Property does not support double values.");
        }
    }

    /**
     * @return the string representation of this property. If this
     * property is not backed by a string based datatype then the
     * best representation will be computed.
     */
    public String getString() {
        // Unlike the numeric getters, the string type wins first, then double, float and int.
        // Arrays give element 0 as text.
        int types = ref.getTypes();
        if(((0x20 & types)) != 0) {
            byte[] data = new byte[ref.getDataSize()];
            ref.getDataValue(0, data);

            return new String(data);
        } else if(((4 & types)) != 0) {
            return String.valueOf(ref.getDoubleValue());
        } else if(((2 & types)) != 0) {
            return String.valueOf(ref.getFloatValue());
        } else if(((1 & types)) != 0) {
            return String.valueOf(ref.getIntValue());
        } else if(((0x8 & types)) != 0) {
            ref.getFloatArrayValue(0, floatBuf);
            return String.valueOf(floatBuf[0]);
        } else if(((0x10 & types)) != 0) {
            ref.getIntArrayValue(0, intBuf);
            return String.valueOf(intBuf[0]);
        } else {
            throw new UnsupportedOperationException("Property does not support string values.");
        }
    }

    /**
     * Numeric targets parse the text and throw on non-numeric input. For string targets a null
     * value is written as the four bytes "null".
     */
    public void setString(String value) {
        if(!ref.canWrite()) {
            throw new UnsupportedOperationException("Property " + ref.getName() + " not writable.");
        }

        int types = ref.getTypes();
        if(((0x20 & types)) != 0) {
            byte[] data = String.valueOf(value).getBytes();
            ref.setDataValue(data, 0, data.length);
        } else if(((4 & types)) != 0) {
            ref.setDoubleValue(Double.valueOf(value));
        } else if(((2 & types)) != 0) {
            ref.setFloatValue(Float.valueOf(value));
        } else if(((1 & types)) != 0) {
            ref.setIntValue(Integer.valueOf(value));
        } else if(((0x8 & types)) != 0) {
            ref.setFloatArrayValue(new float[] {Float.valueOf(value)}, 0, 1);
        } else if(((0x10 & types)) != 0) {
            ref.setIntArrayValue(new int[] {Integer.valueOf(value)}, 0, 1);
        } else {
            throw new UnsupportedOperationException("Property does not support double values.");
        }
    }

    /**
     * @return the underlying array values if this property is represented by an int array.
     */
    public int[] getIntArray() {
        // Returns a new array sized to the whole int array, so the caller owns it.
        if(((0x10 & ref.getTypes())) != 0) {
            int[] res = new int[ref.getIntArraySize()];
            this.ref.getIntArrayValue(0, res);

            return res;
        } else {
            throw new UnsupportedOperationException("Property does not support int array values.");
        }
    }

    /**
     * Retrieves a specific element from the ArrayProperty
     * This only works for int arrays.
     *
     * @param idx the element index
     * @return the array element, or throws an exception if the property is no
     * int array.
     */
    public int getIntArrayElement(int idx) {
        // idx is passed as the read offset, so exactly one element lands in intBuf[0].
        if(((0x10 & ref.getTypes())) != 0) {
            this.ref.getIntArrayValue(idx, intBuf);
            return intBuf[0];
        } else {
            throw new UnsupportedOperationException("Property does not support int array values.");
        }
    }

    /**
     * Sets the complete array of an integer array property. If this is not an int array
     * property, then an exception is thrown.
     *
     * @param v the new values
     */
    public void setIntArray(int[] v) {
        // Array setters check only the type flag, not canWrite. All v.length values are written
        // from index 0.
        if(((0x10 & this.ref.getTypes())) != 0) {
            this.ref.setIntArrayValue(v, 0, v.length);
        } else {
            throw new UnsupportedOperationException("Property does not support int array values.");
        }
    }

    /**
     * Sets a single element in an integer array. Fails if this property is not
     * an integer array property.
     *
     * @param value the new value
     * @param idx the element index
     */
    public void setIntArrayElement(int value, int idx) {
        if(((0x10 & this.ref.getTypes())) != 0) {
            this.ref.setIntArrayValue(new int[] {value}, idx, 1);
        } else {
            throw new UnsupportedOperationException("Property does not support int array values.");
        }
    }

    /**
     * Sets the complete array of an float array property. If this is not an float array
     * property, then an exception is thrown.
     *
     * @param v the new values
     */
    public void setFloatArray(float[] v) {
        if(((0x8 & ref.getTypes())) != 0) {
            ref.setFloatArrayValue(v, 0, v.length);
        } else {
            throw new UnsupportedOperationException("Property does not support float array values.");
        }
    }

    /**
     * Sets a single element in an float array. Fails if this property is not
     * an float array property.
     *
     * @param value the new value
     * @param idx the element index
     */
    public void setFloatArrayElement(float value, int idx) {
        if(((0x8 & ref.getTypes())) != 0) {
            ref.setFloatArrayValue(new float[] {value}, idx, 1);
        } else {
            throw new UnsupportedOperationException("Property does not support float array values.");
        }
    }

    /**
     * @return the array values if this property is represented by a float array.
     */
    public float[] getFloatArray() {
        if(((0x8 & ref.getTypes())) != 0) {
            float res[] = new float[ref.getFloatArraySize()];
            ref.getFloatArrayValue(0, res);

            return res;
        } else {
            throw new UnsupportedOperationException("Property does not support float array values.");
        }
    }

    /**
     * Retrieves a specific element from the ArrayProperty
     * This only works for float arrays.
     *
     * @param idx the element index
     * @return the array element, or throws an exception if the property is no
     * float array.
     */
    public float getFloatArrayElement(int idx) {
        if(((0x8 & ref.getTypes())) != 0) {
            ref.getFloatArrayValue(idx, floatBuf);
            return floatBuf[0];
        } else {
            throw new UnsupportedOperationException("Property does not support int array values.");
        }
    }

    public String getName() {
        return ref.getName();
    }

    /**
     * Does nothing in this class.
     */
    public void resetValue() {
    }
}
