/*
 * Builds matrices and moves them between vecmath types and flat float storage. It provides an
 * identity matrix, 2D scale, translate and rotate as 3x3 homogeneous matrices, loading and storing
 * between Matrix4f and FloatBuffer or float[], and an orthographic projection. The boolean
 * overloads pick the transposing or plain variant, so callers can choose the layout with one flag.
 */
package com.alnoro.xjet.util;

import java.nio.FloatBuffer;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;

/**
 * The OpenGL matrix is column-major while vecmath matrices are row-major.
 * The transposing variants convert between the two layouts.
 *
 */
public class MatrixUtil {

    public static Matrix4f getIdentity4f() {
        Matrix4f mat4f = new Matrix4f();
        mat4f.setIdentity();
        return mat4f;
    }
    
    /**
     * These 3x3 matrices act on column vectors (x, y, 1).
     */
    public static Matrix3f getScale(float scaleX, float scaleY) {
        return new Matrix3f(
                scaleX, 0f, 0f,
                0f, scaleY, 0f,
                0f, 0f, 1f);
    }
    
    /**
     * Translation sits in the third column: getTranslate(3, 4) maps (1, 1, 1) to (4, 5, 1).
     */
    public static Matrix3f getTranslate(float translateX, float translateY) {
        return new Matrix3f(
                1f, 0f, translateX,
                0f, 1f, translateY,
                0f, 0f, 1f);
    }

    /**
     * A positive angle rotates counterclockwise: at 90 degrees (1, 0) maps to about (0, 1), since
     * the float cosine is not exactly zero.
     */
    public static Matrix3f getRotate(float rotateDeg) {
        double rot = Math.toRadians(rotateDeg);
        float cosR = (float) Math.cos(rot);
        float sinR = (float) Math.sin(rot);
        return new Matrix3f(
                cosR, -sinR, 0f,
                sinR, cosR, 0f,
                0f, 0f, 1f);
    }
    
    public static void load(Matrix4f mat, FloatBuffer buffer, boolean transpose) {
        if (transpose) {
            loadTranspose(mat, buffer);
        } else {
            load(mat, buffer);
        }
    }
    
    public static void load(Matrix4f mat, float[] buffer, boolean transpose) {
        if (transpose) {
            loadTranspose(mat, buffer);
        } else {
            load(mat, buffer);
        }
    }
    
    public static void store(Matrix4f mat, FloatBuffer buffer, boolean transpose) {
        if (transpose) {
            storeTranspose(mat, buffer);
        } else {
            store(mat, buffer);
        }
    }

    /**
     * Reads 16 floats row by row from the buffer's current position and advances it; fewer than 16
     * remaining throws BufferUnderflowException, and a buffer that is reused must be rewound
     * first.
     */
    public static void load(Matrix4f mat, FloatBuffer buffer) {
        mat.m00 = buffer.get();
        mat.m01 = buffer.get();
        mat.m02 = buffer.get();
        mat.m03 = buffer.get();
        mat.m10 = buffer.get();
        mat.m11 = buffer.get();
        mat.m12 = buffer.get();
        mat.m13 = buffer.get();
        mat.m20 = buffer.get();
        mat.m21 = buffer.get();
        mat.m22 = buffer.get();
        mat.m23 = buffer.get();
        mat.m30 = buffer.get();
        mat.m31 = buffer.get();
        mat.m32 = buffer.get();
        mat.m33 = buffer.get();
    }
    
    public static void load(Matrix4f mat, float[] buffer) {
        // vecmath reads the 16-element array in row-major order, the same order as the FloatBuffer
        // load.
        mat.set(buffer);
    }
    
    /**
     * Reads column by column: element i goes to row i%4, column i/4, so the fifth value lands in
     * m01.
     */
    public static void loadTranspose(Matrix4f mat, FloatBuffer buffer) {
        mat.m00 = buffer.get();
        mat.m10 = buffer.get();
        mat.m20 = buffer.get();
        mat.m30 = buffer.get();
        mat.m01 = buffer.get();
        mat.m11 = buffer.get();
        mat.m21 = buffer.get();
        mat.m31 = buffer.get();
        mat.m02 = buffer.get();
        mat.m12 = buffer.get();
        mat.m22 = buffer.get();
        mat.m32 = buffer.get();
        mat.m03 = buffer.get();
        mat.m13 = buffer.get();
        mat.m23 = buffer.get();
        mat.m33 = buffer.get();
    }
    
    /**
     * The array must hold at least 16 values.
     */
    public static void loadTranspose(Matrix4f mat, float[] buffer) {
        mat.m00 = buffer[0];
        mat.m10 = buffer[1];
        mat.m20 = buffer[2];
        mat.m30 = buffer[3];
        mat.m01 = buffer[4];
        mat.m11 = buffer[5];
        mat.m21 = buffer[6];
        mat.m31 = buffer[7];
        mat.m02 = buffer[8];
        mat.m12 = buffer[9];
        mat.m22 = buffer[10];
        mat.m32 = buffer[11];
        mat.m03 = buffer[12];
        mat.m13 = buffer[13];
        mat.m23 = buffer[14];
        mat.m33 = buffer[15];
    }
    
    public static void store(Matrix4f mat, FloatBuffer buffer) {
        // clear resets position to 0 and limit to capacity, so the write always starts at index 0
        // whatever the buffer's prior state; capacity must be at least 16.
        buffer.clear();
        buffer.put(mat.m00);
        buffer.put(mat.m01);
        buffer.put(mat.m02);
        buffer.put(mat.m03);
        buffer.put(mat.m10);
        buffer.put(mat.m11);
        buffer.put(mat.m12);
        buffer.put(mat.m13);
        buffer.put(mat.m20);
        buffer.put(mat.m21);
        buffer.put(mat.m22);
        buffer.put(mat.m23);
        buffer.put(mat.m30);
        buffer.put(mat.m31);
        buffer.put(mat.m32);
        buffer.put(mat.m33);
        // flip sets the limit to 16 and the position to 0, leaving the buffer ready to be read.
        buffer.flip();
    }
    
    public static void storeTranspose(Matrix4f mat, FloatBuffer buffer) {
        buffer.clear();
        // Written column by column, mirroring loadTranspose.
        buffer.put(mat.m00);
        buffer.put(mat.m10);
        buffer.put(mat.m20);
        buffer.put(mat.m30);
        buffer.put(mat.m01);
        buffer.put(mat.m11);
        buffer.put(mat.m21);
        buffer.put(mat.m31);
        buffer.put(mat.m02);
        buffer.put(mat.m12);
        buffer.put(mat.m22);
        buffer.put(mat.m32);
        buffer.put(mat.m03);
        buffer.put(mat.m13);
        buffer.put(mat.m23);
        buffer.put(mat.m33);
        buffer.flip();
    }
    
    /**
     * See glOrtho.
     */
    public static void ortho(float left, float right, float bottom, float top, float zNear, float zFar, Matrix4f out) {
        // Entries not assigned below stay zero because of this reset.
        out.setZero();
        // For left 0 and right 800, m00 is 0.0025 and m03 is -1, so the x row gives -1 at x=0 and
        // 1 at x=800; equal bounds give infinite entries, since float division by zero does not
        // throw.
        out.m00 = 2f/(right-left);
        out.m11 = 2f/(top-bottom);
        out.m22 = - 2f/(zFar-zNear);
        // The offsets go in the fourth column (m03, m13, m23) because vecmath is row-major.
        out.m03 = -(right+left)/(right-left);
        out.m13 = -(top+bottom)/(top-bottom);
        out.m23 = -(zFar+zNear)/(zFar-zNear);
    }
    
}
