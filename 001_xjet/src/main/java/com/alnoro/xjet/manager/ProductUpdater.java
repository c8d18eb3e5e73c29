/*
 * Contract for product install and removal jobs: init prepares the work, start runs it and cancel
 * stops it. Progress is read through the byte and file counters, and state changes are reported to
 * registered listeners.
 */
package com.alnoro.xjet.manager;

public interface ProductUpdater {

    /**
     * Lifecycle states an updater moves through, from preparation and data fetching to a finished,
     * failed or cancelled end.
     */
    enum UpdateState {

        NOT_INITIALIZED("NOT_INITIALIZED"),
        FETCHING_DATA("FETCHING_DATA"),
        DATA_FETCHED("DATA_FETCHED"),
        INITIALIZING("INITIALIZING"),
        READY("READY"),
        UPDATING("UPDATING"),
        FINISHED("FINISHED"),
        FAILED("FAILED"),
        CANCELLING("CANCELLING"),
        CANCELLED("CANCELLED")
       ;

        private final String name;
        private UpdateState(String name) { this.name = name; }
        /**
         * Returns the same text as the constant's name.
         */
        public String toString() { return name; }
        
    }

    UpdateState getState();

    long getTotalBytes();

    long getRemainingBytes();

    long getTotalFiles();

    long getRemainingFiles();

    long getTotalBytesToStore();

    void init();

    void start();

    void cancel();

    void addListener(ProductUpdateListener listener);

    void removeListener(ProductUpdateListener listener);

}
