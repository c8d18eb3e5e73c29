/*
 * Checks the order FlightLoopSupport runs things in. Listeners run in ascending priority every
 * frame, and a listener that returns false runs only once. A task queued with
 * AsyncTaskProcessor.invokeLater runs once, between the priority-10 and priority-20 listeners. A
 * listener registered during an update runs only from the next frame.
 */
package com.alnoro.xjet.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.StandIn;
import com.alnoro.xjet.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlightLoopSupportTest {

    @Test
    void listenersRunByPriorityEachFrame() {
        List<String> calls = new ArrayList<>();
        // TimeUtil is created before the frames run, so the simulated time read at the end has
        // been updated by them.
        TimeUtil.getInstance();
        FlightLoopSupport loops = FlightLoopSupport.getInstance();
        // calls.add returns true, so && false makes this listener return false and it runs only on
        // the first frame; the priority-10 and priority-20 listeners return true and run on both
        // frames.
        loops.registerListener((dt, total, n) -> calls.add("30 once") && false, 30);
        loops.registerListener((dt, total, n) -> calls.add("10"), 10);
        AsyncTaskProcessor.getInstance().invokeLater(() -> calls.add("later at 20"));
        loops.registerListener((dt, total, n) -> calls.add("20"), 20);
        // Sets the running-time dataref whose value getSimulatedTime is expected to report after
        // the frames.
        JXPLMDataRef.findInternal("sim/time/total_running_time_sec").setFloatValue(12.5f);

        StandIn.frame();
        StandIn.frame();

        // Frame one runs 10, the queued task, 20 and then 30, which drops out; frame two runs only
        // 10 and 20.
        assertEquals(List.of("10", "later at 20", "20", "30 once", "10", "20"), calls);
        assertEquals(12.5f, TimeUtil.getSimulatedTime());
    }

    @Test
    void listenerRegisteredDuringAnUpdateRunsFromTheNext() {
        List<String> calls = new ArrayList<>();
        FlightLoopSupport loops = FlightLoopSupport.getInstance();
        FlightLoopListener second = (dt, total, n) -> calls.add("second") && false;
        // first registers second at the same priority 40 while the frame runs, and returns false.
        // Frame one therefore runs first and after, and frame two runs only second.
        loops.registerListener((dt, total, n) -> {
            loops.registerListener(second, 40);
            return calls.add("first") && false;
        }, 40);
        loops.registerListener((dt, total, n) -> calls.add("after") && false, 41);

        StandIn.frame();
        StandIn.frame();

        assertEquals(List.of("first", "after", "second"), calls);
    }
}
