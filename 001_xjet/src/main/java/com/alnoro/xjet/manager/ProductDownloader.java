/*
 * Installs or upgrades products. For each file entry it compares the MD5 of the file on disk with
 * the catalog sum, then copies the gzip-compressed entries from product storage using several
 * worker threads. doInit fills the per-product download and delete queues, the byte and file
 * totals, and the license and release-notes texts, and doStart reads those totals. doStart submits
 * DOWNLOAD_THREADS workers that share one Phaser and poll the same concurrent queue for each
 * product. Only the first worker also deletes stale files, releases download locks, registers
 * scenery folders and writes the failed-delete list.
 */
package com.alnoro.xjet.manager;

import com.alnoro.util.XPlaneFilesUtil;
import com.alnoro.xjet.product.FileEntry;
import com.alnoro.xjet.product.Product;
import com.alnoro.xjet.product.Version;
import com.alnoro.xjet.util.Tuple;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.utils.CountingInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductDownloader extends ProductUpdaterBase implements ProductUpdater {

  private static final Logger LOG = LogManager.getLogger(ProductDownloader.class.getSimpleName());
  private static final String DELETE_QUEUE = "deleteQueue.txt";

  private static final int DOWNLOAD_THREADS = 5;
  /**
   * Set to DOWNLOAD_THREADS in doStart and decremented only by workers that finish normally. The
   * worker that brings it to zero sets the final state.
   */
  private AtomicInteger downloads = new AtomicInteger();
  /**
   * Stays -1 until doInit runs. After that it holds the disk size of entries to download minus the
   * size of existing files to delete, so an upgrade that mostly removes files can make it
   * negative.
   */
  private long totalBytesToStore = -1;


  @Override
  public long getTotalBytesToStore() {
    return totalBytesToStore;
  }

  /**
   * Keyed by product signature. Each item pairs an entry key with its FileEntry. The queue is
   * concurrent because every worker polls it at the same time.
   */
  protected Map<String, Queue<Tuple<String, FileEntry>>> downloadQueues = new HashMap<String, Queue<Tuple<String, FileEntry>>>();
  /**
   * Keyed by product signature and read only by the worker whose deleteAndRegister flag is set.
   */
  protected Map<String, Set<String>> deleteQueues = new HashMap<String, Set<String>>();

  /* File that could not be deleted for some reason. Will try to delete those files on next XPlane restart. */
  protected Set<String> failedDeletes = new HashSet<String>();

  private static final int BUFFER_SIZE = 8192;
  /**
   * Each entry is attempted at most this many times before its worker throws.
   */
  private static final int DOWNLOAD_RETRIES = 8;
  private static final String SCENERY_PACKS_INI_FILE = "scenery_packs.ini";

  ProductDownloader(Product[] products, ProductManager manager) {
    super(products, manager);
  }

  /**
   * Counts the entries that need downloading. doStart copies it into totalFiles, so progress
   * counts only real downloads and not the files that are already up to date.
   */
  private long filesToProcess = 0;

  @Override
  protected void doInit() throws IOException {

    // Both totals restart at zero. initProcessEntry adds the sizes of entries that need
    // downloading, and queued deletions subtract from totalBytesToStore.
    totalBytesToStore = 0;
    totalBytes = 0;

    int cnt = 0;
    // first thing is to get the entries for each product we need to install/upgrade
    for (ProductUpdate pu : productUpdates) {
      // Each update targets the version of the available catalog entry, and pu.entries holds that
      // version's full file map.
      pu.version = new Version(manager.getAvaiableProductEntry(pu.product.getSignature()).version);
      pu.entries = manager.getProductFileEntries(pu.product.getSignature(), pu.version);
      cnt += pu.entries.size();
    }

    // Both counters start at the count of all entries. initProcessEntry decrements remainingFiles
    // once per entry it checks, and doStart later resets both from filesToProcess.
    totalFiles = cnt;
    remainingFiles.set(cnt);
    filesToProcess = 0;

    for (ProductUpdate pu : productUpdates) {
      Queue<Tuple<String, FileEntry>> downloadQueue = new ConcurrentLinkedQueue<Tuple<String, FileEntry>>();
      Set<String> deleteQueue = new HashSet<String>();

      downloadQueues.put(pu.product.getSignature(), downloadQueue);
      deleteQueues.put(pu.product.getSignature(), deleteQueue);

      // The installed product's property names are replaced by the available product's when that
      // lookup succeeds. Any exception keeps the installed names.
      String licenseEntryName = pu.product.getProperties().getProperty("license");
      String releaseNotesEntryName = pu.product.getProperties().getProperty("releaseNotes");

      try {
        Product p = manager.getAvailableProduct(pu.product.getSignature()).get();
        licenseEntryName = p.getProperties().getProperty("license");
        releaseNotesEntryName = p.getProperties().getProperty("releaseNotes");
      } catch (Exception ex) {
      }

      boolean foundLicenseEntry = false;

      // first collect the entries to put in the download/remove qeues
      File dest = pu.destination;

      // mkdirs returns false when the folder already exists, so success is judged by the exists
      // check instead.
      dest.mkdirs();

      if (!dest.exists())
        throw new IOException("Destination folder does not exists.");


      // entries.json in the destination records the complete entry map of the target version.
      File f = new File(pu.destination, "entries.json");
      FileOutputStream out = new FileOutputStream(f);

      ObjectMapper om = new ObjectMapper();
      om.writeValue(out, pu.entries);
      out.close();

      //now let's get the entries to download
      //process the main properties file first
      FileEntry propsEntry = pu.entries.get("xjet-product.properties");
      // The properties file goes in first, so it heads the queue and is the first entry polled.
      if (propsEntry != null) {
        if (initProcessEntry(pu, "xjet-product.properties", propsEntry))
          downloadQueue.add(new Tuple<String, FileEntry>("xjet-product.properties", propsEntry));
      }

      for (Map.Entry<String, FileEntry> entry : pu.entries.entrySet()) {
        String key = entry.getKey();
        FileEntry value = entry.getValue();
        if ("xjet-product.properties".equals(key))
          continue;
        boolean needsDownload = initProcessEntry(pu, key, value);
        if (needsDownload)
          downloadQueue.add(new Tuple<String, FileEntry>(entry.getKey(), entry.getValue()));
        // The license counts as found whenever its key is present, whether or not it needs
        // downloading. A null license name never matches.
        if (key.equals(licenseEntryName))
          foundLicenseEntry = true;
      }

      // process entries to delete, if any
      // only if this is an upgrade!
      if (!pu.product.getVersion().equals(pu.version)) {
        // Upgrades only: old-version keys that are missing from the new map and exist as files are
        // queued for deletion. For example, a 1,000-byte file that the new version drops lowers
        // totalBytesToStore by 1,000.
        Map<String, FileEntry> oldEntries = manager.getProductFileEntries(pu.product.getSignature(), pu.product.getVersion());
        for (String key : oldEntries.keySet()) {
          if (!pu.entries.containsKey(key)) {
            // then we must remove this entry
            File fl = entryFile(pu, key);
            if (fl.isFile()) {
              deleteQueue.add(key);
              totalBytesToStore -= fl.length();
            }
          }
        }
      }

      // process license if we found the corresponding entry
      if (foundLicenseEntry) {
        {
          FileEntry entry = pu.entries.get(licenseEntryName);
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          // The license is read straight from storage under "<entry version><separator><name>",
          // the same layout the workers download from. It is gunzipped and decoded with the
          // default charset.
          InputStream in = pu.storage.getFileInputStream(entry.getVersion().toString() + pu.storage.getSeparator() + licenseEntryName);
          GZIPInputStream gin = new GZIPInputStream(in);
          IOUtils.copy(gin, bos);
          gin.close();
          pu.license = bos.toString();
        }
      }
      // process release notes if the product declares them and this version has the entry
      if (releaseNotesEntryName != null && pu.entries.containsKey(releaseNotesEntryName)) {
        // Decoded the same way as the license text.
        FileEntry entry = pu.entries.get(releaseNotesEntryName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream in = pu.storage.getFileInputStream(entry.getVersion().toString() + pu.storage.getSeparator() + releaseNotesEntryName);
        GZIPInputStream gin = new GZIPInputStream(in);
        IOUtils.copy(gin, bos);
        gin.close();
        pu.releaseNotes = bos.toString();
      }
    }



  }

  private boolean initProcessEntry(ProductUpdate pu, String key, FileEntry value) throws IOException {
    // Runs once for every entry checked, so remainingFiles counts down to zero during doInit.
    remainingFiles.decrementAndGet();
    File dst = entryFile(pu, key);
    boolean needsDownload = true;
    if (dst.isFile()) {
      // check md5s if we need to download
      FileInputStream is = new FileInputStream(dst);
      try {
        // bytesToHex gives uppercase hex and equals is case-sensitive. A matching sum keeps the
        // existing file.
        String md5 = bytesToHex(DigestUtils.md5(is));
        if (md5.equals(value.getMd5sum())) {
          needsDownload = false;
        }
      } finally {
        is.close();
      }
    }
    if (needsDownload) {
      // Only entries that need downloading add to the totals. An entry of 2 MB on disk and 0.5 MB
      // compressed adds 2 MB to totalBytesToStore and 0.5 MB to totalBytes.
      totalBytesToStore += value.getDiskSize();
      totalBytes += value.getDownloadSize();
      ++filesToProcess;
      return true;
    }
    return false;
  }

  private static File entryFile(ProductUpdate pu, String key) throws IOException {
    // The storage separator in the key becomes the local separator. Any key whose normalised
    // absolute path falls outside the destination, such as "../x", throws instead of returning a
    // file.
    File file = new File(pu.destination, key.replace(pu.storage.getSeparator(), File.separator));
    Path base = pu.destination.toPath().toAbsolutePath().normalize();
    if (!file.toPath().toAbsolutePath().normalize().startsWith(base))
      throw new IOException("Entry outside destination folder: " + key);
    return file;
  }

  /**
   * Every worker must reach both barrier awaits for each product. The first await keeps downloads
   * from starting before deletions finish; the second keeps any worker from moving to the next
   * product, or to registration, early. A worker that fails leaves the barrier, so the others do
   * not wait for it.
   */
  private void download(Phaser barrier, boolean deleteAndRegister) throws Exception {
    // Each worker has its own copy buffer.
    byte[] buf = new byte[BUFFER_SIZE];
    // stop turns true only after the whole body has run, and the finally block uses it to tell a
    // normal finish from a failure.
    boolean stop = false;
    int cntProductsToDownload = 0;
    try {
      for(ProductUpdate pu:productUpdates) {

        if (deleteAndRegister) {
          // The lock is set before any deletion and cleared only after every product's queue has
          // drained without failure.
          pu.product.setDownloadLock(true);
          //first cleanup
          Set<String> deleteq = deleteQueues.get(pu.product.getSignature());
          for (String key : deleteq) {
            LOG.debug("Deleting key:"+key);
            File file = entryFile(pu, key);
            boolean deleted = file.delete();
            if (!deleted) {
              LOG.warn("Could not delete file "+file.getPath()+". It will be deleted on XPlane restart.");
              failedDeletes.add(file.getAbsolutePath());
            }
            // A parent folder left empty by the deletion is removed too, but only one level up.
            File parent = file.getParentFile();
            if (parent.list().length == 0)
              parent.delete();
            LOG.debug("Deleted key:"+key);
          }
        }
        barrier.arriveAndAwaitAdvance();

        Queue<Tuple<String, FileEntry>> downloadQueue = downloadQueues.get(pu.product.getSignature());
        // Polling the shared queue hands each entry to exactly one worker. The loop also stops
        // once the state leaves UPDATING, either after doCancel or after another worker fails.
        Tuple<String, FileEntry> item = downloadQueue.poll();
        while (item != null && getState() == UpdateState.UPDATING) {
          String k = item.getFirst();
          LOG.debug("Downloading key:" + k);
          FileEntry entry = item.getSecond();
          boolean downloadOk = false;
          for (int i = 0; i < DOWNLOAD_RETRIES && !downloadOk; ++i) {
            // lastOut is the count of compressed bytes this attempt has already subtracted from
            // remainingBytes.
            long lastOut = 0;

            try {
              // fin counts the compressed bytes read from storage, and that count drives the
              // progress figures.
              CountingInputStream fin = new CountingInputStream(pu.storage.getFileInputStream(entry.getVersion().toString() + pu.storage.getSeparator() + k));
              File dst = entryFile(pu, k);
              dst.getParentFile().mkdirs();
              FileOutputStream destOut = new FileOutputStream(dst);
              // try-with-resources closes digestOut, and through it destOut, along with gin and
              // fin, whether the attempt succeeds or fails.
              try (DigestOutputStream digestOut = new DigestOutputStream(destOut, MessageDigest.getInstance("MD5"));
                   GZIPInputStream gin = new GZIPInputStream(fin)) {
                int len = gin.read(buf);
                while (len > 0) {
                  digestOut.write(buf, 0, len);
                  long byteIn = fin.getBytesRead();
                  // Only the change since the last read is subtracted. Cumulative reads of 3,000
                  // and then 5,000 bytes lower remainingBytes by 3,000 and then by 2,000.
                  remainingBytes.addAndGet(lastOut - byteIn);
                  lastOut = byteIn;
                  len = gin.read(buf);
                }

                //let's test if the md5sums coincide

                byte[] digest = digestOut.getMessageDigest().digest();
                String md5digest = bytesToHex(digest);
                // The digest covers the decompressed bytes written to disk. A mismatch throws
                // inside the attempt, which is then retried.
                if (!md5digest.equals(entry.getMd5sum())) {
                  LOG.error("MD5s do not match for "+pu.product.getSignature()+":" + item.getFirst() + ". Computed: " + md5digest + ", stored: " + entry.getMd5sum() + " disksize:"+entry.getDiskSize());
                  throw new IOException("MD5s do not match.");
                }
              }
              //no exception here means download went fine

              downloadOk = true;
            } catch (Throwable e) {
              LOG.warn("Error while downloading entry:"+k);
              // Adds back what this attempt subtracted, so the next attempt counts from zero
              // without counting progress twice.
              remainingBytes.addAndGet(lastOut);
              // sink any exception as we'll try in the next loop
            }
          }

          // After DOWNLOAD_RETRIES failures the worker throws. Its finally block sets FAILED, and
          // the other workers stop at their next state check.
          if (!downloadOk) {
            LOG.error("Error downloading entry, retries failed:"+k);
            throw new IOException("Entry download failed: " + k);
          }
          // successfully downloaded
          remainingFiles.decrementAndGet();

          LOG.debug("Downloaded key:"+k);
          item = downloadQueue.poll();
        }

        barrier.arriveAndAwaitAdvance();

        // item is null only when the queue was drained, not when the loop stopped on state.
        if (deleteAndRegister && item == null) {
          // Counts the products whose queue this worker saw drained.
          cntProductsToDownload++;
        }
      }

      if (deleteAndRegister) {

        // A drained queue is not a finished download when another worker failed.
        if (cntProductsToDownload == productUpdates.length && getState() != UpdateState.FAILED) {
          //we have downloaded everything, release locks.
          for (ProductUpdate pu : productUpdates)
            pu.product.setDownloadLock(false);
        }

        // Scenery registration and the delete-queue file run even after a cancel or a failure in
        // another worker.
        File xplaneDir = manager.getXPlaneHome();
        File customScenery = new File(xplaneDir, "Custom Scenery");
        //register new sceneries in scenery_packs.ini
        List<String> scenDirs = new ArrayList<String>();
        for (ProductUpdate pu : productUpdates) {
          // Only destinations directly inside Custom Scenery under getXPlaneHome are registered,
          // by folder name.
          File sceneryDir = pu.destination.getParentFile();
          if (sceneryDir.equals(customScenery))
            scenDirs.add(pu.destination.getName());
        }
        if (!scenDirs.isEmpty()) {
          registerSceneries(scenDirs);

        }

        //write the failed deletes in delete queue file
        if (!failedDeletes.isEmpty()) {
          XPlaneFilesUtil fUtil = new XPlaneFilesUtil(xplaneDir);
          // Writes one absolute path per line to DELETE_QUEUE in getXJetDir, replacing the file's
          // earlier content.
          File deleteQueueFile = new File(fUtil.getXJetDir(), DELETE_QUEUE);
          try (PrintWriter pr = new PrintWriter(deleteQueueFile)) {
            for (String fn : failedDeletes)
              pr.println(fn);
          } catch (IOException e) {
            LOG.log(Level.ERROR, "Could not write delete file.", e);
          }
        }
      }


      stop = true;
    } catch (Throwable e) {
      LOG.log(Level.ERROR, "Download thread throwing error.", e);
      throw e;
    }
    finally {
      // The return inside finally discards the exception rethrown above, so the failure is
      // reported only through the FAILED state. Deregistering keeps the remaining workers from
      // waiting at the Phaser for this one.
      if (!stop) {
        LOG.info("Download thread did not finish normally.");
        setState(UpdateState.FAILED);
        barrier.arriveAndDeregister();
        return;
      }
      else {
        // If any worker failed, it never decrements, so the count cannot reach zero.
        int cnt = downloads.decrementAndGet();
        LOG.debug("Download thread finished, left: " + cnt);
        if (cnt == 0) {
          switch (getState()) {
            case UPDATING:
              setState(UpdateState.FINISHED);
              break;
            case CANCELLING:
              setState(UpdateState.CANCELLED);
              break;
            default:
              throw new Exception("Invalid state: " + getState().name());
          }
        }
      }
    }
  }

  private final String TOKEN_PACK = "SCENERY_PACK";

  private void registerSceneries(List<String> scenDirs) {
    // The sorted set lets new names merge into the ini file in ascending order.
    SortedSet<String> scens = new TreeSet<String>();
    scens.addAll(scenDirs);

    File xplaneDir = manager.getXPlaneHome();
    File customScenery = new File(xplaneDir, "Custom Scenery");
    File iniFile = new File(customScenery, SCENERY_PACKS_INI_FILE);
    File iniBak = new File(customScenery, SCENERY_PACKS_INI_FILE + ".backup");
    try {
      // The existing ini file is moved to .backup and rebuilt from it. If the move fails, for
      // example because no ini file exists, nothing is registered.
      Files.move(iniFile.toPath(), iniBak.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      LOG.log(Level.ERROR, "Could not move scenery_packs.ini", e);
      return;
    }

    //parse existing sceneries
    try (Stream<String> lines = Files.lines(iniBak.toPath())) {
      // First pass: drops names already listed, so reinstalling a product does not duplicate its
      // line.
      lines.forEach(line -> {
        String sceneryName = parseSceneryPackLine(line);
        if (sceneryName != null)
          if (scens.contains(sceneryName))
            scens.remove(sceneryName);
      } );
    } catch (IOException e) {
      LOG.log(Level.ERROR, "Could not read scenery_poacks.ini file.", e);
      return;
    }

    //create the new ini file
    try (BufferedReader in = new BufferedReader(new FileReader(iniBak));
         PrintWriter out = new PrintWriter(new FileWriter(iniFile))) {
      String line = in.readLine();
      while (line != null) {
        String sceneryName = parseSceneryPackLine(line);
        if (sceneryName != null) {
          //write so far all descenries whose names are smaller
          while (!scens.isEmpty() && scens.first().compareTo(sceneryName) < 0) {
            String m = scens.first();
            out.println(TOKEN_PACK + ' ' + "Custom Scenery" + '/' + m + '/');
            scens.remove(m);
          }
        }
        out.println(line);
        line = in.readLine();
      }

      // Names that sort after every listed scenery are appended at the end.
      for (String m : scens)
        out.println(TOKEN_PACK + ' ' + "Custom Scenery" + '/' + m + '/');

    } catch (IOException e) {
      LOG.log(Level.ERROR, "Error updating scenery_packs.ini file.", e);
    }
  }

  private String parseSceneryPackLine(String line) {
    // "SCENERY_PACK Custom Scenery/MyPack/" gives the token SCENERY_PACK and the value "Custom
    // Scenery/MyPack/". Dropping the prefix, its slash and the last character yields "MyPack". Any
    // other token or prefix, or a line with no space, returns null.
    line = line.trim();
    int i = line.indexOf(" ");
    String token = "";
    String value = "";
    if (i > 0) {
      token = line.substring(0, i);
      value = line.substring(i + 1);
    }
    if (TOKEN_PACK.equals(token)) {
      if (value.startsWith("Custom Scenery")) {
        value = value.substring("Custom Scenery".length() + 1);
        //remove trailing and leading '/'
        return value.substring(0, value.length() - 1);
      }
    }
    return null;
  }

  @Override
  protected void doStart() {
    manager.clearInstalledProductsCache();
    // Progress restarts from doInit's totals: remainingBytes from the compressed bytes to
    // download, and the file counters from filesToProcess.
    remainingBytes.set(totalBytes);
    totalFiles = filesToProcess;
    remainingFiles.set(totalFiles);
    downloads.set(DOWNLOAD_THREADS);
    // The party count equals the number of workers, so each barrier advances only once every
    // worker has arrived or deregistered.
    Phaser barrier = new Phaser(DOWNLOAD_THREADS);

    for (int i = 0; i < DOWNLOAD_THREADS; ++i) {
        // Only the first worker deletes, registers and releases the locks.
        final boolean deleteAndRegister = (i == 0);
        manager.getExecutor().submit(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            try {
              download(barrier, deleteAndRegister);
            } catch (Throwable e) {
              LOG.log(Level.ERROR, "Product download failed.", e);
            }
            return null;
          }
        });
    }
  }

  @Override
  public void doCancel() {
    // Only sets the state. Workers stop polling when they next check it, and the last one to
    // finish turns it into CANCELLED.
    setState(UpdateState.CANCELLING);
  }

  @Override
  public long getTotalFiles() {
    return totalFiles;
  }

  /**
   * Returns the license text doInit read for the matching signature. It returns null when no
   * update matches or the product has no license entry.
   */
  public String getLicense(String signature) {
    for (ProductUpdate pu:productUpdates) {
      if (pu.product.getSignature().equals(signature)) {
        return pu.license;
      }
    }
    return null;
  }

  /**
   * Returns the release notes doInit read for the matching signature. It returns null when no
   * update matches or the product has none.
   */
  public String getReleseNotes(String signature) {
    for (ProductUpdate pu:productUpdates) {
      if (pu.product.getSignature().equals(signature)) {
        return pu.releaseNotes;
      }
    }
    return null;
  }

  private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
  /**
   * Writes two uppercase hex digits per byte, high nibble first, so an MD5 digest becomes 32
   * characters.
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking turns a signed byte into 0 to 255. For example, -81 becomes 175, which splits into
      // 10 and 15 and gives "AF".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
