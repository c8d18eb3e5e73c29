// Stand-in for the simulator bridge's JXPLMCommandRef: commands by name with their handlers. begin
// calls the handlers with phase 0, each frame while held with 1, end with 2; once is begin then end.
package com.alnoro.jxplm.util;

import com.alnoro.jxplm.processing.JXPLMFlightLoopCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JXPLMCommandRef {
    private static final Map<String, JXPLMCommandRef> COMMANDS = new HashMap<>();
    private static final List<JXPLMCommandRef> HELD = new ArrayList<>();
    private static JXPLMFlightLoopCallback loop;

    private final String name;
    private final List<JXPLMCommandCallback> before = new ArrayList<>();
    private final List<JXPLMCommandCallback> after = new ArrayList<>();

    private JXPLMCommandRef(String name) {
        this.name = name;
    }

    /**
     * Only commands made through create are found here. X-Plane, unlike this stub, also finds its
     * own built-in commands by name.
     */
    public static synchronized JXPLMCommandRef find(String name) throws CommandRefNotFoundException {
        JXPLMCommandRef ref = COMMANDS.get(name);
        if (ref == null) {
            throw new CommandRefNotFoundException("Command not found: " + name);
        }
        return ref;
    }

    /** Returns the command of that name, created if it does not exist yet. */
    public static synchronized JXPLMCommandRef create(String name, String description) throws CommandRefCreateException {
        if (name == null || name.isEmpty()) {
            throw new CommandRefCreateException("A command needs a name");
        }
        return COMMANDS.computeIfAbsent(name, JXPLMCommandRef::new);
    }

    public String getName() {
        return name;
    }

    private void fire(int phase) {
        // X-Plane runs its own handling of a command between the before and after handlers. This
        // stub has none, so the after handlers follow the before handlers at once.
        for (List<JXPLMCommandCallback> handlers : List.of(before, after)) {
            for (JXPLMCommandCallback h : new ArrayList<>(handlers)) {
                if (!h.callback(this, phase)) {
                    return;
                }
            }
        }
    }

    public void begin() {
        if (HELD.contains(this)) {
            return;
        }
        HELD.add(this);
        if (loop == null) {
            loop = new JXPLMFlightLoopCallback(-1) {
                @Override
                public float callback(float elapsedSinceLast, float elapsedTotal, int callCount) {
                    for (JXPLMCommandRef held : new ArrayList<>(HELD)) {
                        held.fire(1);
                    }
                    return -1;
                }
            };
        }
        fire(0);
    }

    public void end() {
        if (HELD.remove(this)) {
            fire(2);
        }
    }

    public void once() {
        begin();
        end();
    }

    public void registerCommandHandler(JXPLMCommandCallback handler, boolean runBefore) {
        (runBefore ? before : after).add(handler);
    }

    public void unregisterCommandHandler(boolean runBefore) {
        (runBefore ? before : after).clear();
    }

    public void unregisterCommandHandlers() {
        before.clear();
        after.clear();
    }
}
