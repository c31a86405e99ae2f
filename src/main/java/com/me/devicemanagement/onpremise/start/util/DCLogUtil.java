package com.me.devicemanagement.onpremise.start.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logging of the server's stand-alone tools (maintenance, failover, silent update), which run outside the
 * server: everything the tool logs goes to one file under the server home's logs folder.
 */
public class DCLogUtil {
    public static final String DEFAULT_LOG_FILE_PATTERN = "logs" + File.separator + "dcstandalone_%g.txt";
    private static Logger oneLineLogger = null;

    /**
     * Logs to logs/dcstandalone_N.txt (five files of 5 MB).
     */
    public static void initLogger() {
        Properties props = new Properties();
        props.setProperty("java.util.logging.FileHandler.pattern",
                (WebServerUtil.getServerHomeCanonicalPath() + File.separator + DEFAULT_LOG_FILE_PATTERN).replace("\\", "/"));
        props.setProperty("java.util.logging.FileHandler.limit", "5000000");
        props.setProperty("java.util.logging.FileHandler.count", "5");
        initLogger(props);
    }

    /**
     * Logs everything from INFO up through a file handler set by the properties
     * (java.util.logging.FileHandler.pattern, .limit, .count), in place of the handlers the root logger had.
     */
    public static synchronized void initLogger(Properties props) {
        String pattern = props.getProperty("java.util.logging.FileHandler.pattern");
        int limit = Integer.parseInt(props.getProperty("java.util.logging.FileHandler.limit", "5000000"));
        int count = Integer.parseInt(props.getProperty("java.util.logging.FileHandler.count", "5"));
        try {
            File folder = new File(pattern).getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            FileHandler handler = new FileHandler(pattern, limit, count, true);
            handler.setFormatter(new SimpleFormatter());
            Logger root = Logger.getLogger("");
            for (Handler old : root.getHandlers()) {
                root.removeHandler(old);
                old.close();
            }
            root.addHandler(handler);
            root.setLevel(Level.INFO);
        } catch (IOException ex) {
            Logger.getLogger(DCLogUtil.class.getName()).log(Level.WARNING, "Unable to log to " + pattern, ex);
        }
    }

    /**
     * A logger that writes each record on one line (time, level, message) to logs/dconeline_N.txt.
     */
    public static synchronized Logger getOneLineLoggerInstance() {
        if (oneLineLogger == null) {
            oneLineLogger = Logger.getLogger("DCOneLineLogger");
            String pattern = (WebServerUtil.getServerHomeCanonicalPath() + File.separator + "logs" + File.separator + "dconeline_%g.txt").replace("\\", "/");
            try {
                new File(pattern).getParentFile().mkdirs();
                FileHandler handler = new FileHandler(pattern, 5000000, 5, true);
                handler.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord record) {
                        return new Date(record.getMillis()) + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
                    }
                });
                oneLineLogger.addHandler(handler);
                oneLineLogger.setUseParentHandlers(false);
            } catch (IOException ex) {
                oneLineLogger.log(Level.WARNING, "Unable to log to " + pattern, ex);
            }
        }
        return oneLineLogger;
    }
}
