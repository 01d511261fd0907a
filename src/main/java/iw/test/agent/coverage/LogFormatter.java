package iw.test.agent.coverage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** formats each log record as one line with its level and message, followed by the stack trace of its throwable */
public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter line = new StringWriter();
        line.append(record.getLevel().getName()).append(": ").append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            // The trace goes into the same writer after the line separator, so it starts on a line
            // of its own.
            record.getThrown().printStackTrace(new PrintWriter(line));
        }
        return line.toString();
    }
}
