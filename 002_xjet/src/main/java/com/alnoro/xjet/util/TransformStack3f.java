/*
 * Holds a stack of 3x3 homogeneous matrices for 2D drawing, where each push saves a copy of the
 * current transform and each pop restores it. The translate, scale and rotate methods change the
 * top matrix in place, and transform maps a point through it. clear must run first, because the
 * stack starts empty and peek would fail.
 */
package com.alnoro.xjet.util;

import java.util.Stack;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple2f;

public class TransformStack3f {

    Stack<Matrix3f> stack = new Stack<>();

    /**
     * Resets the stack to a single identity matrix.
     */
    public void clear() {
        stack.clear();

        Matrix3f ident = new Matrix3f();
        ident.setIdentity();
        stack.push(ident);
    }

    public void pushTransform() {
        Matrix3f top = stack.peek();
        // Pushes a copy rather than the same object, so changes made after the push are undone by
        // the matching pop.
        stack.push(new Matrix3f(top));
    }

    public void popTransform() {
        stack.pop();
    }

    public void translateTransform(float dx, float dy) {
        Matrix3f top = stack.peek();
        // Computes translate × top, so the translation acts on a point after the transforms
        // already on the stack.
        top.mul(MatrixUtil.getTranslate(dx, dy), top);
    }

    public void translateTransformI(float dx, float dy) {
        Matrix3f top = stack.peek();
        // Computes top × translate, so the translation acts on a point before the transforms
        // already on the stack.
        top.mul(MatrixUtil.getTranslate(dx, dy));
    }

    public void scaleTransform(float sx, float sy) {
        Matrix3f top = stack.peek();
        top.mul(MatrixUtil.getScale(sx, sy), top);
    }
    public void scaleTransformI(float sx, float sy) {
        Matrix3f top = stack.peek();
        top.mul(MatrixUtil.getScale(sx, sy));
    }

    public void rotateTransform(float degrees) {
        Matrix3f top = stack.peek();
        top.mul(MatrixUtil.getRotate(degrees), top);
    }

    private Point3f point = new Point3f();

    public void transform(Tuple2f tuple) {
        // Lifts the 2D tuple to (x, y, 1) in the reused point, then divides by the resulting z to
        // return to 2D.
        point.set(tuple.x, tuple.y, 1);
        Matrix3f top = stack.peek();
        top.transform(point);
        point.scale(1f / point.z);
        tuple.set(point.x, point.y);
    }
}
