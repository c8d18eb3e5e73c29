package com.alnoro.xjet.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ProcessUtilsTest {

    @Test
    @Timeout(20)
    void commandWritingMoreThanAPipeHoldsEnds() throws Exception {
        // seq writes about 590 KB, far more than a pipe holds.
        ProcessUtils.execForOutput("seq 100000", "");
    }
}
