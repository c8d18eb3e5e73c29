/*
 * Times code between start and stop in microseconds and logs the result at debug level. It logs
 * either every run or, when average is positive, a running average once every average runs.
 */
package com.alnoro.xjet.util;

import org.apache.logging.log4j.Logger;

public class Benchmark {

    private static final Logger LOG = XJetLogger.getLogger();

    private long startTime;
    private String desc;

    public Benchmark() {

    }

    public Benchmark(String desc) {
        this.desc = desc;
    }
    
    public Benchmark(String desc, int average) {
        this.desc = desc;
        this.average = average;
    }
    

    private int average = 0;
    private int run = 0;
    private long avTook = 0L;

    public void start(String desc) {
        this.desc = desc;
        this.start();
    }

    public void start() {
        this.startTime = System.nanoTime();
        // run counts start calls and decides when the average is logged.
        this.run++;
    }

    public void stop() {
        long took = (System.nanoTime() - this.startTime) / 1000l;
        if (average > 0) {
            // This is an exponential moving average with integer truncation: with average 4,
            // avTook 100 and took 200, the result is (100*3+200)/4 = 125.
            avTook = avTook * (average - 1) + took;
            avTook /= average;
            // With average 4, only the stop after the 4th, 8th, and so on start call logs.
            if (run % average == 0) {
                LOG.debug(String.format("Averaged %s took %d micros.", desc, avTook));
            }
        } else {
            LOG.debug(String.format("%s took %d micros.", desc, took));
        }
    }

}
