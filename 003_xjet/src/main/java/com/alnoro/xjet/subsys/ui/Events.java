/*
 * Event name strings for UI code, including the double-click event timed by UIConstants.
 */
package com.alnoro.xjet.subsys.ui;

/**
 * Common events.
 */
public class Events {

    public static final String DOUBLE_CLICK = "doubleClick";
    public static final String DRAG_START = "dragStart";
    public static final String DRAG_END = "dragEnd";

}
