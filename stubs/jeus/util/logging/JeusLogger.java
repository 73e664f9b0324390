// Stand-in for the application server's logger, on java.util.logging. A message id is its text.
package jeus.util.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JeusLogger {
    private final Logger logger;

    public JeusLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void log(Level level, String messageId, Object... params) {
        LogRecord record = new LogRecord(level, messageId);
        record.setLoggerName(logger.getName());
        if (params.length > 0 && params[params.length - 1] instanceof Throwable) {
            record.setThrown((Throwable) params[params.length - 1]);
        }
        record.setParameters(params);
        logger.log(record);
    }
}
