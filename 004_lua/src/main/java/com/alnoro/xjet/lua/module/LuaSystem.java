/*
 * Builds the xjet.system Lua table, a set of functions that let scripts reach the operating
 * system, the file system, the clipboard, the network and the simulator host. Most functions
 * convert their Lua arguments to Java strings or numbers and call a JDK or project helper. Most of
 * them turn failures into a log entry plus a nil, false, empty-table or placeholder result rather
 * than a Lua error. Some functions resolve relative file paths against the plugin directory, while
 * others use the path as given. formatLuaValueAsString and fromString form a text encoding that
 * scripts use through formatAsString, formatPropertyAsString and fromString. downloadURL and
 * addShutdownHook run Lua callbacks later, bound to the component that called them.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.display.JXPLMDisplay;
import com.alnoro.jxplm.util.JXPLMCommandRef;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.data.DatarefProperty;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.comp.LuaComponent;
import com.alnoro.xjet.lua.comp.LuaComponentRunnable;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.processing.AsyncTaskProcessor;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.util.ClipboardUtils;
import com.alnoro.xjet.util.FileUtils;
import com.alnoro.xjet.util.TimeUtil;
import com.alnoro.xjet.util.Tuple;
import com.alnoro.xjet.util.XJetLogger;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * Module to interact with the operating system or the local xplane env.
 */
public class LuaSystem implements LuaModule {

    private static final Logger LOG;

