/*
 * Command-line tool that publishes one version of an addon directory to product storage. main
 * takes the addon directory from a system property or a directory chooser; uploadAddon reads the
 * directory's product properties, loads every stored version with its file entries, and stops if
 * the new version is among them. uploadDir walks the tree, reusing the stored entry of any file
 * whose path and MD5 match an earlier version and gzip-uploading the rest under the new version's
 * folder. The new entry map and extended version list are then written as JSON and the product is
 * registered.
 */
package com.alnoro.xjet.manager;

import com.alnoro.util.SingleServiceLoader;
import com.alnoro.xjet.product.FileEntry;
import com.alnoro.xjet.product.Product;
import com.alnoro.xjet.product.Version;
import com.alnoro.xjet.storage.Storage;
import com.alnoro.xjet.storage.StorageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.utils.CountingOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductUploader {

    public static void main(String... args) {
        // Both paths can be overridden with -D system properties; the defaults apply only when a
        // property is absent.
        String stageDir = System.getProperty("xjet.stageDir",  "/home/builder/devel/xplane/stage/");
        String xplaneHome = System.getProperty("xplane.home",   "/home/builder/bin/X-Plane-11");

        String addonDir = System.getProperty("xjet.storage.addonDir");

        // Without the xjet.storage.addonDir property a chooser opens at the stage directory;
        // cancelling it ends the program with status 0.
        if (addonDir == null) {
            // Select stage directory
            final JFileChooser jfc = new JFileChooser(stageDir);
            jfc.setDialogTitle("Select addon directory.");
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jfc.setAcceptAllFileFilterUsed(false);

            if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                addonDir = jfc.getSelectedFile().getAbsolutePath();
            }
            else {
                System.exit(0);
            }
        }

        ProductUploader u = new ProductUploader(new File(xplaneHome), new File(addonDir));
        u.uploadAddon();
    }



    private final static Logger LOG = LogManager.getLogger(ProductUploader.class.getSimpleName());

    private File addonDir;
    private StorageFactory sf;
    private Storage productStorage;
    private Storage globalStorage;

    private ProductManager manager;
    private Product product;
    private Set<Version> allVersions;
    private Version version;
    /**
     * entries collects the file map of the version being uploaded, both reused and new; allEntries
     * holds the stored map of each existing version.
     */
    private Map<String, FileEntry> entries = new HashMap<>();
    private Map<Version, Map<String, FileEntry>> allEntries = new HashMap<>();

    public ProductUploader(File xplaneHome, File addonDir) {
        this.addonDir = addonDir;

        sf = SingleServiceLoader.loadService(StorageFactory.class);

        manager = new ProductManager(xplaneHome);
        manager.setStorageFactory(sf);
    }

    public void uploadAddon() {
        Properties props = new Properties();
        File propertiesFile = new File(addonDir, "xjet-product.properties");

        // The addon must contain xjet-product.properties at its top level; otherwise the program
        // exits with status 1.
        if(!propertiesFile.exists()) {
            LOG.error("Product definition file does not exists:" +  propertiesFile.toString());
            System.exit(1);
        }

        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        } catch (IOException e) {
            LOG.log(Level.ERROR, "Could not read product definition file", e);
        }


        product = new Product(props);
        version = product.getVersion();

        productStorage = sf.getStorage(product.getSignature());
        globalStorage = sf.getStorage("com.alnoro.xjet.v20");

        File targetFile = new File("");

        try {
            allVersions = manager.getProductVersions(product.getSignature());

            // Get all existing versions and entries
            for(Version v: allVersions) {
                // Every existing entry map is loaded up front so uploadDir can check earlier
                // versions without further storage reads.
                allEntries.put(v, manager.getProductFileEntries(product.getSignature(), v));
            }

            // Version equality compares the raw string, so an existing 1.0.0 does not block
            // uploading 1.0.
            if(allVersions.contains(version)) {
                LOG.error("Product version allready exist in storage, exiting.");
                System.exit(1);
            }

            // Upload product
            uploadDir("");

            // Upload product metadata
            uploadProductMetadata();

            // Register with global index
            manager.registerProduct(product);
            LOG.log(Level.INFO, "Product upload finished.");

            // Shut down the I/O executor
            ioExecutor.shutdown();

        } catch (IOException e) {
            LOG.log(Level.ERROR, "Product upload failed.", e);
        }
    }


    private void uploadDir(String relativeDir) throws IOException {
        File srcDir = new File(addonDir, relativeDir);
        LOG.info("Processing directory: /" + relativeDir);

        for(File file: srcDir.listFiles()) {
            // Builds the storage-relative path from the directory prefix. With a '/' separator,
            // top-level a.txt gives '/a.txt' and Sub/a.txt gives '/Sub/a.txt'; the leading
            // separator is then removed, yielding 'a.txt' and 'Sub/a.txt'.
            String relativePath = relativeDir.replace(File.separator, productStorage.getSeparator())
                    + productStorage.getSeparator() + file.getName();

            // remove leading root
            if(relativePath.startsWith(productStorage.getSeparator())) {
                relativePath = relativePath.substring(productStorage.getSeparator().length());
            }

            if(!file.isDirectory()) {
                LOG.info("Processing file: " + relativePath);
                byte [] md5sum;
                try (FileInputStream in = new FileInputStream(new File(addonDir, relativePath))) {
                    md5sum = DigestUtils.md5(in);
                }
                String md5sumHex = ProductDownloader.bytesToHex(md5sum);
                boolean skip = false;

                // Check if file allready exists in a previous version
                for(Version v:allVersions) {
                    // A file whose path existed in a stored version with the same MD5 is not
                    // uploaded again; that old entry, still naming the version holding the data,
                    // is copied into the new map, and the first match ends the search.
                    FileEntry ve = allEntries.get(v).get(relativePath);
                    if(ve != null && md5sumHex.equals(ve.getMd5sum())) {
                        skip = true;
                        entries.put(relativePath, ve);
                        break;
                    }
                }

                if(!skip) {
                    FileInputStream in = null;

                    // Upload compressed file in new dir
                    File srcFile = new File(addonDir, relativePath);
                    in = new FileInputStream(srcFile);
                    // New files go under '<version><separator><relativePath>', so each version
                    // keeps its own payload folder.
                    OutputStream payload = productStorage.getFileOutputStream(version.toString()
                            + productStorage.getSeparator() + relativePath);
                    // The counter sits between gzip and the storage stream, so it counts
                    // compressed bytes, which become the entry's download size.
                    CountingOutputStream cout = new CountingOutputStream(payload);

                    GZIPOutputStream gzos = new GZIPOutputStream(cout);

                    try {
                        IOUtils.copy(in, gzos);
                        gzos.flush();
                    } finally {
                        in.close();
                        // Closing the gzip stream writes its trailer; the count is read only
                        // afterwards, so it includes every compressed byte.
                        gzos.close();
                    }

                    // Constructor order is disk size then download size: the source length and the
                    // compressed count.
                    FileEntry fe = new FileEntry(md5sumHex, version, srcFile.length(), cout.getBytesWritten());
                    LOG.info("Added " + relativePath + ", md5: " + ProductManager.bytesToHex(md5sum));
                    entries.put(relativePath, fe);
                }
            }
            else {
                // Process dir recursivly
                uploadDir(relativeDir + File.separator + file.getName());
            }
        }
    }

    /**
     * uploadAddon shuts this two-thread pool down after a successful upload.
     */
    ExecutorService ioExecutor = Executors.newFixedThreadPool(2);


    /**
     * Writes the new version's entries.json before versions.json lists that version; the set is
     * extended in place, so allVersions includes the new version afterwards.
     */
    private void uploadProductMetadata() throws IOException {
        // Upload new entries
        ProductManager.uploadObjectAsJson(productStorage,
                version.toString() + productStorage.getSeparator() + "entries.json", entries);

        // upload versions
        allVersions.add(version);
        ProductManager.uploadObjectAsJson(productStorage, "versions.json", allVersions);
    }


}
