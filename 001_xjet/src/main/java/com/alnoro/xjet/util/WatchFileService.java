/*
 * Watches individual files for modification with the default file system's WatchService,
 * registering each file's parent directory once. A single background thread, started by the
 * constructor, blocks on the service. It turns each event's relative name back into a full path
 * and calls the listener only for paths that went through watchFile. setListener should be called
 * before watched files change, and stop ends the thread and closes the service.
 */
package com.alnoro.xjet.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WatchFileService {
    /**
     * Canonical absolute paths of the files of interest; events for other files in the same
     * directories are dropped.
     */
    private Set<String> watchedFiles = new HashSet<String>();
    /**
     * Maps each registered directory's key back to its canonical path, which is needed because
     * event contexts are relative to that directory.
     */
    private Map<WatchKey, String> watchedPaths = new HashMap<WatchKey, String>();
    private WatchService ws;
    private ExecutorService es = Executors.newSingleThreadExecutor();
    private FileSystem fs;
    private WatchFileServiceListener listener;
    private boolean running = true;
    private Future wsFuture;


    public void setListener(WatchFileServiceListener listener) {
        this.listener = listener;
    }

    public WatchFileService() throws IOException {
        fs = FileSystems.getDefault();
        ws = fs.newWatchService();
        wsFuture = es.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        final WatchKey watchKey = ws.take();
                        String watchedPath = watchedPaths.get(watchKey);

                        for (WatchEvent event : watchKey.pollEvents()) {
                            Path path = (Path)event.context();
                            // Example: watching conf/a.txt from /data registers /data/conf. An
                            // event named a.txt then rebuilds /data/conf/a.txt, which matches the
                            // stored entry.
                            File f = new File(watchedPath, path.toString());
                            if (watchedFiles.contains(f.toString()))
                                listener.fileChanged(f.toString());
                        }
                        // Resetting the key is required for the directory to deliver further
                        // events.
                        watchKey.reset();
                    }
                } catch (InterruptedException e) {
                }
            }
        });
    }

    public void watchFile(String filename) throws IOException {
        File file = new File(filename);
        // The canonical form makes different spellings of the same file count as a duplicate.
        String absoluteFilename = file.getAbsoluteFile().getCanonicalPath();
        if (watchedFiles.contains(absoluteFilename))
            return;
        String path = file.getAbsoluteFile().getParentFile().getCanonicalPath();
        if (!watchedPaths.containsValue(path))
            doWatchPath(path);
        watchedFiles.add(absoluteFilename);
    }

    public void stop() {
        running = false;
        // Cancelling with interruption wakes the thread if it is blocked in take.
        wsFuture.cancel(true);
        try {
            ws.close();
        } catch (IOException e) {
            Logger logger = LogManager.getLogger(WatchFileService.class.getName());
            logger.log(Level.ERROR, "Could not close watch service.", e);
        }
        es.shutdown();
    }

    private void doWatchPath(String path) throws IOException {
        final Path watchedPath = fs.getPath(path);
        // Only ENTRY_MODIFY is registered, so creation and deletion are not reported.
        WatchKey key = watchedPath.register(ws, StandardWatchEventKinds.ENTRY_MODIFY);
        watchedPaths.put(key, path);
    }
}