    @Override
    public void init(LuaSubsystem luaSubsys) {
        LuaValue system = LuaValue.tableOf();

        /**
         * System.exit(0)
         */
        system.set("exit", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                // Ends the Java virtual machine with status 0 through the standard exit path.
                System.exit(0);
                return LuaValue.valueOf(JXPLMPlugin.isInsideXPlane());
            }
        });

        system.set("getDiskSpace", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue path) {
                try {
                    String p = path.tojstring();

                    // Get the default FileSystem
                    FileSystem fileSystem = FileSystems.getDefault();

                    // Get a Path via the FileSystem
                    Path p1 = fileSystem.getPath(p);

                    // Finds the file store that holds the path; a path that does not exist raises
                    // an IOException such as NoSuchFileException, which yields nil.
                    FileStore fileStore = Files.getFileStore(p1);

                    long bytesAvailable = fileStore.getUsableSpace();
                    return LuaValue.valueOf(bytesAvailable);
                } catch (IOException ex) {
                    LOG.log(Level.WARN, "Could not determine free disk space.", ex);
                    return LuaValue.NIL;
                }
            }
        });

        /**
         * Returns the platform as [String].
         */
        system.set("getPlatform", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                LOG.trace("Get plarform: " + GlobalPlugin.PLATFORM.toString());
                return LuaValue.valueOf(GlobalPlugin.PLATFORM.toString());
            }
        });

        /**
         * Returns the architecture as [String].
         */
        system.set("getArchitecture", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                LOG.trace("Get architecture: " + GlobalPlugin.ARCHITECTURE.toString());
                return LuaValue.valueOf(GlobalPlugin.ARCHITECTURE.toString());
            }
        });

        system.set("getXjetVersion", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                LOG.trace("Get xjet version: " + GlobalPlugin.getVersion());
                return LuaValue.valueOf(GlobalPlugin.getVersion().toString());
            }
        });

        /**
         * Returns a human readable byte count ("SI"? [Boolean]=false) -> [String]
         */
        system.set("getHumanReadableByteCount", new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue lBytes, LuaValue lSI) {
                long bytes = lBytes.tolong();
                boolean si = lSI.toboolean();

                // SI mode steps by 1000 with prefixes k to E, and binary mode steps by 1024 with
                // Ki to Ei; values below one step, including negatives, come back as plain bytes.
                int base = si ? 1000 : 1024;
                if (bytes < base) {
                    return LuaValue.valueOf(bytes + " B");
                }
                // exp counts how many whole steps fit. For 1536 bytes in binary mode,
                // log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is "Ki" and the
                // result is "1.5 KiB"; 1500 in SI mode gives "1.5 kB".
                int exp = (int) (Math.log(bytes) / Math.log(base));
                String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
                // String.format uses the default locale, so the decimal separator can be a comma.
                return LuaValue.valueOf(String.format("%.1f %sB", bytes / Math.pow(base, exp), pre));
            }
        });

        system.set("getSimulatedTime", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(TimeUtil.getSimulatedTime());
            }
        });

        system.set("openBrowser", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue lUrl) {
                try {
                    // Any failure, including a malformed URI or a platform without desktop
                    // browsing, is only logged, and the Lua caller gets nil.
                    Desktop.getDesktop().browse(new URI(lUrl.tojstring()));
                } catch (Exception ex) {
                    LOG.log(Level.ERROR, "", ex);
                }
                return LuaValue.NIL;
            }
        });

        /**
         * system.unzip(resource, absoluteDirectory)
         */
        system.set("unzip", new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue lResource, LuaValue lAddonDirectory) {
                // The resource name is looked up through the plugin's resource loader, not the
                // file system, and its contents are extracted under the given directory; an
                // IOException is logged and nil is returned either way.
                ResourceLoader pluginResourceLoader = luaSubsys.getPlugin().getPluginResourceLoader();
                try {
                    InputStream resourceInputStream = pluginResourceLoader.getResourceInputStream(lResource.tojstring());
                    FileUtils.unzip(resourceInputStream, lAddonDirectory.tojstring());
                } catch (IOException ex) {
                    LOG.log(Level.ERROR, "Could not unzip file", ex);
                }
                return LuaValue.NIL;
            }
        });

        /**
         * Returns the XPlane home directory.
         */
        system.set("getXPlaneDir", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                // Inside the simulator the home directory comes from GlobalPlugin; outside it, the
                // xplane.home system property is read instead.
                if (JXPLMPlugin.isInsideXPlane()) {
                    return LuaValue.valueOf(GlobalPlugin.getXPlaneHome().getAbsolutePath());
                } else {
                    return LuaValue.valueOf(System.getProperty("xplane.home"));
                }
            }
        });

        /**
         * Generates a random UUID.
         */
        system.set("getUUID", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(UUID.randomUUID().toString());
            }
        });
        // The table is published here while more functions are still added below; this works
        // because the same table object is stored, so later set calls are visible through
        // xjet.system.
        luaSubsys.getLuaGlobals().get("xjet").set("system", system);

        /**
         * formatAsString(LuaValue)
         * Formats anything in a system independent save string format.
         */
        system.set("formatAsString", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue luaValue) {
                return formatLuaValueAsString(luaValue);
            }
        });

        /**
         * formatPropertyAsString(component, property)
         */
        system.set("formatPropertyAsString", new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue component, LuaValue property) {
                LuaComponent comp = LuaComponent.fromLua(component);
                String prop = property.tojstring();
                try {
                    // A missing value maps to "[null]", a Lua value to the shared text format, and
                    // any other Java object to its toString; any exception from the component or
                    // from formatting yields "N/A".
                    Object currentValue = comp.getProperty(prop);
                    if (currentValue == null) {
                        return LuaValue.valueOf("[null]");
                    } else if (currentValue instanceof LuaValue) {
                        return formatLuaValueAsString((LuaValue) currentValue);
                    } else {
                        return LuaValue.valueOf(currentValue.toString());
                    }
                } catch (Exception ex) {
                    return LuaValue.valueOf("N/A");
                }
            }
        });

        /**
         * fromString(String)
         * Tries to reconstruct LuaValues from a String.
         */
        system.set("fromString", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue string) {
                return fromString(string.tojstring());
            }
        });

        system.set("getScreenBoundsGlobal", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                int[] b = new int[4];
                JXPLMDisplay.getScreenBoundsGlobal(b);
                // The four integers filled in by the display call come back as a Lua list indexed
                // 1 to 4, in the order the call writes them.
                return LuaValue.listOf(new LuaValue[]{LuaValue.valueOf(b[0]), LuaValue.valueOf(b[1]), LuaValue.valueOf(b[2]), LuaValue.valueOf(b[3])});
            }
        });

        system.set("getClipboard", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                String data = ClipboardUtils.getClipboard();
                // A null clipboard result is replaced so that scripts receive a string in every
                // case.
                if (data == null) {
                    data = "";
                }
                return LuaValue.valueOf(data);
            }
        });
        system.set("setClipboard", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue arg) {
                ClipboardUtils.setClipboard(arg.tojstring());
                return LuaValue.NIL;
            }
        });

        system.set("getSystemProperty", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue arg) {
                String value = System.getProperty(arg.tojstring());
                // An unset property becomes nil rather than a string.
                return value != null ? LuaValue.valueOf(value) : LuaValue.NIL;
            }
        });

        /**
         * Gets the file listing for a directory.
         * system.listDirectory(String myDirectory, Boolean isLookingForDirectories | isLookingForFiles, [OPTIONAL] Function nameFilter -> (Boolean), [OPTIONAL] String orderBy)
         */
        system.set("listDirectory", new VarArgFunction() {

            @Override
            public Varargs invoke(Varargs args) {
                try {
                    // Absolute paths are used as given and others are resolved against the plugin
                    // directory; a path that does not exist gives an empty table.
                    File myDir = Paths.get(args.arg1().tojstring()).isAbsolute() ? new File(args.arg1().tojstring()) : new File(luaSubsys.getPlugin().getPluginDirectory(), args.arg1().tojstring());
                    boolean isLookingForDirectories = args.arg(2).toboolean();
                    if (!myDir.exists()) {
                        return LuaValue.tableOf();
                    }

                    ArrayList<File> filteredFiles = new ArrayList();

                    // listFiles returns null when the path is not a directory or cannot be read;
                    // the loop then throws, and the catch returns an empty table.
                    File[] contList = myDir.listFiles();
                    for (File f : contList) {
                        // A true second argument selects directories and a false one selects every
                        // non-directory entry; an optional third argument, if it is a function, is
                        // called with each name, and the entry is kept when the result is truthy.
                        if (f.isDirectory() == isLookingForDirectories) {
                            if (!args.arg(3).isfunction() || args.arg(3).call(LuaValue.valueOf(f.getName())).toboolean()) {
                                filteredFiles.add(f);
                            }
                        }
                    }
                    // Only the literal fourth argument "MODIFIED" sorts by modification time,
                    // oldest first. Anything else, or no fourth argument, sorts names with
                    // String.compareTo, so uppercase names come before lowercase ones.
                    if (args.narg() > 3 && args.arg(4).tojstring().equals("MODIFIED")) {
                        Collections.sort(filteredFiles, (File o1, File o2) -> o1.lastModified() == o2.lastModified() ? 0 : o1.lastModified() > o2.lastModified() ? 1 : -1);
                    } else {
                        Collections.sort(filteredFiles, (File o1, File o2) -> o1.getName().compareTo(o2.getName()));
                    }
                    // Only the names are returned, as a Lua array in sorted order.
                    return LuaUtils.collectionToArray(filteredFiles, (t) -> LuaValue.valueOf(((File) t).getName()));
                } catch (Exception e) {
                    LOG.log(Level.WARN, "Could not get directory listing.", e);
                    return LuaValue.tableOf();
                }
            }
        });

        system.set("getAddonDirectory", new ZeroArgFunction() {

            @Override
            public LuaValue call() {
                return LuaValue.valueOf(luaSubsys.getPlugin().getPluginDirectory().getAbsolutePath());
            }
        });

        system.set("fileExists", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue lua) {
                // The path is resolved against the plugin directory, unlike in parentFile,
                // deleteDirectory and setFilePermissions, which use the path as given.
                return LuaValue.valueOf((new File(luaSubsys.getPlugin().getPluginDirectory(), lua.tojstring())).exists());
            }
        });

        system.set("parentFile", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue lua) {
                // This is pure path arithmetic with no file system access; a name without a
                // directory part, such as "a.txt", has no parent and gives nil.
                String parent = (new File(lua.tojstring())).getParent();
                return parent != null ? LuaValue.valueOf(parent) : LuaValue.NIL;
            }
        });

        system.set("setFilePermissions", new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue luafile, LuaValue luaperm) {
                try {
                    // The permission string uses the nine-character form, such as "rwxr-x---"; an
                    // IOException is logged and nil is returned.
                    Files.setPosixFilePermissions(Paths.get(luafile.tojstring()), PosixFilePermissions.fromString(luaperm.tojstring()));
                } catch (IOException e) {
                    LOG.error("Error setting file perms.", e);
                }
                return LuaValue.NIL;
            }

        });

        /**
         * Reads a file completely.
         */
        system.set("readFile", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue fileString) {
                try {
                    // The path is relative to the plugin directory; a missing or unreadable file
                    // is logged at trace level and gives nil.
                    File fileInput = new File(luaSubsys.getPlugin().getPluginDirectory(), fileString.tojstring());
                    FileInputStream inputStream = new FileInputStream(fileInput);
                    return LuaValue.valueOf(FileUtils.readAll(inputStream));
                } catch (IOException e) {
                    LOG.trace("Could not read file:", e);
                    return LuaValue.NIL;
                }
            }
        });

        /**
         * Deletes a file.
         */
        system.set("deleteFile", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue fileString) {
                File fileInput = new File(luaSubsys.getPlugin().getPluginDirectory(), fileString.tojstring());
                // File.delete returns false when nothing was deleted, for example when the file is
                // missing or is a non-empty directory.
                return LuaValue.valueOf(fileInput.delete());
            }
        });

        system.set("deleteDirectory", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue fileString) {
                // The path is used as given rather than resolved against the plugin directory, and
                // the helper's result becomes a Lua boolean.
                File directory = new File(fileString.tojstring());
                return LuaValue.valueOf(FileUtils.deleteDirectory(directory));
            }
        });

        /**
         * mkdirs(dir)
         * Creates the directory specified.
         */
        system.set("mkdirs", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue luafile) {
                File targetFolder = new File(luaSubsys.getPlugin().getPluginDirectory(), luafile.tojstring());
                // mkdirs creates any missing parents and returns true only if it created the
                // directory, so a directory that already exists gives false.
                return LuaValue.valueOf(targetFolder.mkdirs());
            }

        });

        /**
         * Returns the absolute path to the user's Downloads directory
         *
         */
        system.set("getDownloadDir", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                String userHome = System.getProperty("user.home");
                File home = new File(userHome);
                File downloads = new File(home, "Downloads");
                // If there is no Downloads directory, the home directory itself is returned.
                if (downloads.isDirectory()) {
                    return LuaValue.valueOf(downloads.getAbsolutePath());
                } else {
                    return LuaValue.valueOf(home.getAbsolutePath());
                }
            }
        });


        /**
         * downloadURL(url, file, progressCallback)
         * Downloads a file and reports progress.
         * progress(total, loaded, failed)
         */
        system.set("downloadURL", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue url, LuaValue file, LuaValue progress) {
                // The calling component is taken here, on the thread running the script, so the
                // worker can later queue callbacks for that same component.
                LuaComponent comp = luaSubsys.getCallingComponent();
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            URL myUrl = new URL(url.tojstring());
                            HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();

                            // Content length is -1 when the server sends none, and that value is
                            // passed unchanged to the callback as its total.
                            int contentLength = conn.getContentLength();

                            BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
                            FileOutputStream fos = new FileOutputStream(file.tojstring());

                            BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);

                            byte[] buffer = new byte[4096];

                            int read;
                            int total = 0;
                            int percent = 0;
                            // read returns -1 at the end of the stream, which ends the loop, and
                            // each chunk of at most 4096 bytes queues one progress call. For a
                            // 10000-byte body read as 4096, 4096 and 1808 bytes, progress sees
                            // loaded values of 4096, 8192 and 10000, each with total 10000 and
                            // failed false.
                            while ((read = stream.read(buffer, 0, 4096)) >= 0) {
                                total += read;
                                // The lambda needs an effectively final copy of the running total;
                                // the callback runs later through AsyncTaskProcessor, not on this
                                // download thread.
                                final int current = total;
                                AsyncTaskProcessor.getInstance().invokeLater(new LuaComponentRunnable(comp, () -> {
                                    progress.call(LuaValue.valueOf(contentLength), LuaValue.valueOf(current), LuaValue.valueOf(false));
                                }));
                                bos.write(buffer, 0, read);
                            }
                            bos.close();
                            stream.close();
                        } catch (Exception ex) {
                            // Any failure, whether from the URL, the connection or the file,
                            // reports progress(0, 0, true) to the component instead of raising a
                            // Lua error.
                            AsyncTaskProcessor.getInstance().invokeLater(new LuaComponentRunnable(comp, () -> {
                                progress.call(LuaValue.valueOf(0), LuaValue.valueOf(0), LuaValue.valueOf(true));
                            }));
                        }
                    }
                };
                // The download runs on a new thread, so the Lua call returns nil at once.
                Thread t = new Thread(r);
                t.start();
                return LuaValue.NIL;
            }
        });

        /**
         * Adds a shutdown hook that is executed on termination.
         */
        system.set("addShutdownHook", new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue func, LuaValue param) {
                // The component is captured at registration so that the hook, which runs on its
                // own thread at shutdown, calls func(param) in the context of the component that
                // registered it.
                LuaComponent callingComponent = LuaComponent.getCallingComponent();
                Thread hook = new Thread(() -> {
                    try {
                        LuaComponent.callFuncOnComponent(callingComponent, func, param);
                    } catch (Exception e) {
                        LOG.error("Error running hook.", e);
                    }
                });
                // Inside the simulator the hook is handed to GlobalPlugin; otherwise it becomes an
                // ordinary JVM shutdown hook.
                if (GlobalPlugin.isInsideXPlane()) {
                    GlobalPlugin.addShutdownHook(hook);
                } else {
                    Runtime.getRuntime().addShutdownHook(hook);
                }
                return LuaValue.NIL;
            }
        });

        system.set("runProcess", new VarArgFunction() {

            @Override
            public Varargs invoke(Varargs var) {
                // Every argument is converted to a string: the first names the program and the
                // rest are its arguments. The process is started but not waited for, and nil is
                // returned whether or not it started.
                String[] args = new String[var.narg()];
                for (int i = 0; i < var.narg(); i++) {
                    args[i] = var.arg(i + 1).tojstring();
                }
                ProcessBuilder pb = new ProcessBuilder(args);
                try {
                    pb.start();
                } catch (IOException e) {
                    LOG.error("Error running process.", e);
                }
                return LuaValue.NIL;
            }
        });

        /**
         * system.unzipFile(zipFile, destinationPath)
         * Unzips a local file to an absolute path.
         */
        system.set("unzipFile", new TwoArgFunction() {

            @Override
            public LuaValue call(LuaValue luaZipPath, LuaValue luaDestinationDir) {
                try {
                    // Unlike unzip, this reads an archive from disk; both paths are used as given,
                    // and any exception is logged.
                    FileUtils.unzip(new FileInputStream(luaZipPath.tojstring()), luaDestinationDir.tojstring());
                } catch (Exception ex) {
                    LOG.error("Error unziping file.", ex);
                }
                return LuaValue.NIL;
            }
        });
    }

    /**
     * Parses the text form made by formatLuaValueAsString back into Lua values after trimming.
     * "[NIL]" gives nil, true and false are matched case-insensitively, and a term starting with
     * "[" is treated as a list whose comma-separated parts are parsed recursively, so "[1, true
     * ,x]" gives the strings "1" and "x" around TRUE. Any other term, including numbers and the
     * {key->value} table form, comes back as a string.
     */
    private LuaValue fromString(String term) {
        term = term.trim();
        if (term.equals("[NIL]")) {
            return LuaValue.NIL;
        }
        if (term.toLowerCase().equals("true")) {
            return LuaValue.TRUE;
        }
        if (term.toLowerCase().equals("false")) {
            return LuaValue.FALSE;
        }
        if (term.startsWith("[")) {
            // The first and last characters are dropped as brackets before splitting on every
            // comma.
            String[] splits = term.substring(1, term.length() - 1).split(",");
            LuaValue[] array = new LuaValue[splits.length];
            for (int i = 0; i < array.length; i++) {
                array[i] = fromString(splits[i]);
            }
            return LuaValue.listOf(array);
        }
        return LuaValue.valueOf(term);
    }

    @Override
    public void done() {

    }

    /**
     * Returns an internal representation of a LuaValue as String.
     * Use this if you want to use data with xplane.
     *
     * @param luaValue the Value
     * @return The string
     */
    private LuaValue formatLuaValueAsString(LuaValue luaValue) {
        // Cases are checked in a fixed order: nil becomes "[NIL]", array-like tables are tested
        // before general tables so they get the bracket form, and strings are returned unchanged
        // as the same value.
        StringBuilder sb = new StringBuilder();
        if (luaValue.isnil()) {
            sb.append("[NIL]");
        } else if (LuaUtils.isArray(luaValue)) {
            sb.append("[");
            LuaValue[] array = LuaUtils.luaToArray(luaValue);
            // A comma follows every element except the last, and the length check below keeps an
            // empty array as "[]"; elements use their own toString, so {1,2,3} becomes "[1,2,3]".
            for (int i = 0; i < array.length - 1; i++) {
                sb.append(array[i].toString());
                sb.append(",");
            }
            if (array.length > 0) {
                sb.append(array[array.length - 1].toString());
            }
            sb.append("]");
        } else if (luaValue.istable()) {
            sb.append("{");
            // Each pair is written as key->value, with pairs separated by commas, in the order
            // LuaUtils.pairs returns them.
            List<Tuple<String, LuaValue>> pairs = LuaUtils.pairs(luaValue);
            for (int i = 0; i < pairs.size(); i++) {
                Tuple<String, LuaValue> tuple = pairs.get(i);
                sb.append(tuple.getFirst());
                sb.append("->");
                sb.append(tuple.getSecond().toString());
                if (i < pairs.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append("}");
        } else if (luaValue.isboolean()) {
            sb.append(luaValue.toboolean() ? "true" : "false");
        } else if (luaValue.isstring()) {
            return luaValue;
        } else if (luaValue.isuserdata()) {
            Object userdata = luaValue.touserdata();
            // Dataref and command references become a tag followed by their name; other userdata
            // append nothing.
            if (userdata instanceof DatarefProperty) {
                DatarefProperty dref = (DatarefProperty) userdata;
                sb.append("[DataRef]");
                sb.append(dref.getDataref().getName());
            } else if (userdata instanceof JXPLMCommandRef) {
                JXPLMCommandRef cref = (JXPLMCommandRef) userdata;
                sb.append("[CommandRef]");
                sb.append(cref.getName());
            }
        } else {
            // Any remaining type uses its Lua string form.
            sb.append(luaValue.tostring());
        }
        return LuaValue.valueOf(sb.toString());
    }

    static {
        LOG = XJetLogger.getLogger();
    }
}
