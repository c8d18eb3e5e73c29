/*
 * An event carries an id string and an arbitrary value object.
 */
package com.alnoro.xjet.comp;

public interface Event {

    String getId();

    Object getValue();

}
