// Stand-in for the simulator bridge's MenuItem: one item of a menu, known to the host by its path.
package com.alnoro.jxplm.menu;

public class MenuItem {
    final String path;
    final Runnable action;
    int check;

    MenuItem(String path, Runnable action) {
        this.path = path;
        this.action = action;
    }
}
