package com.alnoro.xjet;

import com.alnoro.jxplm.util.JXPLMCommandRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The add-on plugin of the tests' add-on folders (copied into their lib/, never on the simulator's
 * class path): logs "rec <folder> <event>"; the command test/reload/<folder> asks for a reload.
 */
public class RecordingPlugin extends AbstractXJetPlugin {

    private static final Logger LOG = LogManager.getLogger("rec");

    private void log(String event) {
        LOG.info("rec " + getPluginDirectory().getName() + " " + event);
    }

    @Override
    public boolean start() {
        log("start");
        GlobalPlugin.addShutdownHook(new Thread(() -> log("hook")));
        try {
            JXPLMCommandRef.create("test/reload/" + getPluginDirectory().getName(), "")
                    .registerCommandHandler((ref, phase) -> {
                        if (phase == 0) {
                            requestReload();
                        }
                        return true;
                    }, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public void stop() {
        log("stop");
    }

    @Override
    public void setEnabled(boolean enabled) {
        log("enabled " + enabled);
    }

    @Override
    public void receiveMessage(int from, long message, Object param) {
    }
}
