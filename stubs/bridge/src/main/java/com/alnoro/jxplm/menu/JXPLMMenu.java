// Stand-in for the simulator bridge's JXPLMMenu: menus as paths of item names under "Plugins"; the
// host (com.alnoro.jxplm.sim.Host.MENU) picks an item by its path, e.g. "Plugins/Alnoro/Product Manager".
package com.alnoro.jxplm.menu;

import com.alnoro.jxplm.sim.Host;

public class JXPLMMenu {
    private static final JXPLMMenu PLUGINS = new JXPLMMenu("Plugins");

    private final String path;

    private JXPLMMenu(String path) {
        this.path = path;
    }

    public static JXPLMMenu findPluginsMenu() {
        return PLUGINS;
    }

    /** A submenu hangs under its parent item, or at the top when there is none. */
    public static JXPLMMenu create(String name, JXPLMMenu parent, MenuItem parentItem) {
        return new JXPLMMenu(parentItem != null ? parentItem.path : parent != null ? parent.path + "/" + name : name);
    }

    public MenuItem appendMenuItem(String name, Runnable callback) {
        MenuItem item = new MenuItem(path + "/" + name, callback);
        Host.MENU.put(item.path, callback);
        return item;
    }

    public void removeMenuItem(MenuItem item) {
        Host.MENU.remove(item.path, item.action);
    }

    /** Check: 0 none, 1 unchecked, 2 checked. */
    public void setMenuItemCheck(MenuItem item, int check) {
        item.check = check;
    }

    /** Removes the menu's items and its submenus. */
    public void destroy() {
        Host.MENU.keySet().removeIf(p -> p.startsWith(path + "/"));
    }
}
