package com.alnoro.xjet.drm;

/**
 * Thrown when a protected add-on is loaded on a machine that holds no valid activation for it.
 */
public class ActivationRequiredException extends Exception {

    public ActivationRequiredException(String message) {
        super(message);
    }
}
