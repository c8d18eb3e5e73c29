package com.alnoro.xjet.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LoopTest {

    @Test
    void loopOfSequenceOfDelaysFinishesAfterAllDelays() {
        Loop loop = new Loop(new Sequence(new Action[] {new Delay(1), new Delay(2)}), 2);
        // Each step's end is noticed one update later, so 2 x (1 + 2) s end 4 updates later.
        assertEquals(6.5f, run(loop));
        assertEquals(6.5f, run(loop));
    }

    @Test
    void loopOfIfRunsTheBranchEveryCycle() {
        assertEquals(2f, run(new Loop(new If(v -> true, new Delay(1), new Delay(0)), 2)));
    }

    @Test
    void finishedSequenceHasNoActiveAction() {
        Sequence sequence = new Sequence(new Action[] {new Delay(1)});
        run(sequence);
        assertNull(sequence.getActiveAction());
    }

    /** Starts the action and updates it every 1/8 s with the time since start until it finishes. */
    private static float run(Action action) {
        action.start();
        int i = 0;
        while (!action.isFinished()) {
            action.update(++i / 8f);
        }
        return i / 8f;
    }
}
