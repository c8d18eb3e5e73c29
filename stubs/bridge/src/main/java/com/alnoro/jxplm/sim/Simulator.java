// Stand-in for the simulator itself: the host's part and no more. It loads one plugin class (default
// com.alnoro.xjet.GlobalPlugin) with its plugin file at <X-Plane>/Resources/plugins/xjet/64/lin.xpl,
// starts and enables it, loads the user aircraft, runs frames and reads typed lines on standard input:
//   menu <path>         pick a menu item, e.g. menu Plugins/Alnoro/Product Manager
//   cmd <name>          run a command once
//   set <name> <value>  set a dataref (array values separated by commas or spaces)
//   get <name>          print a dataref's value
//   aircraft <acf>      load another user aircraft
//   quit
// Usage: Simulator <X-Plane folder> [plugin class] [user aircraft .acf]
package com.alnoro.jxplm.sim;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.util.JXPLMCommandRef;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class Simulator {
    private static JXPLMPlugin plugin;

    public static void main(String[] args) throws Exception {
        Host.setXPlaneHome(new File(args[0]));
        Host.insideXPlane = true;
        Host.open(1024, 768, "X-Plane");
        plugin = Host.load(args.length > 1 ? args[1] : "com.alnoro.xjet.GlobalPlugin",
                new File(Host.xplaneHome(), "Resources/plugins/xjet/64/lin.xpl"));
        // X-Plane unloads a plugin whose start returns false and calls it no more. Here the frame
        // loop and typed lines still run with the plugin object, which is then never enabled or
        // stopped, though a typed aircraft line still sends it messages.
        boolean started = plugin.start();
        if (started) {
            plugin.setEnabled(true);
            if (args.length > 2) {
                loadAircraft(args[2]);
            }
        } else {
            System.err.println("Plugin " + plugin.getClass().getName() + " did not start.");
        }
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line.trim();
                    Host.invokeLater(() -> command(typed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "stdin");
        input.setDaemon(true);
        input.start();
        Host.run();
        if (started) {
            plugin.setEnabled(false);
            plugin.stop();
        }
        Host.close();
        System.exit(0);
    }

    private static void loadAircraft(String acf) {
        if (Host.aircraft != null) {
            plugin.receiveMessage(0, 106, 0);
        }
        Host.aircraft = acf;
        plugin.receiveMessage(0, 102, 0);
    }

    private static void command(String line) {
        String[] w = line.split("\\s+", 3);
        try {
            switch (w[0]) {
                case "menu":
                    Runnable item = Host.MENU.get(line.substring(4).trim());
                    if (item == null) {
                        System.out.println("No menu item " + line.substring(4).trim() + "; items: " + Host.MENU.keySet());
                    } else {
                        item.run();
                    }
                    break;
                case "cmd":
                    JXPLMCommandRef.find(w[1]).once();
                    break;
                case "set":
                    set(JXPLMDataRef.find(w[1]), w[2]);
                    break;
                case "get":
                    System.out.println(get(JXPLMDataRef.find(w[1])));
                    break;
                case "aircraft":
                    loadAircraft(line.substring(8).trim());
                    break;
                case "quit":
                    Host.quit();
                    break;
                case "":
                    break;
                default:
                    System.out.println("Unknown: " + line + " (menu, cmd, set, get, aircraft, quit)");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void set(JXPLMDataRef ref, String value) {
        int types = ref.getTypes();
        String[] v = value.trim().split("[,\\s]+");
        if ((types & 1) != 0) {
            ref.setIntValue(Integer.parseInt(v[0]));
        } else if ((types & 2) != 0) {
            ref.setFloatValue(Float.parseFloat(v[0]));
        } else if ((types & 4) != 0) {
            ref.setDoubleValue(Double.parseDouble(v[0]));
        } else if ((types & 8) != 0) {
            float[] f = new float[v.length];
            for (int i = 0; i < v.length; i++) {
                f[i] = Float.parseFloat(v[i]);
            }
            ref.setFloatArrayValue(f, 0, f.length);
        } else if ((types & 0x10) != 0) {
            ref.setIntArrayValue(Arrays.stream(v).mapToInt(Integer::parseInt).toArray(), 0, v.length);
        } else {
            byte[] b = value.getBytes();
            ref.setDataValue(b, 0, b.length);
        }
    }

    private static String get(JXPLMDataRef ref) {
        int types = ref.getTypes();
        if ((types & 1) != 0) {
            return String.valueOf(ref.getIntValue());
        } else if ((types & 2) != 0) {
            return String.valueOf(ref.getFloatValue());
        } else if ((types & 4) != 0) {
            return String.valueOf(ref.getDoubleValue());
        } else if ((types & 8) != 0) {
            float[] f = new float[ref.getFloatArraySize()];
            ref.getFloatArrayValue(0, f);
            return Arrays.toString(f);
        } else if ((types & 0x10) != 0) {
            int[] i = new int[ref.getIntArraySize()];
            ref.getIntArrayValue(0, i);
            return Arrays.toString(i);
        }
        byte[] b = new byte[ref.getDataSize()];
        ref.getDataValue(0, b);
        return new String(b).replace("\0", "");
    }
}
