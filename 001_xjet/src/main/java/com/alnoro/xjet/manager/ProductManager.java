/*
 * Keeps the catalog of products offered through remote storage and the set of products installed
 * under an X-Plane home directory. The catalog comes from products.json in the storage named by
 * XJET_SIGNATURE, is loaded lazily and is kept until registerProduct re-pulls it. Each product's
 * own storage holds versions.json, and under each version a gzipped properties file and
 * entries.json. Installed products are found by scanning plugin, aircraft and scenery folders, and
 * the result is cached until clearInstalledProductsCache. Asynchronous work runs on one shared
 * pool, and the storage-backed methods need setStorageFactory to have been called first.
 */
package com.alnoro.xjet.manager;

import com.alnoro.jxplm.JXPLM;
import com.alnoro.util.SingleServiceLoader;
import com.alnoro.util.XPlaneFilesUtil;
import com.alnoro.xjet.drm.XJetDRM;
import com.alnoro.xjet.product.FileEntry;
import com.alnoro.xjet.product.Product;
import com.alnoro.xjet.product.ProductListEntry;
import com.alnoro.xjet.product.Version;
import com.alnoro.xjet.storage.Storage;
import com.alnoro.xjet.storage.StorageFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductManager {

    private static final Logger LOG = LogManager.getLogger(ProductManager.class.getSimpleName());

    private static final String XPLANE_AIRCRAFT_DIR = "Aircraft";
    public static final String XPLANE_SCENERY_DIR = "Custom Scenery";

    final static String FILE_PRODUCT_LIST_KEY = "products.json";
    final static String FILE_ENTIRES_KEY = "entries.json";
    final static String FILE_VERSIONS_KEY = "versions.json";
    final static String FILE_ORBX_LICENSE = "install.key";

    /**
     * Shared pool for the async lookups here and, via getExecutor, for the uninstaller's deletion
     * task.
     */
    protected ExecutorService ioExecutor = Executors.newFixedThreadPool(10);
    /**
     * Notified from pool threads by getAvailableProduct.
     */
    private List<ProductManagerListener> listeners = new LinkedList<>();

    StorageFactory sf;
    /**
     * Holds products already parsed by getAvailableProduct, keyed by signature, so a repeated
     * request does no storage read.
     */
    Map<String, Product> availableProductCache = new ConcurrentHashMap<>();
    /**
     * Null means not pulled yet; each pullProductList replaces the whole map.
     */
    Map<String, ProductListEntry> availableProductEntries = null;
    /**
     * Null until the first getInstalledProducts scan and again after clearInstalledProductsCache.
     */
    Map<String, Product> installedProducts;


    private File xplaneHome;
    private static ProductManager instance;
    private ProductManagerSettings settings;

    public ProductManager(File xplaneHome) {
        this.xplaneHome = xplaneHome;
        this.settings = new ProductManagerSettings();
    }

    public void setStorageFactory(StorageFactory sf) {
        this.sf = sf;
    }

    /**
     * Setters return modified copies and leave the current object unchanged, so a change takes
     * effect only when the copy is passed to ProductManager.setSettings, which also persists it.
     */
    public class ProductManagerSettings {
        public static final String XPLANE_INTEGRATION_PROP = "enableXPlaneIntegration";
        public static final String ENABLE_CHECKING_PROP = "enableAutomaticChecking";

        private boolean enableXPlaneIntegration = true;
        private boolean enableAutomaticChecking = true;

        /**
         * A missing settings file keeps both flags at their true defaults; a read error is logged
         * and also leaves the defaults.
         */
        public ProductManagerSettings() {
            File file = getSettingsFile();
            try {
                if (!file.isFile()) {
                    return;
                }

                Properties props = new Properties();
                props.load(new FileInputStream(file));
                // The comparison ignores case, so "TRUE" enables the flag while "yes" or "1"
                // disables it; an absent key counts as true.
                enableXPlaneIntegration = "true".equals(props.getProperty(XPLANE_INTEGRATION_PROP, "true").toLowerCase());
                enableAutomaticChecking = "true".equals(props.getProperty(ENABLE_CHECKING_PROP, "true").toLowerCase());
            } catch (IOException e) {
                LOG.log(Level.WARN, "Could not read Product Manager settings.", e);
            }
        }

        private void save() throws IOException {
            File    file = getSettingsFile();
            Properties props = new Properties();
            props.setProperty(XPLANE_INTEGRATION_PROP, enableXPlaneIntegration ? "true" : "false");
            props.setProperty(ENABLE_CHECKING_PROP, enableAutomaticChecking ? "true" : "false");
            props.store(new FileOutputStream(file), "Alnoro Product Manager settins file");
        }

        public boolean getXPlaneIntegrationEnabled() {
            return enableXPlaneIntegration;
        }

        public boolean getAutomaticCheckingEnabled() {
            return enableAutomaticChecking;
        }

        /**
         * Returns a copy with only this flag changed; the original object still reports the old
         * value.
         */
        public ProductManagerSettings setXPlaneIntegrationEnabled(boolean enable) {
            ProductManagerSettings newSettings = new ProductManagerSettings(this);
            newSettings.enableXPlaneIntegration = enable;
            return newSettings;
        }

        public ProductManagerSettings setAutomaticCheckingEnabled(boolean enable) {
            ProductManagerSettings newSettings = new ProductManagerSettings(this);
            newSettings.enableAutomaticChecking = enable;
            return newSettings;
        }

        private ProductManagerSettings(ProductManagerSettings settings) {
            enableAutomaticChecking = settings.enableAutomaticChecking;
            enableXPlaneIntegration = settings.enableXPlaneIntegration;
        }

    }

    public ProductManagerSettings getSettings() {
        return settings;
    }

    /**
     * Saving comes first, so if writing the file throws, the current settings stay in place.
     */
    public void setSettings(ProductManagerSettings settings) throws IOException {
        settings.save();
        this.settings = settings;
    }

    /**
     * Creates the instance on the first call only, so later calls ignore their xplaneHome
     * argument. The storage factory is loaded unless running inside X-Plane with integration
     * disabled, in which case it stays unset.
     */
    public static ProductManager getInstance(File xplaneHome) {

        if (instance == null) {
            instance = new ProductManager(xplaneHome);
            if (!JXPLM.getPluginHelper().isInsideXPlane() || instance.settings.enableXPlaneIntegration) {
                instance.setStorageFactory(SingleServiceLoader.loadService(StorageFactory.class));
            }
        }

        return instance;
    }

    ExecutorService getExecutor() {
        return ioExecutor;
    }

    public File getXPlaneHome() {
        return xplaneHome;
    }

    /**
     * A missing products.json yields an empty catalog, not an error; otherwise the JSON object is
     * read as a map from signature to list entry.
     */
    private void pullProductList() throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        Storage xjetStorage = sf.getStorage(XJET_SIGNATURE);
        if (!xjetStorage.fileExists(FILE_PRODUCT_LIST_KEY)) {
            availableProductEntries = new HashMap<>();
            return;
        }

        InputStream is = xjetStorage.getFileInputStream(FILE_PRODUCT_LIST_KEY);
        TypeFactory typeFactory = mapper.getTypeFactory();
        availableProductEntries = mapper.readValue(is, typeFactory.constructMapType(HashMap.class, typeFactory.constructType(String.class), typeFactory.constructType(ProductListEntry.class)));

    }

    /**
     * Pulls the catalog on first use and then serves the cached map until registerProduct pulls it
     * again.
     */
    public synchronized Map<String, ProductListEntry> getAvailalbeProductEntries()
            throws IOException {

        if (availableProductEntries == null) {
            pullProductList();
        }

        return availableProductEntries;

    }

    public ProductListEntry getAvaiableProductEntry(String signature)
            throws IOException {

        if (availableProductEntries == null) {
            pullProductList();
        }

        return availableProductEntries.get(signature);
    }

    /**
     * Runs on the pool and notifies every listener on both cache hits and fresh loads. A signature
     * absent from the catalog has no list entry, so the returned Future completes with an
     * exception.
     */
    public Future<Product> getAvailableProduct(final String signature) {
        return ioExecutor.submit(new Callable<Product>() {

            @Override
            public Product call() throws Exception {
                Product product = availableProductCache.get(signature);
                if (product != null) {

                    for (ProductManagerListener listener: listeners) {
                        listener.availableProductDownloaded(product);
                    }

                    return product;
                }

                ProductListEntry ple = getAvaiableProductEntry(signature);
                Storage productStorage = sf.getStorage(signature);

                // The key joins the catalog version and the file name, e.g. version 1.2.0 with
                // separator "/" reads "1.2.0/xjet-product.properties"; the content is
                // gzip-compressed.
                InputStream is = productStorage.getFileInputStream(ple.version + productStorage.getSeparator() + "xjet-product.properties");
                GZIPInputStream zipStream = new GZIPInputStream(is);

                Properties props = new Properties();
                props.load(zipStream);

                product = new Product(props);

                zipStream.close();

                availableProductCache.put(signature, product);
                for (ProductManagerListener listener: listeners) {
                    listener.availableProductDownloaded(product);
                }

                return product;
            }
        });
    }

    /**
     * Returns the versions in Version's natural order; a product without versions.json gets an
     * empty set.
     */
    public SortedSet<Version> getProductVersions(String signature) throws IOException {
        Storage productStorage = sf.getStorage(signature);
        if (!productStorage.fileExists(FILE_VERSIONS_KEY)) {
            return new TreeSet<>();
        }

        InputStream is = productStorage.getFileInputStream(FILE_VERSIONS_KEY);

        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(is, mapper.getTypeFactory().constructCollectionType(TreeSet.class, Version.class));
    }

    /**
     * Reads the per-version entries.json, e.g. "1.2.0/entries.json", mapping each file's relative
     * key to its entry; the uninstaller matches its file keys against these.
     */
    public Map<String, FileEntry> getProductFileEntries(String signature, Version version) throws IOException {
        Storage productStorage = sf.getStorage(signature);

        InputStream is = productStorage.getFileInputStream(version.toString() + productStorage.getSeparator() + FILE_ENTIRES_KEY);

        ObjectMapper mapper = new ObjectMapper();
        TypeFactory typeFactory = mapper.getTypeFactory();
        return mapper.readValue(is, typeFactory.constructMapType(HashMap.class, typeFactory.constructType(String.class), typeFactory.constructType(FileEntry.class)));
    }

    /**
     * Folders are scanned in the order plugins, aircraft, scenery, so when two folders carry the
     * same signature the later one wins in the map. The returned collection is a view of the
     * cache, not a copy.
     */
    public synchronized Collection<Product> getInstalledProducts() {
        if (installedProducts != null) {
            return installedProducts.values();
        }

        installedProducts = new HashMap<>();
        LinkedList<Product> builtinProducts = new LinkedList<>();

        File pluginsPath = new File(new File(xplaneHome, "Resources"), "plugins");
        scanForAddons(pluginsPath, builtinProducts, false);
        // Only the aircraft folder is scanned recursively, so products nested in subfolders there
        // are found.
        scanForAddons(new File(xplaneHome, XPLANE_AIRCRAFT_DIR), builtinProducts, true);
        scanForAddons(new File(xplaneHome, XPLANE_SCENERY_DIR), builtinProducts, false);

        for (Product product: builtinProducts) {
            installedProducts.put(product.getSignature(), product);
        }

        return installedProducts.values();
    }

    /**
     * Triggers the installed scan if needed and searches linearly; returns null when no installed
     * product has the signature.
     */
    public Product getInstalledProduct(String signature) {
        for (Product product: getInstalledProducts()){
            if (signature.equals(product.getSignature())){
                return product;
            }
        }

        return null;
    }

    /**
     * Only subdirectories are examined. A directory holding a product file is taken as a product
     * and not descended into; other directories are descended only when recursiveScan is set.
     * listFiles returning null is treated as nothing to scan.
     */
    private void scanForAddons(File dir, List<Product> list, boolean recursiveScan) {
        if (!dir.exists()) {
            return;
        }

        File [] files = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (files == null) {
            return;
        }

        for (File file: files) {
            Product product = checkDir(file);
            if (product != null) {
                list.add(product);
            } else if (recursiveScan) {
                scanForAddons(file, list, true);
            }
        }
    }

    /**
     * Returns null when the directory has no xjet-product.properties or when reading it fails. The
     * store tag defaults to "XORG" and is replaced when an install.key file is present, whose JSON
     * "serial" field becomes the product's serial number.
     */
    private Product checkDir(File dir) {

        File propertiesFile = new File(dir, "xjet-product.properties");
        if (!propertiesFile.isFile()) return null;

        try {
            Properties props = new Properties();
            props.load(new FileInputStream(propertiesFile));

            Product product = new Product(props);
            product.setInstallPath(dir);
            product.setStore("XORG");

            File orbxFile = new File(dir, FILE_ORBX_LICENSE);
            if (orbxFile.exists()){
                product.setStore("ORBX");

                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> licenseInfo = mapper.readValue(orbxFile, HashMap.class);
                product.setSerialNumber(licenseInfo.get("serial").toString());
            }

            return product;

        } catch (IOException e) {
            LOG.error("Could not read product definition file, ignoring: " + propertiesFile.getAbsolutePath(), e);

            return null;
        }
    }

    public ProductDownloader downloadProducts(Product [] products) {
        return new ProductDownloader(products, this);
    }

    /**
     * Returns an uninstaller; removeAll chooses between deleting every file under the install
     * directory and only the files listed in the product's entries.
     */
    public ProductUpdater uninstallProducts(Product [] products, boolean removeAll) {
        return new ProductUninstaller(products, this, removeAll);
    }

    /**
     * Resolves dependencies to a fixed point: each pass iterates over the current set and adds any
     * missing dependency, and the loop ends once a pass adds nothing. For A depending on B and B
     * on C, pass one adds B, pass two adds C and pass three adds nothing. The product itself,
     * taken from its catalog entry, is part of the result, so its signature must be in the
     * catalog.
     */
    public Collection<Product> getProductDependencies(Product product, boolean locallyMatchedOnly) throws IOException {
        // Called for its side effect of filling installedProducts, which the loop reads directly.
        getInstalledProducts();

        Map<String, Product> deps = new HashMap<>();

        deps.put(product.getSignature(), getAvailalbeProductEntries().get(product.getSignature()).toProduct(product.getSignature()));

        int oldDepsSize;
        do {
            oldDepsSize = deps.size();
            // iterate over a snapshot, new dependencies are added to deps inside the loop
            for (Product depCandidate : new ArrayList<>(deps.values())) {
                for (Entry<String, Version> dep : depCandidate.getDependencies().entrySet()) {
                    if (deps.containsKey(dep.getKey())) {
                        continue;
                    }

                    String depSignature = dep.getKey();

                    // installed takes prioerity
                    if (locallyMatchedOnly && installedProducts.containsKey(depSignature)) {
                        deps.put(depSignature, installedProducts.get(depSignature));
                        continue;
                    }

                    ProductListEntry availableDepEntry = getAvailalbeProductEntries().get(depSignature);

                    if (availableDepEntry != null) {
                        deps.put(depSignature, availableDepEntry.toProduct(depSignature));
                        continue;
                    }

                    // An unresolved dependency is skipped, not fatal, and is warned about again on
                    // each later pass.
                    LOG.warn("Product dependency not available: " + depSignature);
                }
            }
        } while (deps.size() > oldDepsSize);

        return deps.values();
    }

    /**
     * Writes the object as indented JSON and closes the stream, which the storage may need to
     * complete the upload.
     */
    public static void uploadObjectAsJson(Storage storage, String fileKey, Object obj) throws IOException {
        OutputStream os = storage.getFileOutputStream(fileKey);

        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.writeValue(os, obj);
        os.close();
    }

    /**
     * Re-pulls the catalog first, so the entry is added to the current remote list rather than a
     * stale cache, then uploads the whole map; an existing entry with the same signature is
     * replaced.
     */
    public void registerProduct(Product product) throws IOException {
        pullProductList();

        this.availableProductEntries.put(product.getSignature(), new ProductListEntry(
                product.getPublisher(),
                product.getName(),
                product.getType(),
                product.getVersion().toString(),
                product.getDepString(),
                product.getInstallDir(),
                product.getDRM().getStatus() != XJetDRM.ActivationStatus.NOT_PROTECTED));

        uploadObjectAsJson(sf.getStorage(XJET_SIGNATURE), FILE_PRODUCT_LIST_KEY, availableProductEntries);
    }

    /**
     * Storage name that holds the shared catalog file.
     */
    public final static String XJET_SIGNATURE = "com.alnoro.xjet.v20";

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example the bytes 0x0A
     * and 0xFF become "0AFF", because masking with 0xFF turns the negative byte -1 into 255.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The next getInstalledProducts call rescans the folders.
     */
    public void clearInstalledProductsCache() {
        installedProducts = null;
    }


    /**
     * Both this file and the settings file sit in the global/manager folder under the XJet
     * directory.
     */
    private File getLockFile() {
        File managerDir = XPlaneFilesUtil.getSubDir(new XPlaneFilesUtil(xplaneHome).getXJetDir(), "global", "manager");

        return new File(managerDir, "lastrun.txt");
    }

    private File getSettingsFile() {
        File managerDir = XPlaneFilesUtil.getSubDir(new XPlaneFilesUtil(xplaneHome).getXJetDir(), "global", "manager");

        return new File(managerDir, "settings.properties");
    }

    /**
     * First run means the timestamp file has never been written by setLastRun.
     */
    public boolean isFirstRun() {
        return !getLockFile().exists();
    }

    /**
     * Returns the stored epoch milliseconds, or 0 when the file is missing or its first line
     * cannot be parsed.
     */
    public long getLastRun() {
        File runFile = getLockFile();
        if (!getLockFile().exists()) {
            return 0L;
        }

        try {
            BufferedReader br = new BufferedReader(new FileReader(runFile));
            String line = br.readLine();
            return Long.valueOf(line);
        } catch (Exception e) {
            LOG.log(Level.ERROR, "Could not read Product Manager last run timestamp.", e);
            return 0L;
        }
    }

    public void setLastRun() throws IOException {
        File runFile = getLockFile();
        PrintWriter out = new PrintWriter(runFile);
        out.println(System.currentTimeMillis());
        out.close();
    }

    /**
     * Runs on the pool and returns true as soon as one installed product needs attention: a
     * download lock, a catalog version newer than the installed one, or a required activation.
     * Products after that one are not checked.
     */
    public Future<Boolean> isUpdateAvailable() {
        LOG.info("Updates checking started.");

        return ioExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean ret = doCheckUpdate();

                LOG.info("Updates checking finished. Updates available: " + String.valueOf(ret));

                return ret;
            }

            private boolean doCheckUpdate() throws Exception {
                Collection<Product> products = getInstalledProducts();
                Map<String, ProductListEntry> entries = getAvailalbeProductEntries();

                for (Product product: products) {
                    if (product.hasDownloadLock()) return true;

                    ProductListEntry entry = entries.get(product.getSignature());
                    // For installed 1.0 against catalog 1.1, compareTo is negative, so an update
                    // is reported; products absent from the catalog skip this check.
                    if (entry != null && product.getVersion().compareTo(new Version(entry.version)) < 0) {
                        return true;
                    }

                    // The DRM status is refreshed before it is read, so a stale status does not
                    // decide the result.
                    product.getDRM().checkStatus();
                    if (product.getDRM().getStatus() == XJetDRM.ActivationStatus.ACTIVATION_REQUIRED) {
                        return true;
                    }
                }

                return false;
            }
        });
    }


    /**
     * Runs synchronously and, for installed products with the install.key store tag whose DRM
     * requires activation, activates with the stored serial and waits up to 60 seconds each. A
     * failure or timeout is logged and the loop moves to the next product.
     */
    public void checkOrbxLicenses() {
        for (Product product: getInstalledProducts()) {
            if (!"ORBX".equals(product.getStore())) continue;

            XJetDRM drm = product.getDRM();
            if (drm.getStatus() != XJetDRM.ActivationStatus.ACTIVATION_REQUIRED) continue;


            try {
                LOG.info("Activating " + product.getSignature() + " with ORBX serial.");
                Future<?> status = drm.activate(product.getSerialNumber());
                status.get(60, TimeUnit.SECONDS);
                // Statuses other than the three listed are not logged.
                switch (drm.getStatus()) {
                    case ACTIVATED:
                        LOG.info("Product activated.");

                        break;
                    case ACTIVATION_FAILED:
                        LOG.info("Activating failed.");
                        break;
                    case ACTIVATION_ERROR:
                        LOG.info("Error during activation.");
                        break;
                }
            } catch (Exception e) {
                LOG.error("Error during activation.", e);
            }
        }
    }

    public void addListener(ProductManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProductManagerListener listener) {
        listeners.remove(listener);
    }

}
