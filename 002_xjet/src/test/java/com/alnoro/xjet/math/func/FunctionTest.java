/*
 * Spot-checks three function classes: the speed limit of AccelFloatFunction, the domain and range
 * of a product of linear functions, and the phase step of a frequency-based sine.
 */
package com.alnoro.xjet.math.func;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FunctionTest {

    @Test
    void accelerationIsLimitedToMaxSpeedTimesRange() {
        // No damping: speed reaches the limit of 1 range (10) per second in the first step.
        AccelFloatFunction f = new AccelFloatFunction(1000, 1, 10, 1, 0);
        assertEquals(9.875f, f.advance(100, 1), 0.01f);
    }

    @Test
    void productBoundsCoverEveryFactor() {
        FncMultiplyFunction f = new FncMultiplyFunction(new Function[] {
                new LinearFunction(-1, 2, 0, 10), new LinearFunction(0, 3, 5, 20)});
        // The domains 0..10 and 5..20 overlap in 5..10. The range covers every product of the
        // factor ranges -1..2 and 0..3, from -1 x 3 = -3 to 2 x 3 = 6.
        assertEquals(5, f.getDomainMin());
        assertEquals(10, f.getDomainMax());
        assertEquals(-3, f.getRangeMin());
        assertEquals(6, f.getRangeMax());
    }

    @Test
    void sinePhaseAdvancesByTheCyclesOfTheStep() {
        // The expected 1 is the peak of the sine.
        assertEquals(1, new TemporalFrqBasedSinFunction().getY(0.25f, 0.02f), 1e-6f);
    }
}
