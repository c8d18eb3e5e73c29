/*
 * Marker interface with no members; Graphics.loadProgram returns it for programs built from
 * shaders.
 */
package com.alnoro.xjet.graphics;

public interface Program {
}
