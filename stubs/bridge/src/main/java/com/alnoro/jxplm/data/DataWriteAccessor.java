// Stand-in for the simulator bridge's DataWriteAccessor: writes a plugin dataref's value.
package com.alnoro.jxplm.data;

public interface DataWriteAccessor {
    void writeInt(int value);

    void writeFloat(float value);

    void writeDouble(double value);

    void writeIntArray(int[] values, int offset, int length);

    void writeFloatArray(float[] values, int offset, int length);

    void writeData(byte[] values, int offset, int length);
}
