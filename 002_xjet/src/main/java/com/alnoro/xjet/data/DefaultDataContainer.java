/*
 * Keeps one Java value behind the XPLM read and write accessor interfaces. Each read casts the
 * stored object to the type it expects, so reading the wrong kind throws ClassCastException.
 * Scalar writes replace the stored object, while array and data writes copy into the existing
 * array in place and never resize it.
 */
package com.alnoro.xjet.data;

import com.alnoro.jxplm.data.DataReadAccessor;
import com.alnoro.jxplm.data.DataWriteAccessor;

/**
 * Default data backing for datarefs. Strings are stored as bytes.
 */
public class DefaultDataContainer implements DataReadAccessor, DataWriteAccessor {
    private Object value;

    /**
     * A String is kept as its platform-charset bytes so that readData and writeData can serve it.
     */
    public DefaultDataContainer(Object value) {
        if(value instanceof String) {
            this.value = ((String)value).getBytes();
        } else {
            this.value = value;
        }
    }

    @Override
    public int readInt() {
        return (Integer)value;
    }

    @Override
    public float readFloat() {
        return (Float)value;
    }

    @Override
    public double readDouble() {
        return (Double)value;
    }

    @Override
    public int readIntArray(int offset, int[] values) {
        int[] arr = (int[])value;
        // Size is capped by both the buffer and what remains after offset: array length 5, offset
        // 3 and buffer 4 give min(4, 2) = 2, which is the count returned.
        int size = Math.min(values.length, arr.length - offset);
        System.arraycopy(arr, offset, values, 0, size);

        return size;
    }

    @Override
    public int getIntArraySize() {
        return ((int[])value).length;
    }

    @Override
    public int readFloatArray(int offset, float[] values) {
        float[] arr = (float[])value;
        int size = Math.min(values.length, arr.length - offset);
        System.arraycopy(arr, offset, values, 0, size);

        return size;
    }

    @Override
    public int getFloatArraySize() {
        return ((float[])value).length;
    }

    @Override
    public int readData(int offset, byte[] values) {
        byte[] arr = (byte[])value;
        int size = Math.min(values.length, arr.length - offset);
        System.arraycopy(arr, offset, values, 0, size);

        return size;
    }

    @Override
    public int getDataArraySize() {
        return ((byte[])value).length;
    }

    @Override
    public void writeInt(int newValue) {
        // Replaces the stored object with a boxed Integer, so later reads of any other kind throw
        // ClassCastException.
        this.value = newValue;
    }

    @Override
    public void writeFloat(float newValue) {
        this.value = newValue;
    }

    @Override
    public void writeDouble(double newValue) {
        this.value = newValue;
    }

    @Override
    public void writeIntArray(int[] values, int offset, int length) {
        int[] arr = (int[])value;
        // Only indexes inside the current array are written: array length 4 with offset 2 and
        // length 5 sets just indexes 2 and 3.
        for(int i=offset;i < Math.min(offset + length, arr.length);++i) {
            arr[i] = values[i - offset];
        }
    }

    @Override
    public void writeFloatArray(float[] values, int offset, int length) {
        float[] arr = (float[])value;
        for(int i=offset;i < Math.min(offset + length, arr.length);++i) {
            arr[i] = values[i - offset];
        }
    }

    @Override
    public void writeData(byte[] values, int offset, int length) {
        byte[] arr = (byte[])value;
        for(int i=offset;i < Math.min(offset + length, arr.length);++i) {
            arr[i] = values[i - offset];
        }
    }
}
