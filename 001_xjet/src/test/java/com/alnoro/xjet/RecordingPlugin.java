package com.alnoro.xjet;

import com.alnoro.jxplm.util.JXPLMCommandRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The add-on plugin of the tests' add-on folders (copied into their lib/, never on the simulator's
 * class path): logs "rec <folder> <event>"; the command test/reload/<folder> asks for a reload.
 */
public class RecordingPlugin extends AbstractXJetPlugin {

    private static final Logger LOG = LogManager.getLogger("rec");

    /** "<folder> <event>" of the add-ons run in this process. */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private void log(String event) {
        LOG.info("rec " + getPluginDirectory().getName() + " " + event);
        EVENTS.add(getPluginDirectory().getName() + " " + event);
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
