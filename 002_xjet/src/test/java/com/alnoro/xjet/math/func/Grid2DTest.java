/*
 * Parses a 2x2 grid from semicolon-separated text with stray spaces and checks that negative cells
 * keep their sign.
 */
package com.alnoro.xjet.math.func;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class Grid2DTest {

    @Test
    void negativeValuesKeepTheirSign() throws Exception {
        Grid2D<Float> grid = Grid2D.parseCSV(new float[] {0, 1}, new float[] {0, 1},
                new ByteArrayInputStream(" -1.5; 2\n3;-4 \n".getBytes()), ";");
        // At (0.5, 0.5) the point's corners are all four cells; v11 is the first cell read and v22
        // the last.
        Grid2D<Float>.GridPoint p = grid.getPoint(0.5f, 0.5f);
        assertEquals(-1.5f, p.v11);
        assertEquals(-4f, p.v22);
    }
}
