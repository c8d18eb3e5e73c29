/*
 * Loads named curves from a CSV file in the Custom Avionics folder under the plugin directory and
 * interpolates them. In the file, a header row gives a curve's name and x values and the row after
 * it gives the y values. One test rewrites the file and polls until the manager's reload shows the
 * new values. The other checks the domain and range bounds of a loaded curve and of one built with
 * addEntry.
 */
package com.alnoro.xjet.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnoro.xjet.math.func.InterpolatedPointsFunction;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterpolatorManagerTest {

    @Test
    void curveIsReadAndReloadedWhenTheFileChanges(@TempDir File pluginDir) throws Exception {
        File csv = new File(pluginDir, "Custom Avionics/curves.csv");
        csv.getParentFile().mkdirs();
        // The header names the curve lift (quoted) with x = 0 and 10; the value row gives y = 0.1
        // and 0.9. x = 5 lies halfway between, so it interpolates to 0.5.
        Files.writeString(csv.toPath(), "\"lift\",0,10,/\nvalue,0.1,0.9\n");
        InterpolatorManager manager = new InterpolatorManager(pluginDir);
        // The first test passes true and then expects a reload when the file changes; the second
        // passes false and makes no such check.
        manager.loadInterpolators("curves.csv", true);
        InterpolatedPointsFunction<Double> lift = manager.getInterpolator("lift");
        assertEquals(0.5, lift.interpolate(5), 1e-6);

        // The new y values 1 and 3 give 2 at x = 5, and the name is now unquoted.
        Files.writeString(csv.toPath(), "lift,0,10,/\nvalue,1,3\n");
        // Polls up to 100 times at 50 ms, about 5 seconds, because the reload happens
        // asynchronously after the write.
        for (int i = 0; i < 100 && lift.interpolate(5) != 2.0; i++) {
            Thread.sleep(50);
        }
        assertEquals(2.0, lift.interpolate(5), 1e-6);
        manager.done();
    }

    @Test
    void curvesReportTheBoundsOfTheirPoints(@TempDir File pluginDir) throws Exception {
        File csv = new File(pluginDir, "Custom Avionics/curves.csv");
        csv.getParentFile().mkdirs();
        Files.writeString(csv.toPath(), "lift,2,10\nvalue,0.1,0.9\n");
        InterpolatorManager manager = new InterpolatorManager(pluginDir);
        manager.loadInterpolators("curves.csv", false);
        InterpolatedPointsFunction<Double> lift = manager.getInterpolator("lift");
        assertEquals(2, lift.getDomainMin());
        assertEquals(10, lift.getDomainMax());
        assertEquals(0.1, lift.getRangeMin());
        assertEquals(0.9, lift.getRangeMax());

        InterpolatedPointsFunction<Double> drag = manager.newDoubleInterpolator("drag");
        // Entries at x = -4 and -2 must give a domain of -4 to -2, not one clamped at zero.
        drag.addEntry(-4, 1.0);
        drag.addEntry(-2, 2.0);
        assertEquals(-4, drag.getDomainMin());
        assertEquals(-2, drag.getDomainMax());
        manager.done();
    }
}
