/*
 * A checked exception with the three usual Exception constructors, so callers must catch it or
 * declare it.
 */
package com.alnoro.xjet.lua;

public class XJetLuaException extends Exception {

    public XJetLuaException() {
        super();
    }

    public XJetLuaException(String s) {
        super(s);
    }

    public XJetLuaException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
