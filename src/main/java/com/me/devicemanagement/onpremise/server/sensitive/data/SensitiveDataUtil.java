package com.me.devicemanagement.onpremise.server.sensitive.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the sensitive data settings of conf/logger_params.conf: whether the filter is on
 * ("enable.sensitive.filter"), where masked lines are recorded ("logged.sensitive.path", under
 * logs) and which classes hand in the secret values ("sensitive.data.handlers", comma separated).
 */
public class SensitiveDataUtil {

    private static final Logger LOGGER = Logger.getLogger(SensitiveDataUtil.class.getName());

    private static Properties loggerParams() {
        Properties props = new Properties();
        File conf = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "logger_params.conf");
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while loading the logger params conf.", e);
        }
        return props;
    }

    /** True only where the settings turn the sensitive filter on. */
    public static boolean isSensitiveLogger() {
        return Boolean.parseBoolean(loggerParams().getProperty("enable.sensitive.filter", "false"));
    }

    /** The class names of the SensitiveData sources, in the order they are set. */
    public static List<String> handlerList() {
        List<String> handlers = new ArrayList<>();
        for (String name : loggerParams().getProperty("sensitive.data.handlers", "").split(",")) {
            if (!name.trim().isEmpty()) {
                handlers.add(name.trim());
            }
        }
        return handlers;
    }

    /** The file, under the logs folder, where each masked line is recorded as "file name:line". */
    public static String getSensitiveLoggedPath() {
        return System.getProperty("server.home") + File.separator + "logs" + File.separator
                + loggerParams().getProperty("logged.sensitive.path", "sensitive-log.txt");
    }
}
