/*
 * Deletes the files of installed products in two steps. doInit builds, for each product, the set
 * of relative file keys to delete, either every file under its destination or only those listed in
 * the product's entries, and counts them in totalFiles. doStart clears the manager's
 * installed-products cache and, on the manager's shared executor, walks each destination again,
 * deleting matched files, counting down remainingFiles and removing directories left empty. The
 * task ends in FINISHED when all walks complete, or FAILED on the first I/O error.
 */
package com.alnoro.xjet.manager;

import com.alnoro.xjet.product.FileEntry;
import com.alnoro.xjet.product.Product;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductUninstaller extends ProductUpdaterBase implements ProductUpdater {
    private static final Logger LOG = LogManager.getLogger(ProductUninstaller.class.getSimpleName());

    private boolean removeAll;
    /**
     * Keys to delete per product signature, filled in doInit and read in doStart, so doInit must
     * run first.
     */
    protected Map<String, Set<String>> toDoQueues = new HashMap<>();


    ProductUninstaller(Product[] products, ProductManager manager, boolean removeAll) {
        super(products, manager);
        this.removeAll = removeAll;
    }

    @Override
    protected void doInit() throws IOException {
        totalFiles = 0L;
        for (ProductUpdate pu: productUpdates) {
            Set<String> toDo = new HashSet<>();
            toDoQueues.put(pu.product.getSignature(), toDo);

            // With removeAll the entries are never loaded, which is fine because the removeAll
            // check short-circuits every later lookup into them.
            if (!removeAll) {
                // A local entries.json in the install directory takes precedence; otherwise the
                // list for the installed version is fetched from storage.
                File entriesFile = new File(pu.destination, "entries.json");

                if (entriesFile.isFile()) {
                    InputStream is = new FileInputStream(entriesFile);

                    ObjectMapper mapper = new ObjectMapper();
                    TypeFactory typeFactory = mapper.getTypeFactory();
                    pu.entries = mapper.readValue(
                            is,
                            typeFactory.constructMapType(
                                    HashMap.class,
                                    typeFactory.constructType(String.class),
                                    typeFactory.constructType(FileEntry.class)
                            )
                    );
                } else {
                    pu.entries = manager.getProductFileEntries(pu.product.getSignature(), pu.product.getVersion());
                }
            }

            final Path destPath = pu.destination.getAbsoluteFile().toPath();
            Files.walkFileTree(destPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String fileName;

                    fileName = destPath.relativize(file).toString();

                    // File keys are stored with the storage's separator, so a Windows path such as
                    // "objects\\a.obj" becomes "objects/a.obj" before it is matched against the
                    // entries.
                    String entryKey = fileName.replace(File.separator, pu.storage.getSeparator());
                    if (removeAll || pu.entries.containsKey(entryKey)) {
                        totalFiles++;
                        toDo.add(entryKey);
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    @Override
    protected void doStart() throws IOException {
        // Cleared before deleting so the next getInstalledProducts rescans instead of listing the
        // removed products.
        manager.clearInstalledProductsCache();
        manager.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The countdown starts at the total counted in doInit and drops once per
                    // matched file.
                    remainingFiles.set(totalFiles);
                    for (ProductUpdate pu: productUpdates) {
                        final Set<String> toDo = toDoQueues.get(pu.product.getSignature());
                        final Path destPath = pu.destination.getAbsoluteFile().toPath();

                        Files.walkFileTree(destPath, new SimpleFileVisitor<Path>() {
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                String fileName;

                                fileName = destPath.relativize(file).toString().replace(File.separator, pu.storage.getSeparator());
                                // Files that appeared after doInit are not in the set and are kept
                                // unless removeAll is set.
                                if (removeAll || toDo.contains(fileName)) {
                                    // The count drops before the delete, so if a delete throws,
                                    // the walk stops with that file already counted and the task
                                    // ends FAILED.
                                    remainingFiles.decrementAndGet();
                                    Files.delete(file);
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                                if (exc != null) return FileVisitResult.CONTINUE;
                                // try to delete the directory and swallow any IOExceptions
                                try {
                                    Files.delete(dir);
                                } catch (IOException e) {
                                    // directory not empty, etc...
                                }
                                return FileVisitResult.CONTINUE;
                            }
                        });

                    }

                    setState(UpdateState.FINISHED);
                } catch (IOException e) {
                    LOG.log(Level.ERROR, "Product uninstall failed.", e);

                    setState(UpdateState.FAILED);
                }
            }
        });
    }

    @Override
    protected void doCancel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Uninstalling writes nothing, so no storage space is needed.
     */
    @Override
    public long getTotalBytesToStore() {
        return 0;
    }

}
