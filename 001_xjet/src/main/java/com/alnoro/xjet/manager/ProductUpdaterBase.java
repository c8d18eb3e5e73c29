/*
 * Shared lifecycle for product updaters: the constructor wraps each product in a ProductUpdate
 * holding its target version, install directory and storage, and subclasses supply doInit, doStart
 * and doCancel. init runs doInit on the manager's executor and moves the state from
 * NOT_INITIALIZED through INITIALIZING to READY, or to FAILED if doInit throws. start is accepted
 * only in READY and calls doStart on the caller's thread. Every state change goes through the
 * synchronized setState, which notifies listeners and never leaves FAILED.
 */
package com.alnoro.xjet.manager;

import com.alnoro.xjet.product.FileEntry;
import com.alnoro.xjet.product.Product;
import com.alnoro.xjet.product.Version;
import com.alnoro.xjet.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for updaters
 *
 */
public abstract class ProductUpdaterBase implements ProductUpdater {

    private static final Logger LOG = LogManager.getLogger(ProductUpdaterBase.class.getSimpleName());

    /**
     * Listeners are called in registration order from whichever thread calls setState, including
     * executor threads during init.
     */
    protected List<ProductUpdateListener> listeners = new LinkedList<>();

    /**
     * The getters report -1 until a subclass assigns real totals; the remaining counts are
     * AtomicLong so they can be changed from executor threads while the getters read them.
     */
    protected long totalBytes = -1;
    protected AtomicLong remainingBytes = new AtomicLong(-1);
    protected long totalFiles = -1;
    protected AtomicLong remainingFiles = new AtomicLong(-1);

    private UpdateState state = UpdateState.NOT_INITIALIZED;

    /**
     * Product(s) to update
     */
    protected ProductUpdate[] productUpdates;
    protected ProductManager manager;

    /**
     * Non-static inner class: its constructor reads manager.sf, so the outer manager field must be
     * set before any instance is built.
     */
    class ProductUpdate  {
        Product product;
        Version version; /* version to update to */
        File destination; /* where to unpack */
        Storage storage;
        String license; // can be null
        String releaseNotes; // can be null
        Map<String, FileEntry> entries;

        ProductUpdate(Product product) {
            this.license = null;
            this.releaseNotes = null;
            this.product = product;
            // Starts from the product's current install path and version; the fields are not
            // final, so a subclass can replace them, for example with a newer target version.
            destination = product.getInstallPath();
            storage = manager.sf.getStorage(product.getSignature());
            version = product.getVersion();
        }
    }


    public ProductUpdaterBase(final Product[] products, ProductManager manager) {
        // Assigned before the loop because each ProductUpdate looks up its storage through
        // manager.
        this.manager = manager;
        productUpdates = new ProductUpdate[products.length];
        for (int i = 0; i < products.length; i++) {
            productUpdates[i] = new ProductUpdate(products[i]);
        }
    }

    @Override
    public UpdateState getState() {
        return state;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getRemainingBytes() {
        return remainingBytes.get();
    }

    @Override
    public long getTotalFiles() {
        return totalFiles;
    }

    @Override
    public long getRemainingFiles() {
        return remainingFiles.get();
    }

    @Override
    public void init() {
        // A second init call, or one after a failure, is rejected instead of running doInit twice.
        if (state != UpdateState.NOT_INITIALIZED) {
            throw new UnsupportedOperationException();
        }
        setState(UpdateState.INITIALIZING);

        // init returns at once; callers learn of READY or FAILED through listeners or getState.
        manager.getExecutor().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    doInit();
                    setState(UpdateState.READY);

                } catch (Exception e) {
                    setState(UpdateState.FAILED);
                    LOG.log(Level.ERROR, "Could not init updater.", e);
                }

                return null;
            }
        });
    }

    /**
     * Init updater
     */
    protected abstract void doInit() throws IOException;

    @Override
    public void start() {
        if (state != UpdateState.READY) {
            throw new UnsupportedOperationException("Could not start download, not ready.");
        }

        try {
            // UPDATING comes first: the work doStart submits checks for it.
            setState(UpdateState.UPDATING);
            doStart();
        } catch (IOException e) {
            LOG.error("Could not start product update.");
            setState(UpdateState.FAILED);
        }

    }

    /**
     * Start update
     */
    protected abstract void doStart() throws IOException;


    @Override
    public void cancel() {
        // Delegates directly with no state change here, so any transition on cancel is left to
        // doCancel.
        doCancel();
    }

    /**
     * Cancel product update
     */
    protected abstract void doCancel();

    @Override
    public void addListener(ProductUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ProductUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Repeating the current state sends no event. FAILED is sticky: if FAILED has been set and
     * later work calls setState(UPDATING), the call returns without changing state or notifying
     * listeners.
     */
    protected synchronized void setState(UpdateState state) {
        if (state == this.state) {
            return;
        }
        if (this.state == UpdateState.FAILED) {
            // Keep failed state
            return;
        }

        this.state = state;

        for (ProductUpdateListener l : listeners) {
            l.stateChanged(state);
        }
    }

}
