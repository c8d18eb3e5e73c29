/*
 * java.util.logging formatter that writes one line per record, followed by the stack trace of any
 * attached throwable.
 */
package com.alnoro.xjet.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter
{
    /**
     * Arguments are 1 the time in millis, 2 the level, 3 the logger name and 4 the message. A
     * record at 14:03:07.045 with level INFO from logger app gives "14:03:07,045 INFO [app] text".
     */
    private static final String FORMAT = "%1$tH:%1$tM:%1$tS,%1$tL %2$s [%3$s] %4$s";

    private static final String NL = System.getProperty("line.separator");

    @Override public String format(LogRecord record)
    {
        StringBuilder out = new StringBuilder();

        // Format processing.
        out.append(String.format(FORMAT, record.getMillis(),
                record.getLevel(), record.getLoggerName(), record.getMessage()));
        out.append(NL);

        // Stack trace processing.
        if (record.getThrown() != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            record.getThrown().printStackTrace(pw);

            pw.flush();
            out.append(sw.toString());
            out.append(NL);
        }

        return out.toString();
    }
}
