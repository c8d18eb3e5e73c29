/*
 * Runs the life of one scenery product end to end, with tests ordered by @Order and sharing static
 * state: the origin folder the upload tool writes, the X-Plane home, the CDN server and the first
 * ProductManager. setUp stages versions 1.0 and 2.0 as folders of files. upload runs
 * ProductUploader in a separate JVM that writes into origin, while managers in this JVM read the
 * same data back over HTTPS from the CDN server. run and await drive each ProductUpdater from init
 * through READY to FINISHED or FAILED by polling its state. Each test relies on what earlier ones
 * uploaded, installed or deleted.
 */
package com.alnoro.xjet.storage.cf;

import static org.junit.jupiter.api.Assertions.*;

import com.alnoro.jxplm.JXPLMPlugin;
import com.alnoro.jxplm.sim.Host;
import com.alnoro.stubs.cdn.CdnServer;
import com.alnoro.util.SingleServiceLoader;
import com.alnoro.util.XPlaneFilesUtil;
import com.alnoro.xjet.AbstractXJetPlugin;
import com.alnoro.xjet.GlobalPlugin;
import com.alnoro.xjet.manager.ProductDownloader;
import com.alnoro.xjet.manager.ProductManager;
import com.alnoro.xjet.manager.ProductUpdater;
import com.alnoro.xjet.manager.ProductUpdater.UpdateState;
import com.alnoro.xjet.manager.ProductUploader;
import com.alnoro.xjet.product.Product;
import com.alnoro.xjet.product.Version;
import com.alnoro.xjet.storage.StorageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The product jobs in the order they happen: version 1 is uploaded with the upload tool, listed and
 * installed through CloudFrontStorage and the CDN stand-in; version 2 is uploaded, found by the
 * update check at GlobalPlugin's start, installed over version 1, then uninstalled; downloads over
 * a connection that drops once and of a missing file; version 3, naming release notes it does not
 * ship, is uploaded and installed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductJobsTest {

    /**
     * The product signature used for every staged version, and the top folder of the product under
     * origin.
     */
    static final String SIG = "com.example.airport";

    /**
     * One temporary folder for the whole class, so origin, staging and X-Plane folders carry over
     * from one ordered test to the next.
     */
    @TempDir
    static Path tmp;
    /**
     * origin is the storage folder, home the X-Plane folder, and installDir the folder inside home
     * where the scenery ends up.
     */
    static File origin, home, installDir;
    static CdnServer cdn;
    /** Session of the first X-Plane run: a manager built the way the upload tool builds one. */
    static ProductManager firstRun;

    @BeforeAll
    static void setUp() throws Exception {
        origin = tmp.resolve("origin").toFile();
        home = tmp.resolve("X-Plane").toFile();
        installDir = new File(home, "Custom Scenery/Example Airport");
        Host.setXPlaneHome(home);
        File keyStore = tmp.resolve("cdn.p12").toFile();
        cdn = new CdnServer(origin, 0, keyStore);
        // The server's key store also serves as the trust store, so HTTPS connections from this
        // JVM accept its certificate.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", CdnServer.STORE_PASSWORD);
        // getPort gives the port the server listens on, which every CloudFrontStorage reads
        // through cdnDomain.
        System.setProperty("xjet.storage.cdnDomain", "localhost:" + cdn.getPort());
        // Zurich is an existing pack entry; installsVersion1 checks that a line for the new pack
        // is added to this file.
        write(new File(home, "Custom Scenery/scenery_packs.ini"), "I\n1000 Version\nSCENERY\n\nSCENERY_PACK Custom Scenery/Zurich/\n");
        // Both versions share an identical library.txt and differ in apt.dat; 1.0 adds old.obj and
        // 2.0 adds new.obj, which the reuse, update and removal checks rest on.
        stage("1.0", "Earth nav data/apt.dat", "v1 airport", "objects/old.obj", "old");
        stage("2.0", "Earth nav data/apt.dat", "v2 airport", "objects/new.obj", "new");
    }

    @AfterAll
    static void tearDown() {
        // Stops the CDN server after the last test.
        cdn.stop();
    }

    static void stage(String version, String... files) throws IOException {
        File dir = tmp.resolve("stage/" + version).toFile();
        write(new File(dir, Product.PRODUCT_PROPS_FILE), "signature=" + SIG + "\nname=Example Airport\npublisher=Example\n"
                + "type=Scenery\ninstallDir=Example Airport\nversion=" + version + "\n");
        write(new File(dir, "library.txt"), "unchanged");
        // files holds path and content pairs (even indexes are paths, odd ones contents), so an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            write(new File(dir, files[i]), files[i + 1]);
        }
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Runs the upload tool in a JVM of its own whose storage is the folder-backed stand-in. */
    static void upload(String version) throws Exception {
        List<String> cp = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        // Drops the class path entry holding CloudFrontStorageFactory and adds the compiled
        // classes of the stubs storage module, so the tool's storage writes into the origin
        // folder.
        cp.remove(new File(CloudFrontStorageFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        cp.add(new File("../stubs/storage/target/classes").getAbsolutePath());
        // The tool reads the staged version from addonDir; inheritIO shows its output in the test
        // log, and a nonzero exit fails the test.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", String.join(File.pathSeparator, cp),
                "-Dxjet.storage.origin=" + origin, "-Dxjet.stageDir=" + tmp.resolve("stage"), "-Dxplane.home=" + home,
                "-Dxjet.storage.addonDir=" + tmp.resolve("stage/" + version), ProductUploader.class.getName()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    static UpdateState run(ProductUpdater updater) throws InterruptedException {
        // init must reach READY before start; a failed preparation fails this assertion rather
        // than a later one.
        updater.init();
        assertEquals(UpdateState.READY, await(updater, UpdateState.READY, UpdateState.FAILED));
        updater.start();
        return await(updater, UpdateState.FINISHED, UpdateState.FAILED);
    }

    static UpdateState await(ProductUpdater updater, UpdateState... ends) throws InterruptedException {
        // Waits at most 600 × 50 ms, which is 30 seconds; on timeout the current, non-final state
        // is returned and the caller's assertion reports it.
        for (int i = 0; i < 600 && !Arrays.asList(ends).contains(updater.getState()); i++) {
            Thread.sleep(50);
        }
        return updater.getState();
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** Whether a download worker is still running. */
    static boolean downloading() {
        // Looks for a frame of ProductDownloader.download on any live thread;
        // missingFileIsReported uses it to see workers end after a failure.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame ->
                frame.getClassName().equals(ProductDownloader.class.getName()) && frame.getMethodName().equals("download"));
    }

    @Test
    @Order(1)
    void uploadToolStoresVersion1() throws Exception {
        upload("1.0");
        // Files are stored gzip-compressed, so library.txt is unpacked before its content is
        // compared.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(origin, SIG + "/1.0/library.txt")))) {
            assertEquals("unchanged", new String(in.readAllBytes()));
        }
        assertTrue(new File(origin, SIG + "/1.0/entries.json").isFile());
        assertTrue(read(new File(origin, SIG + "/versions.json")).contains("1.0"));
        // versions.json lists the product's versions, and products.json under com.alnoro.xjet.v20
        // is the catalogue that names the product.
        assertTrue(read(new File(origin, "com.alnoro.xjet.v20/products.json")).contains(SIG));
    }

    @Test
    @Order(2)
    void catalogueListsVersion1() throws Exception {
        // Kept in firstRun for the install and for reading entries after the second upload.
        firstRun = new ProductManager(home);
        // The factory is found by the service loader on this JVM's class path, which still holds
        // this module's classes.
        firstRun.setStorageFactory(SingleServiceLoader.loadService(StorageFactory.class));

        assertEquals("1.0", firstRun.getAvailalbeProductEntries().get(SIG).version);
        assertEquals(Set.of(new Version("1.0")), firstRun.getProductVersions(SIG));
        Product product = firstRun.getAvailableProduct(SIG).get();
        assertEquals("Example Airport", product.getName());
        // The four files are the product properties, library.txt and the two version 1.0 files.
        assertEquals(Set.of("xjet-product.properties", "library.txt", "Earth nav data/apt.dat", "objects/old.obj"),
                firstRun.getProductFileEntries(SIG, new Version("1.0")).keySet());
        // With false the result holds just the product itself.
        assertEquals(List.of(product), new ArrayList<>(firstRun.getProductDependencies(product, false)));
    }

    @Test
    @Order(3)
    void installsVersion1() throws Exception {
        Product product = firstRun.getAvailalbeProductEntries().get(SIG).toProduct(SIG);
        // installDir in the staged properties names Example Airport, the folder the checks below
        // read.
        product.setDefaultInstallPath(home);
        ProductUpdater download = firstRun.downloadProducts(new Product[]{product});

        assertEquals(UpdateState.FINISHED, run(download));
        // Four files as catalogued, none left to fetch once FINISHED.
        assertEquals(4, download.getTotalFiles());
        assertEquals(0, download.getRemainingFiles());
        assertEquals(0, download.getRemainingBytes());
        assertEquals("v1 airport", read(new File(installDir, "Earth nav data/apt.dat")));
        assertTrue(read(new File(home, "Custom Scenery/scenery_packs.ini")).contains("SCENERY_PACK Custom Scenery/Example Airport/\n"));
        assertEquals(new Version("1.0"), firstRun.getInstalledProduct(SIG).getVersion());
        // The download lock is gone after a finished install; missingFileIsReported checks it
        // stays after a failure.
        assertFalse(firstRun.getInstalledProduct(SIG).hasDownloadLock());
    }

    @Test
    @Order(4)
    void uploadToolStoresVersion2ReusingUnchangedFiles() throws Exception {
        upload("2.0");
        assertTrue(new File(origin, SIG + "/2.0/objects/new.obj").isFile());
        // library.txt is unchanged from 1.0, so 2.0 stores no copy and its entry points back to
        // version 1.0.
        assertFalse(new File(origin, SIG + "/2.0/library.txt").exists());
        assertEquals(new Version("1.0"), firstRun.getProductFileEntries(SIG, new Version("2.0")).get("library.txt").getVersion());
        assertEquals(Set.of(new Version("1.0"), new Version("2.0")), firstRun.getProductVersions(SIG));
    }

    /** The add-on manager that GlobalPlugin opens when the update check finds something. */
    public static class ManagerPlugin extends AbstractXJetPlugin {
        /**
         * volatile so a write by whichever thread starts the plugin is seen by the polling test
         * thread.
         */
        static volatile boolean started;

        @Override
        public boolean start() {
            started = true;
            return true;
        }

        @Override
        public void stop() {
        }

        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public void receiveMessage(int from, long message, Object param) {
        }
    }

    @Test
    @Order(5)
    void updateCheckAtGlobalPluginStartFindsVersion2() throws Exception {
        // The manager add-on is placed in global/manager of the XJet folder, and its properties
        // name ManagerPlugin as the plugin class.
        File managerDir = new File(new XPlaneFilesUtil(home).getXJetDir(), "global/manager");
        write(new File(managerDir, "xjet.properties"), "com.alnoro.xjet.plugin.class=" + ManagerPlugin.class.getName() + "\n");
        // Not the first run, and the last one long ago: only an update opens the manager.
        write(new File(managerDir, "lastrun.txt"), "0\n");
        File pluginFile = new File(home, "Resources/plugins/xjet/64/lin.xpl");
        write(pluginFile, "");

        JXPLMPlugin plugin = Host.load(GlobalPlugin.class.getName(), pluginFile);
        assertTrue(plugin.start());
        // The check runs in the background; its answer is taken up when the user plane loads.
        for (int i = 0; i < 200 && !ManagerPlugin.started; i++) {
            Thread.sleep(50);
            // The message is resent on each pass, up to 200 × 50 ms (10 seconds), until
            // ManagerPlugin has started.
            plugin.receiveMessage(0, 102, 0);
        }
        // Stopping before the assertion leaves the plugin stopped whether or not the assertion
        // passes.
        plugin.stop();
        assertTrue(ManagerPlugin.started);
    }

    @Test
    @Order(6)
    void updatesToVersion2() throws Exception {
        ProductManager pm = ProductManager.getInstance(home);
        // Downloading the installed product brings it to the latest catalogued version, 2.0.
        ProductUpdater download = pm.downloadProducts(new Product[]{pm.getInstalledProduct(SIG)});

        assertEquals(UpdateState.FINISHED, run(download));
        // library.txt is unchanged and stays as it is.
        assertEquals(3, download.getTotalFiles());
        assertEquals("v2 airport", read(new File(installDir, "Earth nav data/apt.dat")));
        assertTrue(new File(installDir, "objects/new.obj").isFile());
        // old.obj is not part of 2.0 and is removed from the install.
        assertFalse(new File(installDir, "objects/old.obj").exists());
        assertEquals(new Version("2.0"), pm.getInstalledProduct(SIG).getVersion());
    }

    @Test
    @Order(7)
    void uninstalls() throws Exception {
        ProductManager pm = ProductManager.getInstance(home);

        assertEquals(UpdateState.FINISHED, run(pm.uninstallProducts(new Product[]{pm.getInstalledProduct(SIG)}, false)));
        // After a finished uninstall the product is no longer registered, and its files and the
        // emptied objects folder are gone.
        assertNull(pm.getInstalledProduct(SIG));
        assertFalse(new File(installDir, "library.txt").exists());
        assertFalse(new File(installDir, "objects").exists());
    }

    @Test
    @Order(8)
    void settingsAndLastRunAreKept() throws Exception {
        File otherHome = tmp.resolve("other X-Plane").toFile();
        ProductManager pm = new ProductManager(otherHome);
        // A folder never used before counts as a first run with a last run of 0.
        assertTrue(pm.isFirstRun());
        assertEquals(0, pm.getLastRun());

        long before = System.currentTimeMillis();
        pm.setLastRun();
        pm.setSettings(pm.getSettings().setAutomaticCheckingEnabled(false));

        // A fresh manager over the same folder shows both values were stored and read back, not
        // just held in memory.
        ProductManager next = new ProductManager(otherHome);
        assertFalse(next.isFirstRun());
        assertTrue(next.getLastRun() >= before);
        assertFalse(next.getSettings().getAutomaticCheckingEnabled());
        // A setting left unchanged keeps its default, here X-Plane integration on.
        assertTrue(next.getSettings().getXPlaneIntegrationEnabled());
    }

    @Test
    @Order(9)
    void entryWhoseFirstOpeningFailsIsDownloadedOnRetry() throws Exception {
        File otherHome = tmp.resolve("retry X-Plane").toFile();
        ProductManager pm = new ProductManager(otherHome);
        AtomicBoolean dropped = new AtomicBoolean();
        // The connection to the CDN drops once, when apt.dat is first opened.
        pm.setStorageFactory(name -> new CloudFrontStorage(System.getProperty("xjet.storage.cdnDomain"), name, "test",
                CloudFrontStorageFactory.privateKey) {
            @Override
            public InputStream getFileInputStream(String path) throws IOException {
                if (path.endsWith("apt.dat") && !dropped.getAndSet(true)) {
                    throw new IOException("Connection reset");
                }
                return super.getFileInputStream(path);
            }
        });
        // The latest catalogued entry is 2.0 at this point, hence v2 airport below.
        Product product = pm.getAvailalbeProductEntries().get(SIG).toProduct(SIG);
        product.setDefaultInstallPath(otherHome);

        assertEquals(UpdateState.FINISHED, run(pm.downloadProducts(new Product[]{product})));
        assertEquals("v2 airport", read(new File(otherHome, "Custom Scenery/Example Airport/Earth nav data/apt.dat")));
    }

    @Test
    @Order(10)
    void missingFileIsReported() throws Exception {
        ProductManager pm = ProductManager.getInstance(home);
        // 9.9 was never uploaded, so its entry list is missing and the lookup throws.
        assertThrows(FileNotFoundException.class, () -> pm.getProductFileEntries(SIG, new Version("9.9")));

        // Deleting new.obj from origin makes that one file fail while the rest stay available.
        assertTrue(new File(origin, SIG + "/2.0/objects/new.obj").delete());
        Product product = pm.getAvailalbeProductEntries().get(SIG).toProduct(SIG);
        product.setDefaultInstallPath(home);
        assertEquals(UpdateState.FAILED, run(pm.downloadProducts(new Product[]{product})));
        // After a failure the product keeps its download lock.
        assertTrue(product.hasDownloadLock());
        // The other workers do not wait for the one that failed.
        for (int i = 0; i < 100 && downloading(); i++) {
            Thread.sleep(50);
        }
        assertFalse(downloading());
    }

    @Test
    @Order(11)
    void version3NamingReleaseNotesItDoesNotShipInstalls() throws Exception {
        stage("3.0", "Earth nav data/apt.dat", "v3 airport");
        // Appends a releaseNotes line naming notes.txt, which the stage never writes.
        Files.writeString(tmp.resolve("stage/3.0/" + Product.PRODUCT_PROPS_FILE), "releaseNotes=notes.txt\n", StandardOpenOption.APPEND);
        upload("3.0");
        // A new session: the shared manager keeps the catalogue that listed version 2.
        ProductManager pm = new ProductManager(home);
        pm.setStorageFactory(SingleServiceLoader.loadService(StorageFactory.class));
        Product product = pm.getAvailalbeProductEntries().get(SIG).toProduct(SIG);
        product.setDefaultInstallPath(home);
        ProductDownloader download = pm.downloadProducts(new Product[]{product});

        assertEquals(UpdateState.FINISHED, run(download));
        // The missing notes file leaves no release notes for the product, yet the install
        // finishes.
        assertNull(download.getReleseNotes(SIG));
        assertEquals("v3 airport", read(new File(installDir, "Earth nav data/apt.dat")));
    }
}
