// Stand-in for the simulator bridge's DataReadAccessor: reads a plugin dataref's value.
package com.alnoro.jxplm.data;

public interface DataReadAccessor {
    int readInt();

    float readFloat();

    double readDouble();

    int readIntArray(int offset, int[] values);

    int getIntArraySize();

    int readFloatArray(int offset, float[] values);

    int getFloatArraySize();

    int readData(int offset, byte[] values);

    int getDataArraySize();
}
