/*
 * Log4j appender that writes formatted events to JXPLMDebug, but only from the thread that created
 * it. Events logged on other threads are parked in a concurrent queue. The next event logged on
 * the creating thread drains that queue in arrival order and then writes itself. Queued events
 * therefore stay unwritten until the creating thread logs again.
 */
package com.alnoro.xjet.util;

import com.alnoro.jxplm.util.JXPLMDebug;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.MutableLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(name="JXPLMLogAppender", category="Core", elementType="appender", printObject=true)
public class JXPLMLogAppender extends AbstractAppender {
    private Thread logThread;
    private ConcurrentLinkedQueue<LogEvent> eventsQueue = new ConcurrentLinkedQueue<LogEvent>();
    protected JXPLMLogAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
        // The constructing thread becomes the only one that calls JXPLMDebug; every other thread's
        // events are deferred.
        logThread = Thread.currentThread();
    }

    @Override
    public void append(LogEvent logEvent) {
        if (logEvent instanceof MutableLogEvent) {
            // Log4j may reuse a MutableLogEvent after append returns, so an immutable snapshot is
            // taken before it can be queued. The recursive call then follows the normal path with
            // that snapshot.
            append(((MutableLogEvent)logEvent).createMemento());
           return;
        }

        if (!Thread.currentThread().equals(logThread)) {
            eventsQueue.add(logEvent);
            return;
        }

        // Drains events queued by other threads first, so they appear before the current event and
        // in the order they were added.
        LogEvent evt = eventsQueue.poll();
        while (evt != null) {
            doLog(evt);
            evt = eventsQueue.poll();
        }
        doLog(logEvent);
    }

    private void doLog(LogEvent logEvent) {
        // The layout's bytes are decoded with the platform default charset.
        JXPLMDebug.debugString(new String(getLayout().toByteArray(logEvent)));
    }

    /**
     * Creates a JXPLMLogAppender.
     * @param name The name of the Appender (required).
     * @param layout The layout to use to format the event.
     * @param filter If provided, this Filter will be attached directly to the Appender.
     * @return The JXPLMLogAppender, or null if no name is given.
     */
    @PluginFactory
    public static JXPLMLogAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Layout") Layout<? extends Serializable> layout, @PluginElement("Filter") Filter filter) {
        if (name == null) {
            LOGGER.error("No name provided for JXPLMLogAppender");
            return null;
        } else if (layout == null) {
            // A missing layout falls back to Log4j's default pattern layout. The appender is
            // always built with ignoreExceptions set to true.
            layout = PatternLayout.createDefaultLayout();
        }
        return new JXPLMLogAppender(name, filter, layout, true);
    }
}
